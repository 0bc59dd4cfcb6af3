/*
 * Reads a settings response through the EasParser tag methods and reports whether the server
 * accepted it. parseSettings requires tag 1157 first, then walks its children until nextTag
 * returns 3. A 1158 value must equal 1 or the call throws AccessDeniedException. A 1174 element is
 * descended through parseSettingsSet and parseSetStatus, which only log their nested status
 * values, and every other tag is skipped.
 */
package com.eldaren.email.exchange.eas.validate;

import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.commandstatus.AccessDeniedException;
import com.eldaren.email.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

public class SettingsParser extends EasParser {

    public SettingsParser(final InputStream in) {
        super(in);
    }

    @SneakyThrows
    public boolean parseSettings() {
        // Any other first tag means the stream does not hold this response, so parsing stops with
        // a bare IOException before any child is read.
        if (nextTag(0) != 1157) {
            throw new IOException();
        }

        boolean success = false;
        while (nextTag(0) != 3) {
            if (tag == 1158) {
                int status = getValueInt();
                LogUtils.info(getLogTag(), "Settings status = %s", status);

                // Any status other than 1 is a refusal
                if (status != 1) {
                    throw new AccessDeniedException(status);

                } else {
                    success = true;
                }
            } else if (tag == 1174) {
                parseSettingsSet();
            } else {
                skipTag();
            }
        }

        return success;
    }

    /**
     * Statuses found inside this element are logged but never checked, so a refusal at this level
     * leaves the result of parseSettings unchanged.
     */
    private void parseSettingsSet() throws IOException {
        while (nextTag(1174) != 3) {
            if (tag == 1160) {
                parseSetStatus();
            } else {
                skipTag();
            }
        }
    }

    private void parseSetStatus() throws IOException {
        while (nextTag(1160) != 3) {
            if (tag == 1158) {
                int status = getValueInt();
                LogUtils.info(getLogTag(), "Set status = %s", status);
            } else {
                skipTag();
            }
        }
    }

    private String getLogTag() {
        return SettingsParser.class.getSimpleName();
    }
}

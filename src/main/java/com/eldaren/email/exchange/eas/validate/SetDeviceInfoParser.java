/*
 * Reads the Settings response to a device-information request. Only the Settings-level status
 * decides the result: a non-1 status throws AccessDeniedException, while the status inside
 * DeviceInformation and Set is only logged. The Status enum maps status codes to names for this
 * parser and for OOFParser.
 */
package com.eldaren.email.exchange.eas.validate;

import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.commandstatus.AccessDeniedException;
import com.eldaren.email.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;

public class SetDeviceInfoParser extends EasParser {

    public SetDeviceInfoParser(InputStream in) {
        super(in);
    }

    /**
     * Returns true only if a Settings-level status of 1 was read. If the response has no status,
     * it returns false instead of throwing.
     */
    public boolean parse() throws AccessDeniedException, IOException {
        // Handle the first tag.
        if (seekTag(0) != 1157) {
            throw new IOException();
        }

        boolean success = false;

        // Handle all tags as they appear.
        while (seekTag(0) != 3) {
            if (tagCode == 1158) {
                int status = readInt();
                LogUtils.info(getLogTag(), "Settings status = %s", status);
                if (status != 1) {
                    // Every status other than 1 is reported as access denied, whatever the code.
                    throw new AccessDeniedException(status);
                }

                success = true;
            } else if (tagCode == 1174) {
                parseDeviceInformation();
            } else {
                skipElement();
            }
        }

        return success;
    }

    private void parseDeviceInformation() {
        // While we don't have the end of the "DeviceInformation" block...
        while (seekTag(1174) != 3) {
            if (tagCode == 1160) {
                // Read the "Set" contents
                parseSet();
            } else {
                skipElement();
            }
        }
    }

    private void parseSet() {
        while (seekTag(1160) != 3) {
            if (tagCode == 1158) {
                // This status is logged but has no effect on the result of parse.
                int status = readInt();
                LogUtils.info(getLogTag(), "Set status = %s", status);
            } else {
                skipElement();
            }
        }
    }

    private String getLogTag() {
        return SetDeviceInfoParser.class.getSimpleName();
    }

    public enum Status {
        UNKNOWN(-1),
        SUCCESS(1),
        PROTOCOL_ERROR(2),
        ACCESS_DENIED(3),
        SERVER_UNAVAILABLE(4),
        INVALID_ARGUMENTS(5),
        CONFLICTING_ARGUMENTS(6),
        DENIED_BY_POLICY(7);

        private int code;

        Status(int code) {
            this.code = code;
        }

        /**
         * Scans the values in order and returns the first match; codes with no match, such as 9,
         * give UNKNOWN.
         */
        public static Status fromCode(int code) {
            for (Status status : values()) {
                if (status.code == code) {
                    return status;
                }
            }

            return UNKNOWN;
        }
    }
}

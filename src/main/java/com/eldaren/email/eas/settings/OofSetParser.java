/*
 * Checks the server's reply to an out-of-office Set request and returns nothing on success. parse
 * walks the Settings root, and a nested Oof element goes to parseOofStatus, which reports whether
 * it held a Status. Any non-success status throws, and a reply without a status inside Oof counts
 * as a parse failure. The response is closed in the outer finally block.
 */
package com.eldaren.email.eas.settings;

import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;

import java.io.UnsupportedEncodingException;

public class OofSetParser extends WbxmlReaderWrapper{
    public OofSetParser(HttpConnection connection) {
        super(connection);
    }

    /**
     * The inner try logs and rethrows parse errors, including the missing-status error raised
     * after the loop. The outer finally closes the response even when a status exception escapes.
     */
    public void parse() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        try {
            boolean hasStatus = false;
            try{
                expectTag(EasTag.Settings_Settings);
                while (WbxmlDecoder.END != nextEvent()) {
                    EasTag tag = readTag();
                    if(tag == null){
                        throw new EasParseException("the eas tag is null when parse Settings for SetOOF.");
                    }
                    switch (tag){
                        case Settings_Oof:
                            // A top-level Status alone does not satisfy the check, because
                            // hasStatus comes only from an Oof element. A later Oof without a
                            // status resets it to false.
                            hasStatus = parseOofStatus();
                            break;
                        case Settings_Status:
                            checkStatus(readInt());
                            break;
                        default:
                            skip();
                            break;
                    }
                }
                if(!hasStatus){
                    throw new EasParseException("Parsing set OOF fail, missing required tag 'status'");
                }
            } catch (EasParseException e){
                logParseFailure();
                throw e;
            }
        } finally {
            closeResponse();
        }
    }

    /**
     * Returns true once a Status has been read and passed checkStatus. A failing status throws
     * before hasStatus is set.
     */
    private boolean parseOofStatus() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        boolean hasStatus=false;
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag tag = readTag();
            if(tag == null){
                throw new EasParseException("the eas tag is null when parse Settings OOF for SetOOF.");
            }
            switch (tag){
                case Settings_Status:
                    checkStatus(readInt());
                    hasStatus = true;
                    break;
                default:
                    skip();
                    break;
            }
        }
        return hasStatus;
    }

    /**
     * Codes that CommonStatus flags throw first. Any other code that is not SUCCESS throws with
     * its SettingsStatus name, and an unlisted code reports INVALID_STATUS.
     */
    private void checkStatus(int code) throws EasStatusException {
        if(CommonStatus.isErrorCode(code)){
            throw CommonStatus.fromCode(code);
        } else {
            SettingsStatus status = SettingsStatus.fromCode(code);
            if(SettingsStatus.SUCCESS != status){
                throw new EasStatusException(code, status.name());
            }
        }
    }
}

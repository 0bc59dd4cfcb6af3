/*
 * Reads the server's reply to a device-information Settings request and reports whether a
 * top-level status was a success. parse expects a Settings root and walks its children. A nested
 * DeviceInformation element is handed to parseDeviceInformation, which checks any status inside it
 * and skips everything else. Error statuses are thrown as exceptions rather than returned, and the
 * response is closed in the finally block.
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

public class DeviceInfoParser extends WbxmlReaderWrapper{

    public DeviceInfoParser(HttpConnection connection) {
        super(connection);
    }

    /**
     * Returns true only when a top-level Status mapping to SUCCESS was read. A reply with no
     * top-level Status, or with a status only inside DeviceInformation, returns false.
     */
    public boolean parse() throws EasStatusException, EasParseException, UnsupportedEncodingException{
        boolean result = false;
        try {
            expectTag(EasTag.Settings_Settings);
            while (WbxmlDecoder.END != nextEvent()) {
                EasTag tag = readTag();
                if(tag == null){
                    throw new EasParseException("the eas tag is null when parse SettingsDevice.");
                }
                switch (tag){
                    case Settings_Status:
                        int status = readInt();
                        // Codes that CommonStatus flags as errors are thrown first. Any other code
                        // is looked up in SettingsStatus, and anything but SUCCESS throws,
                        // including a code not listed there, which maps to INVALID_STATUS.
                        if (CommonStatus.isErrorCode(status)){
                            throw CommonStatus.fromCode(status);
                        } else if (SettingsStatus.SUCCESS != SettingsStatus.fromCode(status)){
                            throw new EasStatusException(status);
                        } else {
                            result = true;
                        }
                        break;
                    case Settings_DeviceInformation:
                        parseDeviceInformation();
                        break;
                    default:
                        skip();
                        break;
                }
            }
        } catch (EasParseException e){
            logParseFailure();
            throw e;
        } finally {
            closeResponse();
        }
        return result;
    }

    private void parseDeviceInformation() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        // Loops until the end of the DeviceInformation element. A successful status here is not
        // recorded, so it never changes the result of parse.
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag tag = readTag();
            if(tag == null){
                throw new EasParseException("the eas tag is null when parse Settings DeviceInformation.");
            }
            switch (tag){
                case Settings_Status:
                    int status = readInt();
                    if (CommonStatus.isErrorCode(status)){
                        throw CommonStatus.fromCode(status);
                    } else if (SettingsStatus.SUCCESS != SettingsStatus.fromCode(status)){
                        throw new EasStatusException(status);
                    }
                    break;
                default:
                    skip();
                    break;
            }
        }
    }
}

/*
 * Reads a FolderCreate WBXML response from an HTTP connection into a FolderCreateResult. The
 * Status, SyncKey and ServerId tags are handled in whatever order they arrive. A status code goes
 * through checkStatus, which throws on anything but success, so a result is returned only after a
 * success status or when no Status tag appears. The response is closed whether parse returns or
 * throws.
 */
package com.eldaren.email.eas.folder;

import com.eldaren.email.eas.EasException2;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.status.MailboxStatus;
import com.eldaren.email.eas.status.PolicyStatus;
import com.eldaren.email.exception.FolderException;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.UnsupportedEncodingException;

public class FolderCreateParser extends WbxmlReaderWrapper {

    public FolderCreateParser(HttpConnection conn){
        super(conn);
    }

    public FolderCreateResult parse() throws FolderException, EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        FolderCreateResult result = new FolderCreateResult();
        try {
            expectTag(EasTag.FolderHierarchy_FolderCreate);
            // Loops until nextEvent returns 2. Tags not handled below are skipped, so extra
            // response elements do not stop the parse.
            while (WbxmlDecoder.END != nextEvent()) {
                EasTag tag = readTag();
                // A null tag aborts the parse with a parse exception rather than being skipped.
                if (tag == null) {
                    throw new EasException2.EasParseException("the eas tag is null when parse Folder Create.");
                }
                switch (tag) {
                    case FolderHierarchy_Status:
                        // Status is checked as soon as it is read, so a failing code stops the
                        // loop. Any SyncKey or ServerId already stored are lost with the
                        // unreturned result.
                        checkStatus(readInt());
                        break;
                    case FolderHierarchy_SyncKey:
                        result.setSyncKey(readString());
                        break;
                    case FolderHierarchy_ServerId:
                        result.setServerId(readString());
                        break;
                    default:
                        skip();
                        break;
                }
            }
        } catch (EasException2.EasParseException pe) {
            // Parse failures are logged, then rethrown unchanged to the caller.
            logParseFailure();
            throw pe;
        } finally {
            closeResponse();
        }
        return result;
    }

    /**
     * Codes of 101 and up throw the exception CommonStatus.fromCode builds. Lower codes go through
     * FolderCreateStatus, and only 1 (SUCCESS) returns normally. Example: 2 throws
     * FOLDER_ALREADY_EXIST, 5 throws PARENT_NOT_EXIST, 3 throws SYSTEM_FOLDER and 9 throws
     * MailboxStatus. Codes 6, 10, 11 and 12, or an unlisted one such as 4, reach the default case.
     */
    private void checkStatus(int status) throws FolderException, EasStatusException {
        if(CommonStatus.isErrorCode(status)){
            try {
                throw CommonStatus.fromCode(status);
            } catch (PolicyStatus policyStatus) {
                throw new MailboxStatus(status, "the sync key is bad when create folder.");
            }
        } else {
            FolderCreateStatus folderCreateStatus = FolderCreateStatus.fromCode(status);
            switch (folderCreateStatus) {
                case SUCCESS:
                    break;
                case ALREADY_EXISTS:
                    throw new FolderException("The parent folder already contains a folder that has this name.",
                            FolderException.FolderError.FOLDER_ALREADY_EXIST, status);
                case PARENT_NOT_FOUND:
                    throw new FolderException("The parent folder does not exist on the server",
                            FolderException.FolderError.PARENT_NOT_EXIST, status);
                case BAD_SYNC_KEY:
                    throw new MailboxStatus(status, "the sync key is bad when create folder.");
                case RECIPIENT_INFORMATION:
                    throw new FolderException("Don't create the Recipient information folder.", FolderException.FolderError.SYSTEM_FOLDER, status);
                default:
                    throw new EasStatusException(status);
            }
        }
    }
}

/*
 * Reads the server's reply to a folder-delete request from an HTTP connection and returns the new
 * hierarchy sync key. parseResponse walks the children of the FolderDelete element and hands each
 * Status value to checkStatus. It keeps the last SyncKey seen and skips every other element.
 * checkStatus turns each non-success code into an exception, so a returned value means no failing
 * status was read. The response is closed on every exit path.
 */
package com.eldaren.email.eas.foldersync.command;

import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.status.MailboxStatus;
import com.eldaren.email.eas.status.PolicyStatus;
import com.eldaren.email.exception.FolderException;
import com.eldaren.email.exception.FolderException.FolderError;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.UnsupportedEncodingException;

public class FolderDeleteResponseParser extends WbxmlReaderWrapper {
    public FolderDeleteResponseParser(HttpConnection connection) {
        super(connection);
    }

    public String parseResponse() throws FolderException,
            EasStatusException, EasParseException, UnsupportedEncodingException {
        try {
            expectTag(EasTag.FolderHierarchy_FolderDelete);
            // Stays null if the reply has no SyncKey element. A later SyncKey overwrites an
            // earlier one.
            String newKey = null;
            while (WbxmlDecoder.END != nextEvent()) {
                EasTag tag = readTag();
                if (tag == null) {
                    throw new EasParseException("the eas tag is null when parse Folder Delete.");
                }
                switch (tag) {
                    case FolderHierarchy_Status:
                        checkStatus(readInt());
                        break;
                    case FolderHierarchy_SyncKey:
                        newKey = readString();
                        break;
                    default:
                        skip();
                        break;
                }
            }
            return newKey;
        } catch (EasParseException e) {
            logParseFailure();
            throw e;
        } finally {
            // Runs whether parsing returned or threw, so the response is always released.
            closeResponse();
        }
    }

    /**
     * Codes that CommonStatus treats as errors throw its exception first. For the remaining codes,
     * 1 returns, 3 and 4 throw FolderException with a folder error kind, and 9 throws
     * MailboxStatus. Any other code throws a plain EasStatusException. For example, a code of 7
     * that CommonStatus does not claim matches no constant, so fromCode gives COMMON_ERROR and the
     * default branch throws.
     */
    private void checkStatus(int code) throws FolderException, EasStatusException {
        try {
            if (CommonStatus.isErrorCode(code)) {
                throw CommonStatus.fromCode(code);
            } else {
                FolderDeleteStatus status = FolderDeleteStatus.fromCode(code);
                switch (status) {
                    case SUCCESS:
                        return;
                    case SYSTEM_FOLDER:
                        throw new FolderException("Can't delete the system folder",
                                FolderError.SYSTEM_FOLDER, code);
                    case NOT_EXIST:
                        throw new FolderException("Can't delete the nonexistent folder",
                                FolderError.FOLDER_NOT_EXIST, code);
                    case BAD_SYNC_KEY:
                        throw new MailboxStatus(code,
                                "the sync key is bad when delete folder.");
                    default:
                        throw new EasStatusException(code);
                }
            }
        } catch (PolicyStatus e) {
            throw new MailboxStatus(code, "the sync key is bad when delete folder.");
        }
    }

}

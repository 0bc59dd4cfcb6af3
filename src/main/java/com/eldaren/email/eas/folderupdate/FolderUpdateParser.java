/*
 * Reads a FolderUpdate WBXML response from an HttpConnection and returns the sync key it carries.
 * parse() expects the FolderUpdate root and walks its children. Each Status value goes to
 * checkStatus(), which throws for every code other than success, and the SyncKey text is kept. The
 * response is closed on every exit.
 */
package com.eldaren.email.eas.folderupdate;

import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.exception.FolderException;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.EasException2;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.status.MailboxStatus;
import com.eldaren.email.eas.status.PolicyStatus;

import java.io.UnsupportedEncodingException;

public class FolderUpdateParser extends WbxmlReaderWrapper {
    public FolderUpdateParser(HttpConnection connection) {
        super(connection);
    }

    public String parse() throws FolderException, EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        try {
            // Stays null if no SyncKey element appears; if SyncKey appears more than once, the
            // last value wins.
            String result = null;
            expectTag(EasTag.FolderHierarchy_FolderUpdate);
            // Reads children until nextEvent() reports 2. Unknown elements are skipped so extra
            // response content does not stop the parse.
            while(WbxmlDecoder.END != nextEvent()) {
                EasTag tag = readTag();
                if(null == tag) {
                    throw new EasException2.EasParseException("the eas tag is null when parse Folder Update.");
                }

                switch (tag) {
                    case FolderHierarchy_Status:
                        // A failing status throws right here, so later elements, including a
                        // SyncKey that follows it, are never read.
                        checkStatus(readInt());
                        break;
                    case FolderHierarchy_SyncKey:
                        result = readString();
                        break;
                    default:
                        skip();
                        break;
                }
            }
            return result;
        } catch (EasException2.EasParseException e) {
            // On a parse error logParseFailure() runs before the rethrow. The finally block then still
            // calls closeResponse(), on success and on failure alike.
            logParseFailure();
            throw e;
        } finally {
            closeResponse();
        }
    }

    /**
     * Returns normally only when the code is not a common error and maps to SUCCESS; every other
     * path throws.
     */
    private void checkStatus(int statusCode) throws FolderException, EasStatusException {
        if (CommonStatus.isErrorCode(statusCode)) {
            try {
                // fromCode() returns the exception rather than throwing it. It is thrown here so
                // that a PolicyStatus can be caught and reported as a bad-sync-key MailboxStatus,
                // while every other common-error type propagates unchanged.
                throw CommonStatus.fromCode(statusCode);
            } catch (PolicyStatus e) {
                throw new MailboxStatus(statusCode, "the sync key is bad when update folder.");
            }
        }

        // Codes outside the enum come back as COMMON_ERROR. Like SERVER_ERROR, SYNTACTIC_ERROR and
        // UNKNOWN, they reach the default branch and a plain EasStatusException. For example, if
        // not already caught as a common error, 9 gives BAD_SYNC_KEY and a MailboxStatus, while 7
        // takes the default branch.
        FolderUpdateResult result = FolderUpdateResult.fromCode(statusCode);
        switch (result) {
            case SUCCESS:
                return;
            case ALREADY_EXISTS_OR_SPECIAL_FOLDER:
                throw new FolderException("A folder with that name already exists or the specified folder is a special folder.", FolderException.FolderError.FOLDER_ALREADY_EXIST_OR_SYSTEM_FOLDER, statusCode);
            case SYSTEM_PARENT:
                throw new FolderException("Can't update the Recipient information folder.", FolderException.FolderError.SYSTEM_FOLDER, statusCode);
            case PARENT_NOT_FOUND:
                throw new FolderException("The specified parent folder was not found.", FolderException.FolderError.PARENT_NOT_EXIST, statusCode);
            case NOT_EXIST:
                throw new FolderException("The specified folder does not exist.", FolderException.FolderError.FOLDER_NOT_EXIST, statusCode);
            case BAD_SYNC_KEY:
                throw new MailboxStatus(statusCode, "the sync key is bad when update folder.");
            default:
                throw new EasStatusException(statusCode);
        }
    }


}

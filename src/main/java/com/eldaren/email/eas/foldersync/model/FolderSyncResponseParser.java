/*
 * Parses a folder hierarchy sync reply into a FolderSyncResult. parseFolderSync reads the
 * top-level FolderSync children: Status goes to checkSyncStatus, SyncKey is stored, and Changes
 * hands control to parseChanges. parseChanges sends each Add and Update to parseFolderEntry and
 * each Delete to parseDeletedFolderId, then stores what they return. Each nested loop consumes
 * events until the END of its own element, so every helper must be called right after its opening
 * tag has been read. The response is closed when parsing ends, whether it returned or threw.
 */
package com.eldaren.email.eas.foldersync.model;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.status.PolicyStatus;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.UnsupportedEncodingException;

public class FolderSyncResponseParser extends WbxmlReaderWrapper {

    public FolderSyncResponseParser(HttpConnection connection) {
        super(connection);
    }

    public FolderSyncResult parseFolderSync() throws EasStatusException, EasParseException,
    UnsupportedEncodingException {
        // Created before parsing so that changes accumulate as they are read. It is returned only
        // if the loop finishes without an exception.
        FolderSyncResult folderSyncResult = new FolderSyncResult();
        try {
            expectTag(EasTag.FolderHierarchy_FolderSync);
            while (WbxmlDecoder.END != nextEvent()) {
                EasTag tag = readTag();
                if (tag == null) {
                    throw new EasParseException("the eas tag is null when parse Folder for FolderSyncResult.");
                }
                switch (tag) {
                    case FolderHierarchy_Status:
                        // A failing status throws at once, so later elements are not read. Changes
                        // already collected are discarded along with the result.
                        checkSyncStatus(readInt());
                        break;
                    case FolderHierarchy_SyncKey:
                        folderSyncResult.setSyncKey(readString());
                        break;
                    case FolderHierarchy_Changes:
                        parseChanges(folderSyncResult);
                        break;
                    default:
                        skip();
                        break;
                }
            }
            return folderSyncResult;
        } catch (EasParseException e) {
            logParseFailure();
            throw e;
        } finally {
            closeResponse();
        }
    }

    /**
     * Runs inside the Changes element and returns at that element's END event.
     */
    private void parseChanges(FolderSyncResult folderSyncResult) throws EasParseException,
    UnsupportedEncodingException {
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Folder for getFolderChanges.");
            }
            switch (tag) {
                case FolderHierarchy_Add:
                    folderSyncResult.addAddedFolder(parseFolderEntry());
                    break;
                case FolderHierarchy_Delete:
                    String deletedFolderId = parseDeletedFolderId();
                    // A Delete element without a ServerId adds nothing to the result.
                    if (deletedFolderId != null) {
                        folderSyncResult.addDeletedFolderId(deletedFolderId);
                    }
                    break;
                case FolderHierarchy_Update:
                    folderSyncResult.addUpdatedFolder(parseFolderEntry());
                    break;
                // The Count value is stored through setStatus, so the result's status field holds
                // this value rather than a status code.
                case FolderHierarchy_Count:
                    folderSyncResult.setStatus(readInt());
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    /**
     * Reads one Delete element and returns its ServerId. If several ServerIds appear it returns
     * the last one, and if none appear it returns null.
     */
    private String parseDeletedFolderId() throws EasParseException, UnsupportedEncodingException {
        String deletedFolderId = null;
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Provision FolderDelete.");
            }
            switch (tag) {
                case FolderHierarchy_ServerId:
                    deletedFolderId = readString();
                    break;
                default:
                    skip();
                    break;
            }
        }
        return deletedFolderId;
    }

    /**
     * Gathers ServerId, DisplayName, ParentId and Type from one Add or Update element. Without a
     * ServerId it returns null, which the FolderSyncResult add methods drop. Type stays 0 when
     * absent; 0 matches no FolderType and so becomes UNKNOWN. Example: ServerId "5", ParentId "0"
     * and Type 12 give an entry with a null parent and type USER_MAILBOX_TYPE.
     */
    private FolderEntry parseFolderEntry() throws EasParseException, UnsupportedEncodingException {
        FolderEntry folderEntry = null;
        String serverId = null;
        String displayName = null;
        String parentId = null;
        int type = 0;
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Provision FolderAddOrUpdate.");
            }
            switch (tag) {
                case FolderHierarchy_ServerId:
                    serverId = readString();
                    break;
                case FolderHierarchy_DisplayName:
                    displayName = readString();
                    break;
                case FolderHierarchy_ParentId:
                    parentId = readString();
                    break;
                case FolderHierarchy_Type:
                    type = readInt();
                    break;
                default:
                    skip();
                    break;
            }
        }
        if (serverId != null) {
            FolderType ft = FolderType.fromCode(type);
            // a parent id of "0" means the folder has no parent
            String pid = !TextUtils2.contentEquals(parentId, "0") ? parentId : null;
            folderEntry = new FolderEntry(serverId, pid, displayName, ft);
        }
        return folderEntry;
    }

    /**
     * Codes that CommonStatus treats as errors throw its exception first. For the rest, 1 returns
     * and 9 throws PolicyStatus, whereas the folder-delete parser throws MailboxStatus for 9. Any
     * other code throws EasStatusException, including unlisted ones that fromCode maps to
     * INVALID_STATUS.
     */
    private void checkSyncStatus(int code) throws EasStatusException {
        if (CommonStatus.isErrorCode(code)) {
            throw CommonStatus.fromCode(code);
        } else {
            SyncStatus status = SyncStatus.fromCode(code);
            if (SyncStatus.SUCCESS == status) {
                return;
            } else if (SyncStatus.BAD_SYNC_KEY == status) {
                throw new PolicyStatus(code,
                        "The sync key is bad when folder sync");
            } else {
                throw new EasStatusException(code, "folder sync fail");
            }
        }
    }

}

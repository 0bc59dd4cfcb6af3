/*
 * Reads a FolderSync WBXML response into a FolderSyncResult. parse expects document tag 470 and
 * then walks its children: tag 460 is a status checked at once, 466 is the new sync key, and 462
 * is the change list. parseChanges sorts the change list into added (463), deleted (464) and
 * updated (465) entries. Unknown elements are skipped, and the input is closed in a finally block
 * whether parsing returns or throws.
 */
package com.eldaren.email.exchange.eas.foldersync;

import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.EasParser.EasParserException;
import com.eldaren.email.exchange.eas.commandstatus.BadSyncKeyException;
import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;
import com.eldaren.email.exchange.eas.commandstatus.CommonCommandStatus;
import com.eldaren.email.log.LogUtils;

import java.io.InputStream;

public class FolderSyncParser extends EasParser {
    public FolderSyncParser(final InputStream responseStream){
        super(responseStream);
    }
    public FolderSyncResult parse() throws EasParserException, CommandStatusException {
        FolderSyncResult result = new FolderSyncResult();
        try{
            expectDocumentTag(470);
            // Each loop reads the next child tag into tagCode and stops when seekTag returns 3.
            while(seekTag(0) != 3){
                if(tagCode == 460){
                    // A non-success status throws here, so no result is returned even if a sync
                    // key or changes were already read.
                    checkStatus(readInt());
                }else if(tagCode == 466){
                    result.setSyncKey(readString());
                }else if(tagCode == 462){
                    parseChanges(result);
                }else{
                    skipElement();
                }
            }
        }finally {
            closeInput();
        }
        return result;
    }

    private void parseChanges(final FolderSyncResult result){
        while (seekTag(462) != 3) {
            switch (tagCode) {
                case 463:
                    // parseFolder returns null for entries without a server id or with a non-user
                    // type, and addAddedFolder drops those nulls.
                    result.addAddedFolder(parseFolder(tagCode));
                    break;
                case 464:
                    String id = parseServerId(tagCode);
                    // id stays null when the delete entry contains no tag 456.
                    if(id != null){
                        result.addDeletedId(id);
                    }
                    break;
                case 465:
                    result.addUpdatedFolder(parseFolder(tagCode));
                    break;
                // Inside the change list, tag 471 is stored as the result's status without going
                // through checkStatus.
                case 471:
                    result.setStatus(readInt());
                    break;
                default:
                    skipElement();
                    break;
            }
        }
    }

    /**
     * Reads child elements until endTag closes. If tag 456 repeats, the last value wins, and null
     * is returned when it never appears.
     */
    private String parseServerId(final int endTag){
        String id = null;
        while(seekTag(endTag) != 3){
            switch (tagCode){
                case 456:
                    id = readString();
                    break;
                default:
                    skipElement();
                    break;
            }
        }
        return id;
    }

    /**
     * Collects server id (456), display name (455), type code (458) and parent id (457) in any
     * order. type defaults to 0, which maps to UNKNOWN, a non-user type, so an entry without tag
     * 458 yields null. For example, type 12 gives USER_MAILBOX_TYPE and a Folder, while type 10
     * gives NOTES_TYPE and null.
     */
    private Folder parseFolder(final int endTag){
        String serverId = null;
        String parentId = null;
        String displayName = null;
        int type = 0;
        while (seekTag(endTag) != 3) {
            switch (tagCode) {
                case 456:
                    serverId = readString();
                    break;
                case 455:
                    displayName = readString();
                    break;
                case 458:
                    type = readInt();
                    break;
                case 457:
                    parentId = readString();
                    break;
                default:
                    skipElement();
                    break;
            }
        }
        if (serverId != null) {
            FolderType folderType = FolderType.fromCode(type);
            if(!folderType.isUserType()){
                return null;
            }
            return new Folder(serverId, parentId, displayName, folderType);
        }
        return null;
    }

    /**
     * fromCode maps unlisted codes to COMMON_STATUS. Code 1 returns normally and 9 throws
     * BadSyncKeyException. Any other code goes to checkCommandStatus when CommonCommandStatus
     * accepts it. If it is not accepted, or if that call returns, a plain CommandStatusException
     * is thrown.
     */
    private void checkStatus(final int status) throws CommandStatusException{
        FolderSyncStatus folderSyncStatus = FolderSyncStatus.fromCode(status);
        if (FolderSyncStatus.SUCCESS != folderSyncStatus) {
            // The failure is logged only when LogUtils.DEBUG is set; the exceptions below are
            // thrown either way.
            if (LogUtils.DEBUG) {
                LogUtils.e("FolderSyncParser", "FolderSync failed, status:%d",status);
            }
            if(FolderSyncStatus.BAD_SYNC_KEY == folderSyncStatus){
                throw new BadSyncKeyException(status);
            }

            if (CommonCommandStatus.isCommonStatus(status)) {
                checkCommandStatus(status);
            }

            throw new CommandStatusException(status);
        }
    }
}

/*
 * Encodes a FolderUpdate request as WBXML from a FolderUpdateParams holder. encodeRequest() writes
 * the sync key, the folder server id, the new parent id and the new display name as children of
 * one FolderUpdate element. toString() prints the same values for logging.
 */
package com.eldaren.email.eas.folderupdate;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;

import java.io.UnsupportedEncodingException;

public class FolderUpdateCommand extends Command {
    private final FolderUpdateParams params;

    public FolderUpdateCommand(Command.CommandParams commandParams, FolderUpdateParams params) {
        super(commandParams);
        this.params = params;
    }

    @Override
    protected String getCommandName() {
        return "FolderUpdate";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        WbxmlWriter writer = new WbxmlWriter();
        // Children are written in the order SyncKey, ServerId, ParentId, DisplayName. The chain
        // then closes FolderUpdate and flushes the writer before its bytes are taken.
        writer.startTag(EasTag.FolderHierarchy_FolderUpdate)
                .writeTextTag(EasTag.FolderHierarchy_SyncKey, params.syncKey)
                .writeTextTag(EasTag.FolderHierarchy_ServerId, params.serverId)
                .writeTextTag(EasTag.FolderHierarchy_ParentId, params.parentId)
                .writeTextTag(EasTag.FolderHierarchy_DisplayName, params.displayName)
                .endTag()
                .flush();
        return  writer.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FolderUpdateCommand: ");
        // The order here differs from the request: the display name is printed before the parent
        // id.
        builder.append("syncKey:").append(params.syncKey);
        builder.append(", serverId:").append(params.serverId);
        builder.append(", newDisplayName:").append(params.displayName);
        builder.append(", newParentServerId:").append(params.parentId);
        return builder.toString();
    }

    /**
     * Plain value holder whose fields are stored as passed, null included. The enclosing command
     * reads the private fields directly, which Java allows for nested classes.
     */
    public static class FolderUpdateParams {
        private final String syncKey;
        private final String serverId;
        private final String displayName;
        private final String parentId;

        public FolderUpdateParams(String syncKey, String serverId, String displayName, String parentId) {
            this.syncKey = syncKey;
            this.serverId = serverId;
            this.displayName = displayName;
            this.parentId = parentId;
        }
    }
}

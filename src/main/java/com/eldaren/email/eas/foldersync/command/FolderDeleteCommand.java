/*
 * Builds the WBXML request body that asks the server to delete one folder. The body pairs the
 * current hierarchy sync key with the folder's server id. isWbxmlRequest reports true, and
 * encodeRequest produces the bytes: a FolderDelete element holding SyncKey and then ServerId.
 */
package com.eldaren.email.eas.foldersync.command;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;

import java.io.UnsupportedEncodingException;

public class FolderDeleteCommand extends Command {
    private final String syncKey;
    private final String serverId;

    public FolderDeleteCommand(CommandParams params, String syncKey, String serverId) {
        super(params);
        this.syncKey = syncKey;
        this.serverId = serverId;
    }

    @Override
    protected String getCommandName() {
        return "FolderDelete";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        WbxmlWriter writer = new WbxmlWriter();
        // The children are written in a fixed order, SyncKey before ServerId. endTag closes
        // FolderDelete, and flush is called before toByteArray reads the bytes.
        writer.startTag(EasTag.FolderHierarchy_FolderDelete)
        .writeTextTag(EasTag.FolderHierarchy_SyncKey, syncKey)
        .writeTextTag(EasTag.FolderHierarchy_ServerId, serverId)
        .endTag()
        .flush();
        return writer.toByteArray();
    }

    @Override
    public String toString() {
        return String.format("FolderDeleteCommand: syncKey:%s, serverId:%s", syncKey,
                serverId);
    }
}

/*
 * Builds the WBXML body of a folder hierarchy sync request, a FolderSync element containing a
 * single SyncKey. The constructor accepts a null key, and encodeRequest substitutes "0" for it.
 * toString shows the raw field, so a null key prints as "null".
 */
package com.eldaren.email.eas.foldersync.model;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;

import java.io.UnsupportedEncodingException;

public class FolderSyncCommand extends Command {
    private final String syncKey;

    public FolderSyncCommand(CommandParams params, String syncKey) {
        super(params);
        this.syncKey = syncKey;
    }

    @Override
    protected String getCommandName() {
        return "FolderSync";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        WbxmlWriter writer = new WbxmlWriter();
        writer.startTag(EasTag.FolderHierarchy_FolderSync);
        // The SyncKey element is always written, with "0" standing in for a missing key.
        writer.writeTextTag(EasTag.FolderHierarchy_SyncKey, syncKeyOrDefault());
        writer.endTag()
        .flush();
        return writer.toByteArray();
    }

    // "0" is sent when no sync key is known yet
    private String syncKeyOrDefault() {
        return syncKey == null ? "0" : syncKey;
    }

    @Override
    public String toString() {
        return String.format("FolderSyncCommand: syncKey:%s", syncKey);
    }
}

package com.eldaren.email.eas.sync;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;

import java.io.IOException;
import java.util.Collection;

/**
 * A Sync request that uploads local changes (Add, Change, Delete) of PIM collections. The base
 * writes one Collection per folder with its sync key and id; the subclass writes the Commands of
 * each folder. Server changes are not requested, so the new sync key covers the upload only.
 */
public abstract class AirSyncCommand extends Command {

    public AirSyncCommand(Command.CommandParams params) {
        super(params);
    }

    protected abstract Collection<MailboxParams> getFolders();

    protected abstract boolean hasChanges();

    /**
     * The collection class: "Contacts", "Tasks", "Calendar".
     */
    protected abstract String getCollectionName();

    /**
     * Writes the Commands element of one folder; false when the folder is left out.
     */
    protected abstract boolean writeRequest(WbxmlWriter writer, MailboxParams folder) throws IOException;

    @Override
    protected String getCommandName() {
        return "Sync";
    }

    @Override
    public byte[] encodeRequest() throws IOException {
        WbxmlWriter writer = new WbxmlWriter();
        writer.startTag(EasTag.AirSync_Sync);
        writer.startTag(EasTag.AirSync_Collections);
        for (MailboxParams folder : getFolders()) {
            writer.startTag(EasTag.AirSync_Collection);
            if (getProtocolVersion() < 120) {
                writer.writeTextTag(EasTag.AirSync_Class, getCollectionName());
            }
            writer.writeTextTag(EasTag.AirSync_SyncKey, folder.getSyncKey());
            writer.writeTextTag(EasTag.AirSync_CollectionId, folder.getCollectionId());
            writer.writeTextTag(EasTag.AirSync_GetChanges, "0");
            if (hasChanges()) {
                writeRequest(writer, folder);
            }
            writer.endTag();
        }
        writer.endTag().endTag();
        writer.flush();
        return writer.toByteArray();
    }

    @Override
    public String toString() {
        return String.format("collection:%s, folders:%s", getCollectionName(), getFolders());
    }
}

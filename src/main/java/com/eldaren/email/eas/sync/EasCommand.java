package com.eldaren.email.eas.sync;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;

import java.io.UnsupportedEncodingException;

/**
 * A Sync request that fetches the server changes of one PIM collection (contacts, tasks,
 * calendar). The base writes the collection frame; the subclass names the collection class and
 * writes what goes inside the collection after the sync key and id.
 */
public abstract class EasCommand extends Command {
    /** Items the server sends at most per response. */
    private static final int WINDOW_SIZE = 100;
    /** Body type of the AirSyncBase BodyPreference: plain text. */
    private static final String BODY_TYPE_PLAIN = "1";

    private final MailboxParams syncParams;

    public EasCommand(Command.CommandParams params, MailboxParams syncParams) {
        super(params);
        this.syncParams = syncParams;
    }

    /**
     * The collection class: "Contacts", "Tasks", "Calendar".
     */
    protected abstract String getFolderName();

    /**
     * Writes the options of the collection.
     */
    protected abstract void buildRequest(WbxmlWriter writer) throws UnsupportedEncodingException;

    @Override
    protected String getCommandName() {
        return "Sync";
    }

    /**
     * True while the folder holds the initial sync key "0": the server answers with a new key
     * only, and GetChanges, WindowSize and filters are not sent.
     */
    protected boolean isInitialSync() {
        return syncParams.isInitialSync();
    }

    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        WbxmlWriter writer = new WbxmlWriter();
        writer.startTag(EasTag.AirSync_Sync);
        writer.startTag(EasTag.AirSync_Collections);
        writer.startTag(EasTag.AirSync_Collection);
        // EAS 2.5 names the collection class in the request; later versions take it from the id
        if (getProtocolVersion() < 120) {
            writer.writeTextTag(EasTag.AirSync_Class, getFolderName());
        }
        writer.writeTextTag(EasTag.AirSync_SyncKey, syncParams.getSyncKey());
        writer.writeTextTag(EasTag.AirSync_CollectionId, syncParams.getCollectionId());
        if (!isInitialSync()) {
            writer.startTag(EasTag.AirSync_DeletesAsMoves).endTag();
            writer.startTag(EasTag.AirSync_GetChanges).endTag();
            writer.writeTextTag(EasTag.AirSync_WindowSize, String.valueOf(WINDOW_SIZE));
        }
        buildRequest(writer);
        writer.endTag().endTag().endTag();
        writer.flush();
        return writer.toByteArray();
    }

    /**
     * Writes the Options element: the filter when one is given, and the body as plain text.
     */
    protected void writeBody(WbxmlWriter writer, String filter) throws UnsupportedEncodingException {
        writer.startTag(EasTag.AirSync_Options);
        if (filter != null) {
            writer.writeTextTag(EasTag.AirSync_FilterType, filter);
        }
        if (getProtocolVersion() >= 120) {
            writer.startTag(EasTag.AirSyncBase_BodyPreference);
            writer.writeTextTag(EasTag.AirSyncBase_Type, BODY_TYPE_PLAIN);
            writer.endTag();
        }
        writer.endTag();
    }

    @Override
    public String toString() {
        return String.format("collection:%s, %s", getFolderName(), syncParams);
    }
}

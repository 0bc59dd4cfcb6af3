package com.eldaren.email.exchange.eas.sync.mail;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.eas.sync.MailboxParams;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.sync.model.SyncOptions;

import java.io.UnsupportedEncodingException;

/**
 * Sync of one email folder: fetches the server changes since the folder's sync key, with the
 * sync window as filter and the body truncated as the request says.
 */
public class SyncCommands extends Command {
    /** Items the server sends at most per response. */
    private static final int WINDOW_SIZE = 25;

    private final SyncFetchRequest request;

    public SyncCommands(CommandParams params, SyncFetchRequest request) {
        super(params);
        this.request = request;
    }

    @Override
    protected String getCommandName() {
        return "Sync";
    }

    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        WbxmlWriter writer = new WbxmlWriter();
        writer.startTag(EasTag.AirSync_Sync);
        writer.startTag(EasTag.AirSync_Collections);
        writer.startTag(EasTag.AirSync_Collection);
        if (getProtocolVersion() < 120) {
            writer.writeTextTag(EasTag.AirSync_Class, "Email");
        }
        writer.writeTextTag(EasTag.AirSync_SyncKey, request.getSyncKey());
        writer.writeTextTag(EasTag.AirSync_CollectionId, request.getCollectionId());
        // The first Sync of a folder only obtains a key; changes and options come after it
        if (!request.isInitialSync()) {
            writer.startTag(EasTag.AirSync_DeletesAsMoves).endTag();
            writer.startTag(EasTag.AirSync_GetChanges).endTag();
            writer.writeTextTag(EasTag.AirSync_WindowSize, String.valueOf(WINDOW_SIZE));
            writer.startTag(EasTag.AirSync_Options);
            writer.writeTextTag(EasTag.AirSync_FilterType, SyncOptions.toCodeString(request.window));
            if (request.truncation != null) {
                writer.writeTextTag(EasTag.AirSync_Truncation, request.truncation.getCode());
            } else {
                writer.startTag(EasTag.AirSyncBase_BodyPreference);
                writer.writeTextTag(EasTag.AirSyncBase_Type, request.bodyType);
                writer.writeTextTag(EasTag.AirSyncBase_TruncationSize, String.valueOf(request.truncationSize));
                writer.endTag();
            }
            writer.endTag();
        }
        writer.endTag().endTag().endTag().flush();
        return writer.toByteArray();
    }

    @Override
    public String toString() {
        return String.format("SyncCommands: window:%d, %s", request.window, request);
    }

    /**
     * One email folder to sync: the sync window index, and either the body type with its size
     * limit (EAS 12.0 and later) or the 2.5 truncation code.
     */
    public static class SyncFetchRequest extends MailboxParams {
        public final int window;
        public final String bodyType;
        public final int truncationSize;
        public final BodyTruncation truncation;

        public SyncFetchRequest(int window, String bodyType, int truncationSize, MessageOptions mailbox) {
            super(mailbox);
            this.window = window;
            this.bodyType = bodyType;
            this.truncationSize = truncationSize;
            this.truncation = null;
        }

        public SyncFetchRequest(int window, BodyTruncation truncation, MessageOptions mailbox) {
            super(mailbox);
            this.window = window;
            this.bodyType = null;
            this.truncationSize = 0;
            this.truncation = truncation;
        }
    }
}

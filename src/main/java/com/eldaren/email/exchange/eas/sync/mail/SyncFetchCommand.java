/*
 * Builds the WBXML body of a Sync that asks one folder for one message by its server id. The
 * Collection carries the folder's sync key and id from the MailboxParams. Options follow, with the
 * filter and the body limit taken from SyncFetchParams. Last comes a Commands element holding a
 * single Fetch, whose answer SyncFetchParser reads.
 */
package com.eldaren.email.exchange.eas.sync.mail;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.eas.sync.MailboxParams;
import com.eldaren.email.sync.model.SyncOptions;

import java.io.UnsupportedEncodingException;

/**
 * A Sync that fetches one message of a folder in full (AirSync Fetch), its body truncated as the
 * params say. The folder's options (sync window) are sent along as in its regular Sync.
 */
public class SyncFetchCommand extends Command {
    /** Body type of the AirSyncBase BodyPreference: HTML. */
    private static final String BODY_TYPE_HTML = "2";

    private final MailboxParams mailbox;
    private final SyncFetchParams params;

    public SyncFetchCommand(CommandParams commandParams, MailboxParams mailbox, SyncFetchParams params) {
        super(commandParams);
        this.mailbox = mailbox;
        this.params = params;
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
        writer.writeTextTag(EasTag.AirSync_SyncKey, mailbox.getSyncKey());
        writer.writeTextTag(EasTag.AirSync_CollectionId, mailbox.getCollectionId());
        // GetChanges 0 keeps the server from sending the folder's other changes, so the answer
        // holds only the fetched message.
        writer.writeTextTag(EasTag.AirSync_GetChanges, "0");
        writer.startTag(EasTag.AirSync_Options);
        // The window index becomes the FilterType code through SyncOptions.toCodeString.
        writer.writeTextTag(EasTag.AirSync_FilterType, SyncOptions.toCodeString(params.window));
        // Both branches read params.truncation, so it must not be null. Below 120 its code is sent
        // as Truncation; otherwise its size goes into an HTML BodyPreference.
        if (getProtocolVersion() < 120) {
            writer.writeTextTag(EasTag.AirSync_Truncation, params.truncation.getCode());
        } else {
            writer.startTag(EasTag.AirSyncBase_BodyPreference);
            writer.writeTextTag(EasTag.AirSyncBase_Type, BODY_TYPE_HTML);
            // A negative size omits TruncationSize, so no limit is sent. For example, -1 writes
            // nothing, while 0 writes 0.
            if (params.truncation.getSize() >= 0) {
                writer.writeTextTag(EasTag.AirSyncBase_TruncationSize, String.valueOf(params.truncation.getSize()));
            }
            writer.endTag();
        }
        writer.endTag();
        writer.startTag(EasTag.AirSync_Commands);
        writer.startTag(EasTag.AirSync_Fetch);
        writer.writeTextTag(EasTag.AirSync_ServerId, params.serverId);
        // Closes Fetch and Commands; the next line closes Collection, Collections and Sync.
        writer.endTag().endTag();
        writer.endTag().endTag().endTag().flush();
        return writer.toByteArray();
    }

    @Override
    public String toString() {
        return String.format("SyncFetchCommand: messageServerId:%s, truncation:%s, %s", params.serverId,
                params.truncation, mailbox);
    }

    /**
     * The message to fetch, how much of its body, and the folder's sync window.
     */
    public static class SyncFetchParams {
        public final String serverId;
        public final BodyTruncation truncation;
        public final int window;

        public SyncFetchParams(String serverId, BodyTruncation truncation, int window) {
            this.serverId = serverId;
            this.truncation = truncation;
            this.window = window;
        }
    }
}

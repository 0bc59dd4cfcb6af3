/*
 * Encodes a one-item Sync upload containing the folder's sync key and collection id, with
 * GetChanges set to 0 so no server changes are asked for. A single Add follows, whose
 * ApplicationData holds a Body of type MIME with the message bytes streamed in as opaque data. The
 * caller picks the client id the Add is sent under.
 */
package com.eldaren.email.exchange.eas.sync.mail;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.eas.sync.MailboxParams;
import com.eldaren.email.send.MessageBody;

import java.io.IOException;
import java.io.InputStream;

/**
 * Puts one whole message into an email folder: a Sync Add under the given client id whose body
 * is the message's MIME (AirSyncBase body type 4, as opaque data).
 */
public class SendItemCommand extends Command {
    /** Body type of the AirSyncBase Body: MIME. */
    private static final String BODY_TYPE_MIME = "4";

    private final MailboxParams folder;
    private final String clientId;
    private final MessageBody body;

    public SendItemCommand(CommandParams params, MailboxParams folder, String clientId, MessageBody body) {
        super(params);
        this.folder = folder;
        this.clientId = clientId;
        this.body = body;
    }

    @Override
    protected String getCommandName() {
        return "Sync";
    }

    @Override
    public byte[] encodeRequest() throws IOException {
        WbxmlWriter writer = new WbxmlWriter();
        writer.startTag(EasTag.AirSync_Sync);
        writer.startTag(EasTag.AirSync_Collections);
        writer.startTag(EasTag.AirSync_Collection);
        writer.writeTextTag(EasTag.AirSync_SyncKey, folder.getSyncKey());
        writer.writeTextTag(EasTag.AirSync_CollectionId, folder.getCollectionId());
        writer.writeTextTag(EasTag.AirSync_GetChanges, "0");
        writer.startTag(EasTag.AirSync_Commands);
        writer.startTag(EasTag.AirSync_Add);
        writer.writeTextTag(EasTag.AirSync_ClientId, clientId);
        writer.startTag(EasTag.AirSync_ApplicationData);
        writer.startTag(EasTag.AirSyncBase_Body);
        writer.writeTextTag(EasTag.AirSyncBase_Type, BODY_TYPE_MIME);
        writer.startTag(EasTag.AirSyncBase_Data);
        // The body stream is opened only during encoding and is closed in the finally block, even
        // when writing fails.
        InputStream in = body.openStream();
        try {
            // The length given to writeOpaque is the body's reported size cast to int, so it comes
            // from getSize() rather than from counting the bytes read.
            writer.writeOpaque(in, (int) body.getSize());
        } finally {
            in.close();
        }
        // Closes Data. The next line closes Body, ApplicationData, Add and Commands, and the last
        // closes Collection, Collections and Sync. Together these must match the eight startTag
        // calls above.
        writer.endTag();
        writer.endTag().endTag().endTag().endTag();
        writer.endTag().endTag().endTag().flush();
        return writer.toByteArray();
    }

    @Override
    public String toString() {
        return String.format("SendItemCommand: clientId:%s, %s", clientId, folder);
    }
}

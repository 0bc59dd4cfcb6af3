/*
 * Builds the SmartForward request, which names the original item alongside the new MIME message.
 * The source comes from the request's sender identity: a non-empty reply address is sent as
 * LongId; otherwise the address and name are sent as an item id and a collection or folder id.
 * Below version 140 the source and save flag travel as URL query parameters. From 140 on they are
 * WBXML elements, and the query is null.
 */
package com.eldaren.email.eas.compose;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.codec.UrlEncoder;
import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.eas.Cancellable;
import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.SendMailRequest;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public class SmartForwardCommand extends MimeComposeCommand{


    public SmartForwardCommand(Command.CommandParams params, SendMailRequest request
            , ProgressListener progressListener, Cancellable cancellable){
        super(params, request, progressListener, cancellable);
    }

    @Override
    protected String getQueryParams(){
        if(getProtocolVersion() < 140){
            StringBuilder query = new StringBuilder();
            if(message.getSenderIdentity() == null){
                // Without a sender identity, no source item is named.
            }else if(!TextUtils2.isEmpty(message.getSenderIdentity().getReplyAddress())){
                // A non-empty reply address takes precedence, and the address and name are then
                // not sent at all.
                query.append("&LongId=").append(UrlEncoder.encode(message.getSenderIdentity().getReplyAddress(), ":"));
            }else{
                // Example: with an empty reply address the query becomes &ItemId=<encoded
                // address>&CollectionId=<encoded name>&SaveInSent=T.
                query.append("&ItemId=").append(UrlEncoder.encode(message.getSenderIdentity().getAddress(), ":"))
                        .append("&CollectionId=").append(UrlEncoder.encode(message.getSenderIdentity().getName(), ":"));
            }

            // Appended in every branch, including when there is no sender identity.
            query.append("&SaveInSent=T");
            return query.toString();
        }else{
            return null;
        }
    }

    @Override
    protected void writeContent(WbxmlWriter writer, MessageBody body, boolean writeBody) throws UnsupportedEncodingException {
        writer.startTag(EasTag.ComposeMail_SmartForward);
        writer.writeTextTag(EasTag.ComposeMail_ClientId, message.getUniqueId());
        writer.startTag(EasTag.ComposeMail_SaveInSentItems).endTag();
        // With no sender identity, the Source element is left out entirely, and the body holds
        // only ClientId, SaveInSentItems and Mime.
        if(message.getSenderIdentity() != null) {
            writer.startTag(EasTag.ComposeMail_Source);
            if(!TextUtils2.isEmpty(message.getSenderIdentity().getReplyAddress())) {
                writer.writeTextTag(EasTag.ComposeMail_LongId, message.getSenderIdentity().getReplyAddress());
            }else{
                writer.writeTextTag(EasTag.ComposeMail_ItemId, message.getSenderIdentity().getAddress());
                // The identity name goes out here as FolderId, where the query form sends it as
                // CollectionId.
                writer.writeTextTag(EasTag.ComposeMail_FolderId, message.getSenderIdentity().getName());
            }
            writer.endTag();
        }
        writer.startTag(EasTag.ComposeMail_Mime);
        // The measuring pass writes an empty stream but declares the real size, so the envelope
        // length matches the pass that carries the body.
        if(writeBody) {
            writer.writeOpaque(body.openStream(), Long.valueOf(body.getSize()).intValue());
        }else{
            writer.writeOpaque(new ByteArrayInputStream(new byte[0]), Long.valueOf(body.getSize()).intValue());
        }
        // Closes Mime and then SmartForward before flushing.
        writer.endTag().endTag().flush();
    }

    @Override
    protected String getCommandName() {
        return "SmartForward";
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SmartForwardCommand: ")
                .append("clientId:").append(message.getUniqueId());
        // All three identity values are printed whether empty or not, regardless of which one the
        // request actually sends.
        if(message.getSenderIdentity() != null) {
            builder.append(", longId:").append(message.getSenderIdentity().getReplyAddress())
                    .append(", itemId:").append(message.getSenderIdentity().getAddress())
                    .append(", mailboxServerId:").append(message.getSenderIdentity().getName());
        }
        return builder.toString();
    }
}

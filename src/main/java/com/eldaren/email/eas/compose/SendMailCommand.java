/*
 * Builds the SendMail request. Below version 140 it asks the server to keep a sent copy through a
 * query parameter, and from 140 on through an empty SaveInSentItems element in the WBXML that
 * writeContent emits around the MIME payload.
 */
package com.eldaren.email.eas.compose;

import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.eas.Cancellable;
import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.SendMailRequest;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public class SendMailCommand extends MimeComposeCommand{
    public SendMailCommand(Command.CommandParams params, SendMailRequest request
            , ProgressListener progressListener, Cancellable cancellable){
        super(params, request, progressListener, cancellable);
    }

    @Override
    protected String getCommandName(){
        return "SendMail";
    }

    @Override
    protected String getQueryParams() {
        // Returns null at 140 and above, leaving the save request to the WBXML element.
        if(getProtocolVersion() < 140) {
            return "&SaveInSent=T";
        }else{
            return null;
        }
    }

    @Override
    protected void writeContent(WbxmlWriter writer, MessageBody body, boolean writeBody) throws UnsupportedEncodingException {
        writer.startTag(EasTag.ComposeMail_SendMail);
        writer.writeTextTag(EasTag.ComposeMail_ClientId, message.getUniqueId());
        writer.startTag(EasTag.ComposeMail_SaveInSentItems).endTag();
        writer.startTag(EasTag.ComposeMail_Mime);
        // On the measuring pass, an empty stream is passed with the real size, so the envelope
        // bytes match the real pass while the body itself is left out.
        if(writeBody) {
            writer.writeOpaque(body.openStream(), Long.valueOf(body.getSize()).intValue());
        }else{
            writer.writeOpaque(new ByteArrayInputStream(new byte[0]), Long.valueOf(body.getSize()).intValue());
        }
        // The two endTag calls close Mime and then SendMail, and flush runs only after both are
        // closed.
        writer.endTag().endTag().flush();
    }

    @Override
    public String toString() {
        return String.format("SendMailCommand: clientId:%s", message.getUniqueId());
    }
}

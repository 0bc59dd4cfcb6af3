/*
 * Sends an outgoing message as a plain send, a smart reply or a smart forward, chosen from
 * SendMailParams. From protocol 14.0 on, writeBody streams the MIME message inside a WBXML
 * envelope that also carries the reference to the original message. Before 14.0, the raw MIME is
 * streamed with a fixed length, and the original's ids and the save flag go into the query string
 * instead. sendRequest writes the body straight to the connection, which is why getRequestBody
 * returns nothing.
 */
package com.eldaren.email.exchange.eas.send;

import android.text.TextUtils;
import android.net.Uri;
import com.eldaren.email.exchange.eas.CancelJobCallback;
import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.EasCommand$ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;
import com.eldaren.email.platform.connection.IHttpClient;
import com.eldaren.email.protocol.Rfc822;
import com.eldaren.email.protocol.SendMailParams;
import com.eldaren.email.utils.email.ProgressCallback;
import com.eldaren.email.utils.email.SendJobProgress;
import com.eldaren.email.utils.io.ProgressOutputStream;
import com.eldaren.email.utils.io.SpecificLengthCallBackOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class SendMailCommand extends EasCommand {
    private final SendMailParams params;
    final ProgressCallback progressCallback;
    /**
     * May be null. SendMailCommand$1 checks for null before using it.
     */
    final CancelJobCallback cancelCallback;
    private final int commandId;

    public SendMailCommand(EasCommand$ValidateParams validateParams, SendMailParams params, ProgressCallback progressCallback, CancelJobCallback cancelCallback) {
        super(validateParams);
        this.params = params;
        this.progressCallback = progressCallback;
        this.cancelCallback = cancelCallback;
        // A smart reply gets 1351, a smart forward 1350 and a plain send 1349. writeBody also uses
        // this value as the root element of the body.
        this.commandId = this.params.isSmartSend()?(this.params.isReply()?1351:1350):1349;
    }

    public int getScheme() {
        return this.commandId;
    }

    @Override
    protected String getCommandName() {
        return this.params.isSmartSend()?(this.params.isReply()?"SmartReply":"SmartForward"):"SendMail";
    }

    @Override
    protected String getExtraQuery() {
        String timeZone = null;
        // From 14.0 on, the same details go into the WBXML body instead, and this method returns
        // null.
        if(this.getNumericVersion() < 14.0D) {
            StringBuilder sink = new StringBuilder();
            if(this.params.isSmartSend() && this.params.getOriginal() != null) {
                // A long id, when present, takes precedence over the item and collection pair.
                // Uri.encode leaves ':' unescaped, so an item id such as 3:12 is sent unchanged.
                if(!TextUtils.isEmpty(this.params.getOriginal().getLongId())) {
                    sink.append("&LongId=");
                    sink.append(Uri.encode(this.params.getOriginal().getLongId(), ":"));
                } else {
                    sink.append("&ItemId=");
                    sink.append(Uri.encode(this.params.getOriginal().getItemId(), ":"));
                    sink.append("&CollectionId=");
                    sink.append(Uri.encode(this.params.getOriginal().getCollectionId(), ":"));
                }
            }

            // Added for every pre-14.0 send, plain ones included. A full result might read
            // "&ItemId=3:12&CollectionId=3&SaveInSent=T".
            sink.append("&SaveInSent=T");
            timeZone = sink.toString();
        }

        return timeZone;
    }

    @Override
    public String getContentType() {
        // Before 14.0 the body is the bare MIME message, not WBXML.
        return this.getNumericVersion() >= 14.0D?super.getContentType():"message/rfc822";
    }

    @Override
    public void sendRequest(IHttpClient httpClient) {
        try {
            Rfc822 rfc = Rfc822.create(this.params, new SendMailCommand$1(this));
            int length = Long.valueOf(rfc.getLength()).intValue();
            if(this.getNumericVersion() >= 14.0D) {
                // The envelope adds bytes around the MIME data, so the body is longer than length
                // and no fixed length is declared here.
                httpClient.setChunkedStreamingMode(0);
                this.writeBody(httpClient, rfc, length);
            } else {
                // Here the body is exactly the MIME message, so its length is declared up front
                // and writeTo has to produce exactly that many bytes.
                httpClient.setFixedLengthStreamingMode(length);
                ProgressOutputStream pos = new ProgressOutputStream(httpClient.getOutputStream(), length, this.progressCallback);
                OutputStream out = pos;
                if(this.progressCallback instanceof SendJobProgress) {
                    out = new SpecificLengthCallBackOutputStream(pos, new SendMailCommand$2(this), length - 10);
                }

                rfc.writeTo(out);
                httpClient.getOutputStream().close();
            }
        } catch (Throwable t) {
            // sendRequest declares no checked exceptions, so IOException and other failures are
            // rethrown unchanged through sneakyThrow rather than being wrapped.
            throw sneakyThrow(t);
        }

    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    private void writeBody(IHttpClient httpClient, Rfc822 rfc822, int length) throws IOException {
        ProgressOutputStream pos = new ProgressOutputStream(httpClient.getOutputStream(), length, this.progressCallback);
        OutputStream out = pos;
        if(this.progressCallback instanceof SendJobProgress) {
            out = new SpecificLengthCallBackOutputStream(pos, new SendMailCommand$3(this), length - 10);
        }

        Serializer s = new Serializer(out);
        s.start(this.commandId);
        s.data(1361, "SendMail-" + System.nanoTime());
        s.tag(1352);
        // Only smart reply and smart forward reference the original, and only when one is given.
        // As in getExtraQuery, a long id takes precedence over the item and collection pair.
        if(this.commandId != 1349 && this.params.getOriginal() != null) {
            s.start(1355);
            if(!TextUtils.isEmpty(this.params.getOriginal().getLongId())) {
                s.data(1358, this.params.getOriginal().getLongId());
            } else {
                s.data(1357, this.params.getOriginal().getItemId());
                s.data(1356, this.params.getOriginal().getCollectionId());
            }

            s.end();
        }

        s.start(1360);
        // The MIME stream is copied as opaque data of length bytes. The two ends that follow close
        // 1360 and then the root command element.
        s.opaque(rfc822.getInputStream(), length);
        s.end().end().done();
    }

    @Override
    protected byte[] getRequestBody() {
        return null;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Sends a composed MIME message to the server, choosing the wire format by protocol version. At
 * 140 and above, the message is wrapped in a WBXML document that subclasses build in writeContent.
 * Below 140, the raw MIME body is streamed as message/rfc822. writeTo loads the body first, then
 * fixes the streaming length before opening the connection's output stream, so the exact byte
 * count must be known before anything is written.
 */
package com.eldaren.email.eas.compose;

import com.eldaren.email.util.stream.CountingOutputStream;
import com.eldaren.email.util.stream.ThresholdOutputStream;
import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.contact.StepProgressListener;
import com.eldaren.email.eas.Cancellable;
import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.encoding.MimeTask;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.SendIOException;
import com.eldaren.email.send.SendMailRequest;

import lombok.SneakyThrows;

import java.io.FilterOutputStream;
import java.io.UnsupportedEncodingException;

public abstract class MimeComposeCommand extends Command{
    /**
     * Shared with subclasses, which read the client id and sender identity from it when building
     * query parameters and WBXML.
     */
    protected final SendMailRequest message;
    /**
     * Any listener type is accepted, but only a StepProgressListener also gets the threshold
     * callback.
     */
    private final ProgressListener progressListener;
    private final Cancellable cancellable;

    public MimeComposeCommand(Command.CommandParams params, SendMailRequest request, ProgressListener progressListener, Cancellable cancellable){
        super(params);
        message = request;
        this.progressListener = progressListener;
        this.cancellable = cancellable;
    }

    @Override
    public String getContentType(){
        // Below 140 the raw body itself is the request entity, hence message/rfc822; otherwise the
        // inherited content type is kept.
        if(getProtocolVersion() >= 140){
            return super.getContentType();
        }else{
            return "message/rfc822";
        }
    }

    @Override
    @SneakyThrows
    public void writeTo(HttpConnection connection) throws UnsupportedEncodingException{
        // The task checks for cancellation, but only when a cancellable was given.
        MessageBody body = MessageBody.loadWithLock(message, new MimeTask() {
            @Override
            public void run() throws BaseMailException {
                if(cancellable != null) {
                    cancellable.checkCancelled();
                }
            }
        });
        if(getProtocolVersion() >= 140){
            writeMime(connection, body);
        }else{
            // The long body size is narrowed to int, keeping its low 32 bits, and it must equal
            // the bytes body.writeTo later emits, since the length is fixed before writing.
            int size = Long.valueOf(body.getSize()).intValue();
            connection.setFixedLengthStreamingMode(size);
            CountingOutputStream os = new CountingOutputStream(connection.getOutputStream(), size, progressListener);
            FilterOutputStream out;
            if(progressListener instanceof StepProgressListener){
                // The threshold sits 10 bytes short of the total; for a 5000-byte body it is 4990.
                int threshold = size - 10;
                out = new ThresholdOutputStream(os, new ThresholdOutputStream.Callback() {
                    @Override
                    public void onThreshold() throws SendIOException {
                        ((StepProgressListener) progressListener).execute();
                    }
                }, threshold);
            }else{
                out = os;
            }
            body.writeTo(out);
            // The connection's own stream is closed, not the wrappers, after the whole body is
            // written.
            connection.getOutputStream().close();
        }
    }

    public boolean isMimeEncoded(){
        return true;
    }

    /**
     * Writes the WBXML request in two passes over writeContent, one into memory to learn the
     * envelope size and one to the connection, so the fixed length can be set before any byte goes
     * out.
     */
    private void writeMime(final HttpConnection connection, final MessageBody body) throws UnsupportedEncodingException{
        // measure the WBXML envelope without the MIME payload to compute the total length
        WbxmlWriter writer = new WbxmlWriter();
        writeContent(writer, body, false);
        // For example, a 70-byte envelope and a 1000-byte body give a fixed length of 1070 and a
        // threshold of 1060.
        int size = writer.toByteArray().length + Long.valueOf(body.getSize()).intValue();
        connection.setFixedLengthStreamingMode(size);
        CountingOutputStream out = new CountingOutputStream(connection.getOutputStream(), size, progressListener);
        FilterOutputStream bout;
        if(progressListener instanceof StepProgressListener){
            int threshold = size - 10;
            bout = new ThresholdOutputStream(out, new ThresholdOutputStream.Callback() {
                @Override
                public void onThreshold() throws SendIOException {
                    ((StepProgressListener) progressListener).execute();
                }
            }, threshold);
        }else{
            bout = out;
        }
        // The second pass writes the same envelope to the real stream, now with the body bytes, so
        // its output is the measured envelope plus the body size.
        writer = new WbxmlWriter(bout);
        writeContent(writer, body, true);
    }



    /**
     * No prebuilt byte array is returned, because the request body is written by writeTo instead.
     */
    @Override
    public byte[] encodeRequest() {
        return null;
    }

    /**
     * Called twice by writeMime: with writeBody false it must produce exactly the bytes of the
     * true call minus the body payload, or the fixed length will not match.
     */
    protected abstract void writeContent(WbxmlWriter writer, MessageBody body, boolean writeBody) throws UnsupportedEncodingException;
}

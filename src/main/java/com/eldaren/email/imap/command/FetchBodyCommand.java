/*
 * Fetches one body part and decodes it to text using the part's transfer encoding, charset and
 * content type. A BodyHandler is driven by the shared fetch loop. Each untagged FETCH that carries
 * part data is decoded and handed back through setResult, which stores it in the body field. The
 * command also records whether any part data arrived, for callers to check after fetchBody.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.convert.stream.LimitedInputStream;
import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.response.ImapParseException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.encoding.AttachmentDecoder;

import org.apache.commons.io.IOUtils;
import lombok.SneakyThrows;

import java.io.InputStream;

public class FetchBodyCommand extends AbstractFetchCommand<String> {
    /**
     * Holds the text from the most recent FETCH that carried part data; fetchBody does not clear
     * it before fetching.
     */
    private String body = null;
    /**
     * Starts true; fetchBody sets it to false when no part data arrived, and nothing here sets it
     * back.
     */
    private boolean found = true;

    public FetchBodyCommand(ImapConnection connection) {
        super(connection);
    }

    @Override
    public void setResult(String result) {
        this.body = result;
    }

    /**
     * Returns the text from the last FETCH line that carried part data. It returns null if no line
     * did, or if the part is not text. A missing body is logged and recorded for isBodyFound rather
     * than thrown.
     */
    public String fetchBody(String tag, String encoding, String charset, String contentType, ProgressListener part) throws BadResponseException, NoResponseException, ImapParseException {
        BodyHandler resultHandler = new BodyHandler(encoding, charset, contentType, part);
        // The loop never clears the handler's bodyReceived flag, so after the fetch it reports
        // whether any response carried part data.
        fetch(tag, resultHandler);
        if (!resultHandler.bodyReceived) {
            found = false;
            Logger2.error(Logger2.LogCategory.IMAP, "Didn't got body data in server responses, response status is : " + rawText());
        }

        return body;
    }

    public boolean isBodyFound() {
        return found;
    }

    /**
     * Decodes part data as it arrives and exposes it through the ResultCommand contract.
     * isBlocking reports whether the response just read carried data, and getResult returns its
     * text.
     */
    private static class BodyHandler extends ResultCommand {
        private String text;
        private boolean bodyReceived = false;
        private boolean done = false;
        private String encoding;
        private ProgressListener part;
        private String charset;
        private String contentType;

        @Override
        public Object getResult() {
            return getText();
        }

        BodyHandler(String encoding, String charset, String contentType, ProgressListener part) {
            this.encoding = encoding;
            this.part = part;
            this.charset = charset;
            this.contentType = contentType;
        }

        @Override
        public void onPartData(String s, int i, long size, InputStream input) {
            // A non-negative size wraps the input in a LimitedInputStream from 0 to size, also
            // given the progress listener; a negative size leaves the input as is.
            if (size >= 0) {
                input = new LimitedInputStream(input, 0, size, part);
            }
            bodyReceived = true;
            // done is set only after decoding. If decoding throws, the read is not reported as
            // finished, although bodyReceived is already true.
            text = decodeText(input);
            done = true;
        }

        // Only text parts are decoded; anything else yields null
        @SneakyThrows
        private String decodeText(InputStream input) {
            // SneakyThrows lets checked exceptions from decoding or reading leave this method
            // without being declared.
            InputStream deocded = AttachmentDecoder.decodeStream(input, encoding);
            String text = null;
            try {
                // With a null content type, the stream is still decoded and closed, but no text is
                // read.
                if (contentType != null && AttachmentDecoder.matchesType(contentType, "text/*")) {
                    text = AttachmentDecoder.readText(deocded, charset);
                }
            } finally {
                // closeQuietly closes the decoded stream whether or not reading succeeded, and
                // swallows any failure on close.
                IOUtils.closeQuietly(deocded);
            }
            return text;
        }

        public String getText() {
            return text;
        }

        @Override
        public void reset() {
            // Clears only per-response state. bodyReceived survives, so fetchBody can tell whether
            // any response carried data.
            done = false;
            text = null;
        }

        @Override
        public boolean isBlocking() {
            return done;
        }
    }
}

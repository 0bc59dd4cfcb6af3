/*
 * Streams one body section from a FETCH response into a MessageSink and fails if no section
 * arrives. A listener installed before reading receives the part data while responses are parsed.
 * The loop then waits for the tagged completion, throwing on BAD or NO. Afterwards the listener's
 * flag shows whether any part data was seen.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.convert.stream.LimitedInputStream;
import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseListenerAdapter;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.MessageSink;

import java.io.InputStream;

public class FetchAttachmentCommand extends ImapCommand {
    public FetchAttachmentCommand(ImapConnection connection) {
        super(connection);
    }

    /**
     * The command string is used only for logging when no body section was found. The handler is
     * installed once, before the first read, so part data in any response before completion
     * reaches the sink.
     */
    public void fetchAttachment(String tag, MessageSink output, String command) throws ImapException {
        AttachmentWriter writer = new AttachmentWriter(output);
        setFetchHandler(writer);
        while (true) {
            ImapResponse response = readResponse();
            if (!response.hasTag() || !tag.equals(response.getTag())) {
                continue;
            }

            // A tagged response that is not a condition, or a tagged OK, ends the loop the same
            // way; only BAD and NO throw.
            if (response.getType() == ResponseType.CONDITION) {
                ResponseStatus status = ((ConditionResponse)response).getStatus();
                switch (status) {
                    case BAD:
                        String responseId = rawText();
                        Logger2.error(Logger2.LogCategory.IMAP, "Fetch Attachment failed : " + responseId);
                        throw new BadResponseException(responseId);
                    case NO:
                        responseId = rawText();
                        Logger2.error(Logger2.LogCategory.IMAP, "Fetch Attachment failed : " + responseId);
                        throw new NoResponseException(responseId);
                }
            }
            break;
        }
        // Reaching the completion without part data is an error even when the status was OK, since
        // the sink has received nothing.
        if (!writer.handled) {
            Logger2.error(Logger2.LogCategory.IMAP, "Didn't find Body section in responses. ");
            Logger2.error(Logger2.LogCategory.IMAP, "Fetch command is : " + command);
            Logger2.error(Logger2.LogCategory.IMAP, rawText());
            throw new ImapException("Didn't find Body section in responses. ");
        }
    }

    /**
     * Listener that forwards part data to the sink and records that it did so.
     */
    private static class AttachmentWriter extends ResponseListenerAdapter {
        private boolean handled = false;
        private MessageSink output;

        AttachmentWriter(MessageSink output) {
            this.output = output;
        }

        @Override
        public void onPartData(String part, int index, long size, InputStream body) {
            // A non-negative size wraps the stream in a LimitedInputStream from 0 to size, also
            // given the sink. A negative size leaves the raw stream as is, and the sink receives
            // the size unchanged.
            if (size >= 0) {
                body = new LimitedInputStream(body, 0, size, output);
            }
            // The flag is set before the sink is called, so it stays true even if the sink throws.
            handled = true;
            output.accept(body, null, size);
        }
    }
}

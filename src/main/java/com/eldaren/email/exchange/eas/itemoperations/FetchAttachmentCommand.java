/*
 * Builds a WBXML ItemOperations request that fetches one attachment by name, optionally limited to
 * a byte range. FetchAttachmentParams carries the name and range into the constructor.
 * writeRequest emits the element tree either into a Serializer for the real request body or into a
 * SerializerLog when getScheme records the request. FetchAttachmentParser calls getScheme when a
 * top-level status other than 1 arrives.
 */
package com.eldaren.email.exchange.eas.itemoperations;

import com.eldaren.email.exchange.eas.AbsSerializer;
import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.Serializer;
import com.eldaren.email.exchange.eas.SerializerLog;
import com.eldaren.email.log.LogUtils;

import java.io.IOException;

public class FetchAttachmentCommand extends EasCommand {
    private final String attachmentName;
    private final long rangeStart;
    private final long rangeEnd;

    public FetchAttachmentCommand(EasCommand.ValidateParams params, FetchAttachmentParams fetchAttachmentParams) {
        super(params);
        attachmentName = fetchAttachmentParams.attachmentName;
        rangeStart = fetchAttachmentParams.getRangeStart();
        rangeEnd = fetchAttachmentParams.getRangeEnd();
    }

    @Override
    protected String getCommandName() {
        return "ItemOperations";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    protected byte[] getRequestBody() throws IOException {
        Serializer serializer = new Serializer();

        writeRequest(serializer);
        return serializer.toByteArray();
    }

    protected void writeRequest(AbsSerializer serializer) throws IOException {
        // Opens two nested elements; each end() below closes one of them, so the optional range
        // block must close its own element to keep the nesting balanced.
        serializer.start(1285).start(1286);
        serializer.data(1287, "Mailbox");
        serializer.data(1105, attachmentName);
        // A range is sent only for a non-negative start not beyond the end: start 0 and end 1023
        // write "0-1023", while start -1 requests the whole attachment.
        if (rangeStart > -1 && rangeEnd >= rangeStart) {
            serializer.start(1288);
            serializer.data(1289, rangeStart + "-" + rangeEnd);
            serializer.end();
        }
        serializer.end().end().done();
    }

    /**
     * Replays the request into a SerializerLog; any Throwable thrown while writing is caught and
     * only logged, so it does not reach the caller.
     */
    void getScheme() {
        try {
            writeRequest(new SerializerLog());
        } catch (Throwable throwable) {
            LogUtils.e(LogUtils.LogCategory.LOG, "log fetchAttachmentCommand fail: " + throwable.toString());
        }
    }

    /**
     * Params for fetching a single attachment.
     */
    public static class FetchAttachmentParams {
        final String attachmentName;
        private final long rangeStart;
        private final long rangeEnd;
        /**
         * Set from the same argument as rangeStart and returned separately by getOriginalStart.
         */
        private final long originalStart;

        public FetchAttachmentParams(String attachmentName, long rangeStart, long rangeEnd) {
            this.attachmentName = attachmentName;
            this.rangeStart = rangeStart;
            // Negative ends are clamped to 0, so start 0 with end -1 becomes the single range
            // "0-0".
            this.rangeEnd = Math.max(0, rangeEnd);
            this.originalStart = rangeStart;
        }

        public long getRangeStart() {
            return rangeStart;
        }

        public long getRangeEnd() {
            return rangeEnd;
        }

        public long getOriginalStart() {
            return originalStart;
        }

        public String getAttachmentName() {
            return attachmentName;
        }
    }
}

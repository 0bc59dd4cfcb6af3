/*
 * Parses an ItemOperations Fetch response and streams the attachment bytes to a MessageSink.
 * parse() walks ItemOperations, then Response and Fetch, down to Properties. Status values at the
 * top and Fetch levels go through checkStatus(), and the Data element is Base64-decoded in
 * writeData() and handed to the sink. The length field starts as the caller's total, may be
 * replaced by a Total element or set to rangeStart for empty data, and is what parse() returns.
 * The response is closed on every exit.
 */
package com.eldaren.email.eas.itemoperations;

import com.eldaren.email.codec.Base64InputStream;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.EasException2;
import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.AvailabilityStatus;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.status.NotFoundStatus;
import com.eldaren.email.eas.status.ProvisionStatus;
import com.eldaren.email.send.MessageSink;
import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.convert.stream.LimitedInputStream;

import java.io.IOException;
import java.io.InputStream;

public class FetchAttachmentParser extends WbxmlReaderWrapper {
    private final MessageSink sink;
    private final long rangeStart;
    /**
     * Mutable state read by each writeData() call, so only a Total read before Data changes the
     * length the sink is given.
     */
    private long length;

    public FetchAttachmentParser(HttpConnection connection, MessageSink sink, long rangeStart, long totalLength) {
        super(connection);
        this.sink = sink;
        this.rangeStart = rangeStart;
        this.length = totalLength;
    }

    /**
     * Returns length as it stands after the whole response is read, so a Total arriving after Data
     * still changes this result.
     */
    public long parse() throws EasStatusException, IOException {
        try {
            parseResponse();
            return length;
        } catch (EasException2.EasParseException e) {
            logParseFailure();
            throw e;
        } finally {
            closeResponse();
        }
    }

    private void parseResponse() throws EasStatusException, IOException {
        expectTag(EasTag.ItemOperations_ItemOperations);
        while(WbxmlDecoder.END != nextEvent()) {
            EasTag tag = readTag();
            if(null == tag) {
                throw new EasException2.EasParseException("the eas tag is null when parse ItemOperations");
            }

            switch (tag) {
                case ItemOperations_Status:
                    checkStatus(readInt());
                    break;
                case ItemOperations_Response:
                    parseResponseItems();
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private void parseResponseItems() throws EasStatusException, IOException {
        while (nextEvent() != WbxmlDecoder.END) {
            EasTag tag = readTag();
            if (null == tag) {
                throw new EasException2.EasParseException("the eas tag is null when parse ItemOperations Response");
            }

            switch (tag) {
                case ItemOperations_Fetch:
                    parseFetch();
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private void parseFetch() throws EasStatusException, IOException {
        while (nextEvent() != WbxmlDecoder.END) {
            EasTag tag = readTag();
            if (null == tag) {
                throw new EasException2.EasParseException("the eas tag is null when parse ItemOperations Fetch");
            }

            switch (tag) {
                case ItemOperations_Status:
                    checkStatus(readInt());
                    break;
                case ItemOperations_Properties:
                    parseProperties();
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private void checkStatus(int statusCode) throws EasStatusException, IOException {
        if (CommonStatus.isErrorCode(statusCode)) {
            throw CommonStatus.fromCode(statusCode);
        }

        // Codes already raised as common errors never get here; only SUCCESS, EMPTY and
        // INVALID_RANGE avoid a status exception.
        ItemOperationsStatus status = ItemOperationsStatus.fromCode(statusCode);
        switch (status) {
            case SUCCESS:
                break;

            case EMPTY:
            case INVALID_RANGE:
                // An empty or out-of-range result still reaches the sink: length becomes
                // rangeStart and an empty stream is written, so the sink is given rangeStart as
                // the length.
                length = rangeStart;
                writeData(new WbxmlDecoder.EmptyStream());
                break;

            case TOO_LARGE:
                throw new NotFoundStatus(statusCode);

            case ACCESS_DENIED:
            case RESOURCE_DENIED:
                throw new ProvisionStatus(statusCode, "Access denied when fetch attachment.");

            case INVALID_ID:
            case NOT_FOUND:
                throw new AvailabilityStatus(statusCode, "Not found the attachment on the server.");

            default:
                throw new EasStatusException(statusCode);
        }
    }

    private void parseProperties() throws IOException {
        while (nextEvent() != WbxmlDecoder.END) {
            EasTag tag = readTag();
            if (null == tag) {
                throw new EasException2.EasParseException("the eas tag is null when parse ItemOperations Properties");
            }

            switch (tag) {
                case ItemOperations_Total:
                    // Replaces the caller's total with the server's value.
                    length = readInt();
                    break;

                case ItemOperations_Data:
                    InputStream inputStream = readStream();
                    // An empty Data element is handled like the EMPTY status: the length given to
                    // the sink becomes rangeStart.
                    if (inputStream instanceof WbxmlDecoder.EmptyStream) {
                        length = rangeStart;
                    }
                    writeData(inputStream);
                    // Runs after the data has been consumed and before the next element is read.
                    switchPage(2);
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    /**
     * Decodes Base64 from the element stream and gives the result to the sink. When length is zero
     * or more, the decoded stream is first wrapped in a LimitedInputStream with rangeStart, length
     * and the sink; a negative length passes the raw decoded stream. With a null sink, nothing is
     * consumed before the drain.
     */
    private void writeData(InputStream inputStream) throws IOException {
        Base64InputStream stream = new Base64InputStream(inputStream, 0);

        InputStream reader = stream;
        if (length >= 0) {
            reader = new LimitedInputStream(stream, rangeStart, length, sink);
        }
        if (sink != null) {
            sink.accept(reader, null, length);
        }
        // Drain whatever the sink left unread
        if (stream.read() != -1) {
            byte[] buf = SharedBufferPool.getBuffer(8 * 2 * 1024);
            try {
                while (stream.read(buf, 0, 8 * 2 * 1024) >= 1)
                    ;
            } finally {
                SharedBufferPool.returnBuffer(buf);
            }
        }
    }
}

/*
 * Reads a WBXML ItemOperations response and streams the Base64 attachment content to a
 * LiteralCallback. parse descends from the outer element through the response items, each fetch
 * and its properties, skipping unrecognised elements. An integer read before the data sets the
 * length used for progress reporting; otherwise expectedLength is used. A top-level status other
 * than 1 makes the command log its request before checkCommandStatus runs, and the input is closed
 * on every path out of parse.
 */
package com.eldaren.email.exchange.eas.itemoperations;

import com.eldaren.email.exchange.eas.Base64InputStream;
import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;
import com.eldaren.email.exchange.eas.getattachment.ContentTypeCallBack;
import com.eldaren.email.protocol.LiteralCallback;
import com.eldaren.email.utils.common.ByteBufferPool;
import com.eldaren.email.utils.io.ProgressInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FetchAttachmentParser extends EasParser {
    private final LiteralCallback callback;
    private final long totalSize;
    private final long expectedLength;
    private final ContentTypeCallBack contentTypeCallback;
    private final FetchAttachmentCommand command;
    /**
     * Chunk size for draining decoded attachment bytes that the callback left unread.
     */
    private final int bufferSize = 16 * 1024;

    public FetchAttachmentParser(InputStream input,
                                 LiteralCallback callback,
                                 ContentTypeCallBack contentTypeCallback,
                                 long totalSize,
                                 long expectedLength,
                                 FetchAttachmentCommand command) {
        super(input);
        this.callback = callback;
        this.totalSize = totalSize;
        this.expectedLength = expectedLength;
        this.contentTypeCallback = contentTypeCallback;
        this.command = command;
    }

    /**
     * closeInput sits in finally, so the stream is released after success, CommandStatusException
     * or IOException alike.
     */
    public void parse() throws CommandStatusException, IOException {
        try {
            parseResponse();
        } finally {
            closeInput();
        }
    }

    private void parseResponse() throws CommandStatusException, IOException {
        // The response must open with the same outer element code that FetchAttachmentCommand
        // writes first; anything else fails with a message-less IOException.
        if (seekTag(0) != 1285) {
            throw new IOException();
        }

        // Every loop in this parser runs until seekTag yields 3, and tagCode holds the tag that
        // was just found.
        while (seekTag(0) != 3) {
            if (tagCode == 1293) {
                int code = readInt();
                // Status 1 is passed over; for any other code the command's request is logged
                // first, then checkCommandStatus handles the code.
                if (code != 1) {
                    readMultiByteInt();
                    checkCommandStatus(code);
                }
            } else if (tagCode == 1294) {
                parseResponseItems();
            } else {
                skipElement();
            }
        }
    }

    /**
     * Reads nothing from the input; it only asks the command, when one was given, to log its
     * request through getScheme.
     */
    private void readMultiByteInt() {
        if (command != null) {
            command.getScheme();
        }
    }

    private void parseResponseItems() throws CommandStatusException, IOException {
        while (seekTag(1294) != 3) {
            if (tagCode == 1286) {
                parseFetch();
            } else {
                skipElement();
            }
        }
    }

    private void parseFetch() throws CommandStatusException, IOException {
        while (seekTag(1286) != 3) {
            if (tagCode == 1291) {
                parseProperties();
            } else if (tagCode == 1293) {
                int code = readInt();
                // Status 10 is delivered to the callback as an empty stream of length 0, so the
                // consumer still gets one onLiteral call; any other code except 1 throws
                // CommandStatusException.
                if (10 == code) {
                    readAttachmentData(0, new ByteArrayInputStream(new byte[0]));
                } else if (code != 1) {
                    throw new CommandStatusException(code);
                }
            } else {
                skipElement();
            }

        }
    }

    private void parseProperties() throws IOException {
        // -1 means no integer came before the data, which makes readAttachmentData fall back to
        // expectedLength.
        int attachmentSize = -1;
        while (seekTag(1291) != 3) {
            if (tagCode == 1292) {
                // The data is read directly from the shared parser input, and the returned length
                // is kept so that a later data element in the same block reuses it.
                attachmentSize = readAttachmentData(attachmentSize, getInput());
            } else if (tagCode == 1290) {
                attachmentSize = readInt();
            } else {
                skipElement();
            }

        }
    }

    /**
     * Decodes Base64 from input, hands the callback a progress-reporting stream when the length is
     * known, then drains the remaining decoded bytes so the next seekTag starts after the data.
     */
    private int readAttachmentData(int attachmentSize, InputStream input) throws IOException {
        Base64InputStream data = new Base64InputStream(input);
        if (attachmentSize < 0) {
            // For example, expectedLength 5000 gives 5000, while a negative expectedLength keeps
            // the size negative and the plain decoded stream is passed without progress.
            attachmentSize = (int) expectedLength;
        }
        InputStream source = attachmentSize >= 0 ? new ProgressInputStream(data, totalSize, attachmentSize, callback) : data;
        // Without a callback nothing reads the data here, so the whole attachment is decoded and
        // discarded by the drain below.
        if (callback != null) {
            callback.onLiteral(source, null);
        }
        // drain whatever was left unread
        if (!data.isFinished()) {
            int bufferSize = this.bufferSize;
            // The buffer is borrowed from ByteBufferPool and returned in finally, even if a read
            // throws.
            byte[] bytes = ByteBufferPool.acquire(bufferSize);
            int read;
            try {
                do {
                    read = data.read(bytes, 0, bufferSize);
                } while (read >= 1);
            } finally {
                ByteBufferPool.release(bytes);
            }
        }
        // Returns the length actually used, which parseProperties carries over to any later data
        // element.
        return attachmentSize;
    }
}

package com.eldaren.email.utils.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * An parsing InputStream wrapper that supports characters
 * that can be peeked or read.
 */
public class PeekableInputStream extends InputStream {
    private final InputStream source;
    private boolean hasPeeked;
    private int peekedByte;

    public PeekableInputStream(InputStream source) {
        super();
        this.source = source;
    }

    /**
     * Reads the next byte from the source.
     * @return the next byte to parse
     * @throws java.io.IOException
     */
    @Override
    public int read() throws IOException {
        int b;
        // A byte held by peek() is returned before the source is read again.
        if (!hasPeeked) {
            b = source.read();
        } else {
            hasPeeked = false;
            b = peekedByte;
        }
        return b;
    }

    /**
     * Retrieves the next byte that would be parsed by the source.
     * @return peeked byte to parse
     * @throws java.io.IOException
     */
    public int peek() throws IOException {
        // Repeated peeks return the same byte until it is read. An end-of-stream -1 is held the
        // same way.
        if (!hasPeeked) {
            peekedByte = read();
            hasPeeked = true;
        }
        return peekedByte;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (!hasPeeked) {
            return source.read(buffer, offset, length);
        }
        else if (peekedByte == -1) {
            hasPeeked = false;
            return -1;
        }
        else {
            // The held byte fills the first slot, and the source reads at most length-1 more.
            buffer[offset] = (byte) peekedByte;
            hasPeeked = false;
            int r = source.read(buffer, offset + 1, length - 1);
            // With length 10 and the source returning 4, the result is 5. If the source is at its
            // end, the held byte alone counts as 1.
            return (r == -1) ? 1 : r + 1;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public String toString() {
        return String.format("PeekableInputStream(in=%s, peeked=%b, peekedByte=%d)",
                source.toString(), hasPeeked, peekedByte);
    }
}

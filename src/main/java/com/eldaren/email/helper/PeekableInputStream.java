/*
 * Lets a caller look at the next byte before reading it. peek pulls one byte through read() and
 * holds it in peekedByte with the peeked flag set. The next single or bulk read hands that held
 * byte out first and clears the flag. An end-of-stream result (-1) can be held the same way.
 */
package com.eldaren.email.helper;

import java.io.IOException;
import java.io.InputStream;

public class PeekableInputStream extends InputStream{
    private final InputStream source;
    /**
     * True while peekedByte holds a byte, or -1, that no read has returned yet.
     */
    private boolean peeked;
    private int peekedByte;

    public PeekableInputStream(InputStream source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        int c;
        if(!peeked) {
            c = source.read();
        } else {
            peeked = false;
            c = peekedByte;
        }
        return c;
    }

    /** @return -1 if stream has been exhausted, otherwise return the character which is to be read. */
    public int peek() throws IOException {
        if(!peeked) {
            // read() goes to source here because peeked is false, so repeated peeks return the
            // same held value without consuming more.
            peekedByte = read();
            peeked = true;
        }
        return peekedByte;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n;
        if(!peeked) {
            n = source.read(buffer, offset, length);
        } else if(peekedByte == -1) {
            // A peeked end of stream is reported once; the next read asks source again.
            peeked = false;
            n = -1;
        } else {
            buffer[offset] = (byte) peekedByte;
            peeked = false;
            // The held byte fills the first slot. For example, after peeking 65, read(buf,0,4)
            // stores 65 and asks source for up to 3 more; if source gives 2, it returns 3, and if
            // source is at end, it returns 1.
            n = source.read(buffer, offset + 1, length - 1);
            if(n == -1) {
                n = 1;
            } else {
                n = n + 1;
            }
        }
        return n;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    @Override
    public String toString() {
        return String.format("PeekableInputStream(in=%s, peeked=%b, peekedByte=%d)",
                    source.toString(), peeked,
                    peekedByte);
    }
}

package com.eldaren.email.utils.email;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream filter that ensures that end-of-line sequences conform to RFC 2045/822 (CRLF).
 * All occurrences of CR not followed by LF, LF not preceded by CR, or LFCR are replaced by CRLF.
 */
public class EOLConvertingInputStream extends InputStream {
    private InputStream source = null;
    /**
     * Holds the last byte handed out, or -1 once end of stream has been returned. The initial 0
     * means "no preceding CR".
     */
    private int lastByte = 0;
    private byte[] buffer;
    // NOTE:  bufferPos is positioned one BEFORE the next position to be read.
    private int bufferPos, bufferLength;

    /**
     * Construct a converting filter for the supplied inputstream
     * @param source The input stream to be converted
     */
    public EOLConvertingInputStream(InputStream source) {
        this.source = source;
        // 4K buffer to read data in blocks and then return it to read() in smaller pieces
        // Slight risk here of bufferPos and bufferLength having the same value for different
        // meanings (valid position/no valid position).  So make sure not to use bufferLength
        // until the first read
        buffer = new byte[4096];
        bufferPos = -1;
        bufferLength = 0;
    }

    @Override
    /**
     *  close:  propagate the close to the source stream
     */
    public void close() throws IOException {
        source.close();
    }

    @Override
    /**
     *  read() transparently returns the inserted 0x0d,0x0a characters.  Otherwise it simply
     *  returns the next byte;
     */
    public int read() throws IOException {
        // If lastbyte was a -1, just return it again
        if (lastByte == -1) return -1;
        // This only peeks; bufferPos advances only when the source byte itself is returned. An
        // inserted CR or LF leaves the source byte to be read on the next call. Example: "a\nb"
        // gives 'a', an inserted CR, the LF, then 'b'.
        byte nextByte = nextSourceByte();
        byte returnbyte;
        if (bufferLength == -1) {
            // At end of source stream.  If the last byte was CR, return LF
            // Otherwise flag EOF (-1)
            if (lastByte == 0x0d) {
                returnbyte = 0x0a;
                lastByte = 0x0a;
            } else {
                lastByte = -1;
                returnbyte = -1;
            }
        } else {
            // Source stream has not ended
            // Handle CR or LF as last bytes
            if (lastByte == 0x0d) {
                // A CR followed by something other than LF yields an inserted LF, and the peeked
                // byte is returned next. "\rX" gives CR, LF, X.
                if (nextByte == 0x0a) {
                    returnbyte = nextByte;
                    lastByte = nextByte;
                    bufferPos++;
                } else {
                    // Return an inserted LF; we turned this one (nextByte) into CRLF
                    returnbyte = 0x0a;
                    lastByte = 0x0a;
                }
            } else if (nextByte == 0x0a) {
                // Last byte was not CR, we hit an LF, insert CR
                returnbyte = 0x0d;
                lastByte = 0x0d;
            } else {
                // Return byte; update values
                lastByte = nextByte & 0xff;
                bufferPos++;
                returnbyte = nextByte;
            }
        }
        return lastByte == -1 ? -1 : returnbyte & 0xff;
    }


    /**
     *  read(byte[], int, int) is modeled after read(), and is used to build a buffer of any
     *  size, which can be used in any way as well.  To optimize this, we don't simply call
     *  read() len times; instead, we keep track of everything locally
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        byte nextByte;
        int i = 0;

        // Same conversion rules as read(). Returns len when the buffer is filled, the count so far
        // when the source ends part way, and -1 only when nothing could be read. A len of 0
        // returns 0.
        for (i = 0; i < len; i++) {
            nextByte = nextSourceByte();
            if (bufferLength == -1) {
                if (lastByte == 0x0d) {
                    b[off + i] = 0x0a;
                    lastByte = 0x0a;
                    continue;
                } else {
                    lastByte = -1;
                    if (i == 0) return -1;
                    else return i;
                }
            } else {
                // Source stream has not ended
                // Handle CR or LF as last bytes
                if (lastByte == 0x0d) {
                    if (nextByte == 0x0a) {
                        b[off + i] = nextByte;
                        lastByte = nextByte;
                        bufferPos++;
                        continue;
                    } else {
                        // Return an inserted LF; we turned CR followed by something not LF into
                        // CRLF
                        b[off + i] = 0x0a;
                        lastByte = 0x0a;
                        continue;
                    }
                } else if (nextByte == 0x0a) {
                    // Last byte was not CR, we hit an LF, insert CR
                    b[off + i] = 0x0d;
                    lastByte = 0x0d;
                    continue;
                } else {
                    // Return byte; update values
                    b[off + i] = nextByte;
                    lastByte = nextByte & 0xff;
                    bufferPos++;
                    continue;
                }
            }
        }
        return len;
    }


    /**  fillBuffer() is a routine to read into the local buffer; when it returns, bufferPos and
     *  bufferLength will be set to appropriate values.  Consumer methods then use these values
     *  to simply move through buffer data without calling fillBuffer() until the end of data is
     *  reached.  Note that it is possible that all input data can be buffered quickly, and then
     *  returned as necessary.
     */
    private int fillBuffer() throws IOException {
        // bufferPos is reset to -1 so the next byte is buffer[0]. A result of -1 stops all further
        // reads from the source.
        bufferLength = source.read(buffer, 0, 4096);
        bufferPos = -1;
        return bufferLength;
    }


    /**  nextSourceByte is a routine that returns the next byte from the source stream; if the
     *  local buffer is empty, a new read will be done, and the value returned will be -1 if no
     *  more data is available.  Initially, bufferPos will be -1 and bufferLength 0, so the
     *  first call fills the local buffer.
     */
    private byte nextSourceByte() throws IOException {
        byte nextByte = -1;
        // Once the source has returned -1, it is never read again, and every call returns -1.
        if (bufferLength != -1) {
            // If we've already hit the -1, don't try to fill again
            // OTHERWISE, if we're at the end of the buffer, fill
            // Use this as the default plan ...
            if (bufferPos + 1 < bufferLength) {
                nextByte = buffer[bufferPos + 1];
            } else {
                // Refill if possible
                fillBuffer();
                // If we didn't hit the -1, set the next byte
                if (bufferLength != -1)
                    nextByte = buffer[0];
            }
        }
        return nextByte;
    }
}

/*
 * Rewrites bytes from the source so that each bare CR and each bare LF becomes CRLF, leaving
 * existing CRLF pairs alone. fillBuffer reads up to 4096 source bytes into a pooled scratch array
 * and writes the converted bytes into a pooled 8192-byte buffer. The read methods hand out bytes
 * from readPos up to bufferLimit and refill once the buffer is drained. A CR that ends one chunk
 * is carried in pendingCr so it can be checked against the first byte of the next chunk.
 */
package com.eldaren.email.contact;

import com.eldaren.email.helper.SharedBufferPool;

import java.io.IOException;
import java.io.InputStream;

/**
 * Normalizes the line endings of the wrapped stream to CRLF.
 */
public class LineEndingInputStream extends InputStream {
    private InputStream source = null;
    private byte[] buffer;
    private int readPos;
    private int bufferLimit;
    /**
     * 1 when the previous chunk ended in a CR that was already copied out but whose following byte
     * is not yet known.
     */
    private int pendingCr = 0;
    private boolean endOfStream = false;

    public LineEndingInputStream(InputStream source) {
        this.source = source;
        // 8192 covers the worst case, since each source byte can grow to two and one fill reads at
        // most 4096 bytes.
        buffer = SharedBufferPool.getBuffer(8192);
    }

    public void close() {
        SharedBufferPool.returnBuffer(buffer);
    }

    private int fillBuffer() throws IOException {
        // Slot 0 is held back for the LF that may complete a pending CR. The branches below reset
        // output to 0 when that LF is not needed.
        int output = 1;
        int copyStart = 0;
        byte[] temp = SharedBufferPool.getBuffer(4096);

        try {
            // One byte less is read while a CR is pending, so that LF plus up to 2 × 4095
            // converted bytes still fit in 8192.
            int count = this.source.read(temp, 0, 4096 - this.pendingCr);
            if(count == -1) {
                if(this.pendingCr == 0) {
                    this.endOfStream = true;
                    this.readPos = 0;
                    this.bufferLimit = 0;
                    return -1;
                }

                // complete the CR left at the end of the previous chunk
                this.buffer[0] = 10;
                this.readPos = 0;
                this.bufferLimit = 1;
                this.pendingCr = 0;
                return this.bufferLimit;
            }

            int inputOffset;
            if(this.pendingCr == 1) {
                // This LF is still copied with the chunk because copyStart stays 0, and it
                // completes the pending CR.
                if(temp[0] == 10) {
                    this.pendingCr = 0;
                    inputOffset = 1;
                    output = 0;
                } else {
                    this.buffer[0] = 10;
                    this.pendingCr = 0;
                    inputOffset = 0;
                }
            } else {
                inputOffset = 0;
                output = 0;
            }

            for(; inputOffset < count; ++inputOffset) {
                byte ch = temp[inputOffset];
                if(ch == 13) {
                    // A CR followed by LF is stepped over as a pair. A CR followed by anything
                    // else is copied and given an LF, and the loop steps back so the next byte is
                    // examined again. For example, "a\rb" becomes "a\r\nb".
                    if(inputOffset < count - 1) {
                        ++inputOffset;
                        if(temp[inputOffset] != 10) {
                            System.arraycopy(temp, copyStart, this.buffer, output, inputOffset - copyStart);
                            output += inputOffset - copyStart;
                            this.buffer[output] = 10;
                            ++output;
                            copyStart = inputOffset;
                            --inputOffset;
                        }
                    } else {
                        // A CR at the chunk's end is copied as is, and the next fill decides
                        // whether an LF must be added.
                        this.pendingCr = 1;
                    }
                } else if(ch == 10) {
                    // Only a bare LF reaches here, since an LF after a CR was stepped over. It
                    // becomes CRLF, so "b\nc" gives "b\r\nc".
                    System.arraycopy(temp, copyStart, this.buffer, output, inputOffset - copyStart);
                    output += inputOffset - copyStart;
                    this.buffer[output] = 13;
                    ++output;
                    this.buffer[output] = 10;
                    ++output;
                    copyStart = inputOffset + 1;
                }
            }

            if(copyStart < count) {
                System.arraycopy(temp, copyStart, this.buffer, output, count - copyStart);
                output += count - copyStart;
            }

            this.bufferLimit = output;
            this.readPos = 0;
            return this.bufferLimit;
        } finally {
            SharedBufferPool.returnBuffer(temp);
        }
    }

    public int read() throws IOException {
        int ret = -1;
        if(!this.endOfStream) {
            if(this.readPos < this.bufferLimit) {
                // & 255 maps the signed byte to 0–255, so byte -1 reads as 255 rather than as end
                // of stream.
                ret = this.buffer[this.readPos++] & 255;
            } else if(this.fillBuffer() != -1) {
                ret = this.buffer[this.readPos++] & 255;
            }
        }

        return ret;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int ret = -1;
        if(this.readPos < this.bufferLimit || this.fillBuffer() != -1) {
            // Returns at most what is left in the current buffer, so a caller may get fewer than
            // len bytes before the end.
            ret = Math.min(len, this.bufferLimit - this.readPos);
            System.arraycopy(this.buffer, this.readPos, b, off, ret);
            this.readPos += ret;
        }

        return ret;
    }
}

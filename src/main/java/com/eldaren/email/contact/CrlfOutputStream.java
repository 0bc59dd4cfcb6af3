/*
 * Converts each bare LF written through it into CRLF and passes all other bytes to the wrapped
 * stream unchanged. The last byte written is kept across calls, so a CR that ends one write and an
 * LF that starts the next stay a single pair.
 */
package com.eldaren.email.contact;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CrlfOutputStream extends FilterOutputStream {
    /**
     * Last byte passed through. It starts at 0, so an LF written first still gets a CR.
     */
    int lastByte;

    public CrlfOutputStream(OutputStream os) {
        super(os);
    }

    public void write(int oneByte) throws IOException {
        if(oneByte == 10 && this.lastByte != 13) {
            super.write(13);
        }

        super.write(oneByte);
        this.lastByte = oneByte;
    }

    public void write(byte[] buffer, int offset, int count) throws IOException {
        int end = offset + count;
        // A negative offset, count, end or remaining length sets the sign bit of the OR. For
        // example, an end past the array makes buffer.length - end negative.
        if((offset | count | buffer.length - end | end) < 0) {
            throw new IndexOutOfBoundsException();
        } else {
            int start = offset;

            while(offset < end) {
                byte b = buffer[offset];
                // Bytes go to out directly so they do not run through write(int) a second time.
                // For example, "a\nb" goes out as "a", then CR, then LF, then "b".
                if(b == 10 && this.lastByte != 13) {
                    count = offset - start;
                    if(count > 0) {
                        this.out.write(buffer, start, count);
                    }

                    this.out.write(13);
                    this.out.write(10);
                    start = offset + 1;
                }

                this.lastByte = b;
                ++offset;
            }

            count = end - start;
            if(count > 0) {
                this.out.write(buffer, start, count);
            }

        }
    }

    public void flush() throws IOException {
        // A CR still waiting at flush time gets its LF, so the flushed output ends with a full
        // CRLF.
        if(this.lastByte == 13) {
            super.write(10);
            this.lastByte = 10;
        }

        super.flush();
    }
}

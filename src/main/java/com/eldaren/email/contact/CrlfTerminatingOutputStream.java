/*
 * Passes bytes through unchanged and remembers the last two. On close it appends CRLF unless the
 * data already ends with one.
 */
package com.eldaren.email.contact;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CrlfTerminatingOutputStream extends FilterOutputStream {
    /**
     * Both start at -1, which is neither CR nor LF, so closing after no writes adds CRLF.
     */
    private byte lastByte = -1;
    private byte secondLastByte = -1;

    public CrlfTerminatingOutputStream(OutputStream outputStream){
        super(outputStream);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // Writes shorter than two bytes go through write(int) so the two-byte history shifts one
        // step at a time. Longer writes take both bytes from the buffer's tail.
        if(count < 2) {
            for(int i = offset; i < offset + count; ++i) {
                write(buffer[i]);
            }
        } else {
            super.write(buffer, offset, count);
            lastByte = buffer[offset + count - 1];
            secondLastByte = buffer[offset + count -2];
        }
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(int oneByte) throws IOException {
        super.write(oneByte);
        secondLastByte = lastByte;
        lastByte = (byte) oneByte;
    }

    @Override
    public void close() throws IOException {
        flush();
        if(secondLastByte != '\r' || lastByte != '\n') {
            write('\r');
            write('\n');
            flush();
        }
    }
}

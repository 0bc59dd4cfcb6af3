package com.eldaren.email.utils.email;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream filter that ensures that end-of-line  (EOL) sequences conform to RFC 822.
 * This is defined as CRLF (0x0d, 0x0a).  All occurrences of LF not preceded by CR are replaced
 * by CRLF, and a trailing CR is completed with LF on flush.
 */
public class EOLConvertingOutputStream extends FilterOutputStream {
    /**
     * Starts at 0, so an LF as the very first byte also gets a CR in front of it.
     */
    int lastByte;

    public EOLConvertingOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (oneByte == 0x0a && lastByte != 0x0d)
            super.write(0x0d);
        super.write(oneByte);
        lastByte = oneByte;
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        int end = offset + count;
        // The OR is negative if any operand is negative. This catches a negative offset or count,
        // a range past the array end, and an offset+count that overflowed int.
        if ((offset | count | (buffer.length - end) | end) < 0) {
            throw new IndexOutOfBoundsException();
        }

        int beginNextCopy = offset;  // remember this variable in an outer scope
        // Runs without a bare LF are written in bulk, and only a bare LF splits the copy. "a\nb"
        // is written as "a", CR LF, "b".
        for (; offset < end; ++offset) {
            if (buffer[offset] == '\n' && lastByte != '\r') {
                // offset is a good place to start writing the next bytes
                int tempCount = offset - beginNextCopy;
                if (tempCount > 0) {
                    out.write(buffer, beginNextCopy, tempCount);
                }
                // These bytes go straight to out, bypassing write(int). lastByte is set from the
                // buffer on the next line, so it becomes '\n'.
                out.write('\r');
                out.write('\n');
                beginNextCopy = offset + 1;
            }
            lastByte = buffer[offset];
        }

        // beginNextCopy points to where we hit the last \n
        int tempCount = end - beginNextCopy;
        if (tempCount > 0) {
            out.write(buffer, beginNextCopy, tempCount);
        }
    }

    @Override
    public void flush() throws IOException {
        // A pending CR is completed with LF only here; write() itself never adds an LF after a CR.
        if (lastByte == '\r') {
            super.write('\n');
            lastByte = '\n';
        }
        super.flush();
    }
}

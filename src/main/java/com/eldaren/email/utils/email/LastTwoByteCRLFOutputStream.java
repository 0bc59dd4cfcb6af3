package com.eldaren.email.utils.email;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An implementation of FilterOutputStream that tracks the last two bytes
 * that passed through the stream
 */
public class LastTwoByteCRLFOutputStream extends FilterOutputStream {
    /**
     * Both start at -1, so a stream with nothing written still gets CRLF on close.
     */
    private byte lastByte = -1;
    private byte secondLastByte = -1;

    public LastTwoByteCRLFOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // A chunk of two or more bytes supplies both tracked bytes itself. Shorter chunks go byte
        // by byte, so the previous last byte moves into second place.
        if (count >= 2) {
            super.write(buffer, offset, count);
            lastByte = buffer[offset + count - 1];
            secondLastByte = buffer[offset + count - 2];
        } else {
            for (int i = offset; i < offset + count; i++) {
                write(buffer[i]);
            }
        }
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        secondLastByte = lastByte;
        lastByte = (byte) oneByte;
    }

    /**
     * Ensures the output ends with CRLF; the underlying stream is left open.
     */
    @Override
    public void close() {
        try {
            flush();
            // CRLF is added unless the output already ends with it. "abc\r" ends as "abc\r\r\n".
            if (secondLastByte != '\r' || lastByte != '\n') {
                write('\r');
                write('\n');
                flush();
            }
        } catch (IOException e) {
            // close() here declares no IOException, so the exception is rethrown unchecked.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception is thrown unchanged. The
        // return type only lets callers write "throw".
        throw (T) thrown;
    }
}

package com.eldaren.email.convert.stream;

import com.eldaren.email.contact.ProgressListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most length bytes of the wrapped stream, whose data starts at offset within the whole
 * item. The listener, when given, hears (offset + read, offset + length) after each read.
 */
public class LimitedInputStream extends InputStream {
    private final InputStream in;
    private final long offset;
    private final long length;
    private final ProgressListener listener;
    private long count;

    public LimitedInputStream(InputStream in, long offset, long length, ProgressListener listener) {
        this.in = in;
        this.offset = offset;
        this.length = length;
        this.listener = listener;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(in.available(), length - count);
    }

    @Override
    public int read() throws IOException {
        if (count >= length) {
            return -1;
        }
        int b = in.read();
        if (b != -1) {
            count++;
            report();
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (count >= length) {
            return -1;
        }
        int n = in.read(b, off, (int) Math.min(len, length - count));
        if (n > 0) {
            count += n;
            report();
        }
        return n;
    }

    private void report() {
        if (listener != null) {
            listener.onProgress(offset + count, offset + length);
        }
    }
}

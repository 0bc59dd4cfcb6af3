package com.eldaren.email.utils.io;

import com.eldaren.email.utils.email.ProgressCallback;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads exactly the first length bytes of the wrapped stream and then reports end of stream,
 * leaving the rest of the wrapped stream unread. The callback, when given, hears (length, read)
 * after each read.
 */
public class FixedLengthInputStream extends InputStream {
    private final InputStream in;
    private final long length;
    private final ProgressCallback callback;
    private long count;

    public FixedLengthInputStream(InputStream in, long length, ProgressCallback callback) {
        this.in = in;
        this.length = length;
        this.callback = callback;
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
    public int read(byte[] b, int offset, int len) throws IOException {
        if (count >= length) {
            return -1;
        }
        int n = in.read(b, offset, (int) Math.min(len, length - count));
        if (n > 0) {
            count += n;
            report();
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(Math.min(n, length - count));
        if (skipped > 0) {
            count += skipped;
            report();
        }
        return skipped;
    }

    public long getLength() {
        return length;
    }

    private void report() {
        if (callback != null) {
            callback.onProgress(length, count);
        }
    }
}

/*
 * Passes every read and skip through to the wrapped stream and adds the bytes moved to a running
 * total, reporting the new total to the callback after each call that moved bytes. Calls that move
 * nothing, or reach end of stream, report nothing.
 */
package com.eldaren.email.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it and tells the callback the running total after each read.
 */
public class CountingInputStream extends FilterInputStream {
    private final CountingCallback callback;
    /**
     * Skipped bytes count too, and the total is never reset.
     */
    private long count;

    public CountingInputStream(InputStream in, CountingCallback callback) {
        super(in);
        this.callback = callback;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            count++;
            // The callback gets the running total, not the bytes of this read, and must not be
            // null.
            callback.onCount(count);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            count += n;
            callback.onCount(count);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        if (skipped > 0) {
            count += skipped;
            callback.onCount(count);
        }
        return skipped;
    }

    public interface CountingCallback {
        void onCount(long bytesCopied);
    }
}

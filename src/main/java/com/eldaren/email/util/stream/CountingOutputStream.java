/*
 * Each write reaches the wrapped stream first and only then is counted and reported, so a write
 * that throws is neither counted nor reported. size is only handed to the listener and never
 * compared with the count.
 */
package com.eldaren.email.util.stream;

import com.eldaren.email.contact.ProgressListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes through and reports (size, written so far) to the listener after each write. A
 * null listener only counts.
 */
public class CountingOutputStream extends FilterOutputStream {
    private final long size;
    private final ProgressListener listener;
    private long count;

    public CountingOutputStream(OutputStream out, long size, ProgressListener listener) {
        super(out);
        this.size = size;
        this.listener = listener;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
        report();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // FilterOutputStream's write(byte[]) calls this form, and this form writes to out
        // directly, so a whole array is counted once.
        count += len;
        report();
    }

    public long getCount() {
        return count;
    }

    private void report() {
        if (listener != null) {
            listener.onProgress(size, count);
        }
    }
}

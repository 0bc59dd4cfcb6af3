/*
 * The count grows after each successful wrapped write, and check fires the callback the first time
 * the count reaches the threshold; afterwards notified stays true for the life of the stream. A
 * threshold of zero or less fires on the first write.
 */
package com.eldaren.email.util.stream;

import com.eldaren.email.send.SendIOException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every byte through to the wrapped stream and tells the listener once, when the count of
 * bytes written reaches the threshold.
 */
public class ThresholdOutputStream extends FilterOutputStream {
    private final Callback listener;
    private final long threshold;
    private long count;
    private boolean notified;

    public ThresholdOutputStream(OutputStream out, Callback listener, long threshold) {
        super(out);
        this.listener = listener;
        this.threshold = threshold;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
        check();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // One large write can cross the threshold: with threshold 100 and count 90, a 50-byte
        // write fires at count 140, after all its bytes are written.
        count += len;
        check();
    }

    private void check() throws SendIOException {
        if (!notified && count >= threshold) {
            // Set before the callback runs, so even if onThreshold throws SendIOException out of
            // write, later writes never call it again.
            notified = true;
            if (listener != null) {
                listener.onThreshold();
            }
        }
    }

    public interface Callback {
        void onThreshold() throws SendIOException;
    }
}

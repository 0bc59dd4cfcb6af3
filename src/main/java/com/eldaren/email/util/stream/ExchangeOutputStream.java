package com.eldaren.email.util.stream;

import com.eldaren.email.send.SendIOException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every byte through to the wrapped stream and tells the listener once, when the count of
 * bytes written reaches the threshold.
 */
public class ExchangeOutputStream extends FilterOutputStream {
    private final Listener listener;
    private final long threshold;
    private long count;
    private boolean notified;

    public ExchangeOutputStream(OutputStream out, Listener listener, long threshold) {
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
        count += len;
        check();
    }

    private void check() throws SendIOException {
        if (!notified && count >= threshold) {
            notified = true;
            if (listener != null) {
                listener.onThreshold();
            }
        }
    }

    public interface Listener {
        void onThreshold() throws SendIOException;
    }
}

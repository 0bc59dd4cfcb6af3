/*
 * Forwards writes to a wrapped stream, keeps a running count of bytes written and reports it to a
 * ProgressCallback after each write. The total passed to the callback never drops below the
 * expected length given at construction and grows once more bytes than that have been written.
 * When the cancelled flag is set, writes are dropped without error and without changing the count.
 */
package com.eldaren.email.utils.common;

import com.eldaren.email.utils.email.ProgressCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProgressOutputStream extends OutputStream {
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);

    private final OutputStream out;
    private final int expectedLength;
    private int bytesWritten;
    private ProgressCallback callback = null;

    public ProgressOutputStream(OutputStream out, int length, ProgressCallback callback) {
        this.out = out;
        expectedLength = length;
        this.callback = callback;
    }

    private void notifyProgress() {
        if (null != callback) {
            callback.onProgress(getLength(), bytesWritten);
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(int oneByte) throws IOException {
        if (!cancelled.get()) {
            out.write(oneByte);
            bytesWritten++;
            notifyProgress();
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(byte[] buffer, int start, int size) throws IOException {
        if (!cancelled.get()) {
            out.write(buffer, start, size);
            bytesWritten += size;
            notifyProgress();
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    /**
     * With an expected length of 100, 150 bytes written report 150 and 40 written report 100.
     */
    public int getLength() {
        return Math.max(this.bytesWritten, expectedLength);
    }

    @Override
    public String toString() {
        return String.format("LengthIncreasableOutputStream(in=%s, length=%d)", out.toString(), getLength());
    }
}

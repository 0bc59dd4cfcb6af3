/*
 * Wraps a source stream and reports a running byte count to a ProgressCallback after each
 * successful read, passing the total length given at construction. The count starts from the
 * readBytes offset, so one transfer can keep counting across several streams. The single-byte and
 * array reads update the count the same way, and the one-argument array read passes through the
 * three-argument form, so each byte is counted once.
 */
package com.eldaren.email.utils.common;

import com.eldaren.email.utils.email.ProgressCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <pre>
 * InputStream that will invoke a callback onProgress function whenever more data has been read from the stream
 * </pre>
 */
public class ProgressInputStream extends InputStream {

    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    private final InputStream source;
    private final int totalLength;

    private long bytesRead;

    private ProgressCallback callback = null;

    /**
     * readBytes seeds the counter, so with readBytes 1000 a first read of 24 bytes reports 1024.
     */
    public ProgressInputStream(InputStream source, long readBytes, int totalLength, ProgressCallback callback) {
        this.source = source;
        this.totalLength = totalLength;
        this.bytesRead = readBytes;
        this.callback = callback;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public int read() throws IOException {
        int readData = source.read();

        if (-1 != readData) {
            bytesRead += 1;

            if (callback != null) {
                // Cancellation is checked only after the source has returned data, and only when a
                // callback is set; the bytes just read are already added to the count when -1 is
                // returned.
                if (cancelled.get()) {
                    return -1;
                }

                callback.onProgress(totalLength, bytesRead);
            }
        } else {

            // end of file, last step
            if (this.totalLength == 0 && callback != null) {
                callback.onProgress(totalLength, bytesRead);
            }
        }

        return readData;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {

        final int readLength = source.read(buffer, offset, count);

        if (-1 != readLength) {
            bytesRead += readLength;

            if (callback != null) {
                if (cancelled.get()) {
                    return -1;
                }

                callback.onProgress(totalLength, bytesRead);
            }
        } else {

            // end of file, last step
            if (this.totalLength == 0 && callback != null) {
                callback.onProgress(totalLength, bytesRead);
            }
        }

        return readLength;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }
}

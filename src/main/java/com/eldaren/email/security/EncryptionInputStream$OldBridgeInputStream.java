/*
 * Replays the header bytes that format probing already consumed, then continues with the source
 * stream, so a legacy stream is read from its first byte. The header buffer goes back to the pool
 * as soon as its last byte has been handed out. When nothing was read (bytesRead of -1), reads go
 * straight to the source.
 */
package com.eldaren.email.security;

import android.support.annotation.NonNull;

import com.eldaren.email.utils.common.ByteBufferPool;

import java.io.IOException;
import java.io.InputStream;

class EncryptionInputStream$OldBridgeInputStream extends InputStream {
    private EncryptionInputStreamHeader$HeaderInfo header;
    private InputStream source;
    private int offset;

    EncryptionInputStream$OldBridgeInputStream(@NonNull EncryptionInputStreamHeader$HeaderInfo header,
            @NonNull InputStream source) {
        this.header = header;
        this.source = source;
        this.offset = 0;
    }

    @Override
    public int read() throws IOException {
        int byteRead;
        if (null != header.headerBytes && header.bytesRead > offset) {
            byteRead = header.headerBytes[offset++] & 0xff;
            // The release happens once, on the call that reaches bytesRead; later calls fail the
            // bytesRead > offset test and never touch the buffer.
            if (header.bytesRead <= offset) {
                ByteBufferPool.release(header.headerBytes);
            }
        } else {
            byteRead = source.read();
        }
        return byteRead;
    }

    @Override
    public int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (byteOffset < 0 || byteCount < 0 || byteOffset + byteCount > buffer.length) {
            throw new IOException("Out of buffer capability.");
        }

        int totalRead = 0;
        if (null != header.headerBytes && header.bytesRead > offset) {
            totalRead = header.bytesRead - offset;
            // Example: with 100 header bytes left and byteCount 4096, 100 bytes are copied here
            // and the source is asked for the other 3996 in one read.
            if (totalRead >= byteCount) {
                totalRead = byteCount;
            }
            System.arraycopy(header.headerBytes, offset, buffer, byteOffset, totalRead);
            offset += totalRead;
            if (header.bytesRead <= offset) {
                ByteBufferPool.release(header.headerBytes);
            }
        }

        if (totalRead < byteCount) {
            byteOffset += totalRead;
            byteCount -= totalRead;
            int bytesRead = source.read(buffer, byteOffset, byteCount);
            if (bytesRead != -1) {
                totalRead += bytesRead;
            } else if (totalRead == 0) {
                return -1;
            }
        }
        return totalRead;
    }
}

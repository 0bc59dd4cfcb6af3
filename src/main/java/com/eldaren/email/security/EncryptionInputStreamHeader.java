/*
 * Creates and interprets the 1024-byte stream header. readHeaderInfo probes an input to tell the
 * block format from legacy data, createForWriting builds a new header, and createForReading parses
 * an existing one, both of the latter through the layout delegate. The delegate's sizes then drive
 * buffer allocation, and measureStreamSize walks the blocks that follow the header.
 */
package com.eldaren.email.security;

import android.support.annotation.Nullable;

import com.eldaren.email.utils.common.ByteBufferPool;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Header of an encrypted stream (1024 bytes):
 * <p>
 * [0, 32): the marker "JMailAttachment new version ----"
 * <p>
 * 32: version, 33: ivSize, 34: block size in KB, 35: footer size
 * <p>
 * 36 - 41: block layout positions, the last one is dataOffset
 */
class EncryptionInputStreamHeader {

    /**
     * The buffer is returned in every case, so the caller takes on returning it to the pool.
     */
    static EncryptionInputStreamHeader$HeaderInfo readHeaderInfo(InputStream als) {
        byte[] headerBytes = ByteBufferPool.allocate(1024);
        int readLength = -1;
        boolean legacy = true;
        try {
            readLength = als.read(headerBytes, 0, 1024);
            // A first read of 0 or -1 skips the loop and leaves the stream marked legacy.
            while (readLength > 0 && readLength < 1024) {
                int n = als.read(headerBytes, readLength, 1024 - readLength);
                if (n == -1) {
                    break;
                }
                readLength += n;
            }
            // The stream is legacy unless all 1024 bytes arrived and the first 32 decode to the
            // marker.
            legacy = (readLength != 1024 ||
                    !"JMailAttachment new version ----".equals(new String(headerBytes, 0, 32)));
        } catch (IOException e) {
            // Treated as a legacy stream of which nothing was read.
        }

        EncryptionInputStreamHeader$HeaderInfo info = new EncryptionInputStreamHeader$HeaderInfo();
        info.headerBytes = headerBytes;
        info.bytesRead = readLength;
        info.isLegacy = legacy;
        return info;
    }

    /**
     * The part of the buffer after byte 41 is sent exactly as the pooled buffer holds it.
     */
    static EncryptionInputStreamHeader createForWriting(byte[] headerBuf) {
        EncryptionInputStreamHeader header = new EncryptionInputStreamHeader();
        header.encrypting = true;
        header.headerBytes = headerBuf;
        System.arraycopy("JMailAttachment new version ----".getBytes(), 0, header.headerBytes, 0, 32);

        header.delegate = new EncryptionInputStreamHeader$VersionDelegate(2, header.headerBytes);
        return header;
    }

    static EncryptionInputStreamHeader createForReading(byte[] headerBuf) {
        EncryptionInputStreamHeader header = new EncryptionInputStreamHeader();
        header.encrypting = false;
        header.headerBytes = headerBuf;
        header.delegate = new EncryptionInputStreamHeader$VersionDelegate(header.headerBytes);
        return header;
    }

    /**
     * Returns null only when no header buffer was set.
     */
    @Nullable
    InputStream openHeaderStream() {
        if (null == headerBytes) {
            return null;
        }
        return new ByteArrayInputStream(headerBytes, 0, 1024);
    }

    /**
     * Returns 0 only when no delegate is set.
     */
    int getChunkSize() {
        return delegate == null ? 0 : delegate.blockSize;
    }

    int getBlockBufferSize() {
        return delegate == null ? 0 : delegate.totalBlockSize;
    }

    /**
     * Consumes as: for each block it reads the flag and size bytes, adds the raw size, and skips
     * the data. When skip returns 0, it falls back to reading one byte. Example: an encrypted
     * block and two plain blocks with raw sizes 3072, 3072 and 856 give 7000.
     */
    public long measureStreamSize(InputStream as) throws IOException {
        if (encrypting) {
            throw new IllegalStateException("Can't get stream size when encrypting");
        }

        long totalSize = 0;
        try {
            while (true) {
                EncryptionBlock$ReadBlock readBlock = new EncryptionBlock$ReadBlock(delegate, as);
                int rawLength = readBlock.getRawSize();
                totalSize += rawLength;
                int byteSkip = readBlock.dataSize();
                if (byteSkip > 0) {
                    long total = 0;
                    while (total < byteSkip) {
                        long n = as.skip(byteSkip - total);
                        if (n <= 0) {
                            if (as.read() == -1) {
                                throw new IOException("Block is broken.");
                            }
                            n = 1;
                        }
                        total += n;
                    }
                } else {
                    break;
                }
            }
        } catch (EOFException e) {
            // End of stream reached.
        }

        return totalSize;
    }

    boolean isBlockBoundary(int blockIndex) {
        return blockIndex % delegate.ivSize == 0;
    }

    EncryptionInputStreamHeader$VersionDelegate getDelegate() {
        return delegate;
    }

    private EncryptionInputStreamHeader$VersionDelegate delegate;
    private byte[] headerBytes;
    private boolean encrypting;

    private EncryptionInputStreamHeader() {
    }
}

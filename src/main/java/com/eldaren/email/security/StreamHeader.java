/*
 * Reads, builds and writes the fixed header of an encrypted file stream. readHeaderInfo reads up
 * to 1024 bytes and checks for the 32-byte magic prefix to tell a new-format stream from a legacy
 * one. parseHeader then picks a version delegate from the byte after that prefix, while
 * createHeader builds a version 3 header. The delegate holds the sizes that getDataSize,
 * getTotalSize and isBlockAligned report, and headerBytes is the exact array that writeTo sends.
 */
package com.eldaren.email.security;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.EventCategory;
import com.eldaren.email.utils.common.ByteBufferPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

class StreamHeader {
    /**
     * A 32-byte prefix that marks a new-format header; only a full 1024-byte read is compared
     * against it.
     */
    static final byte[] magicHeader =
            {0x4A,0x4D,0x61,0x69,0x6C,0x41,0x74,0x74,0x61,0x63,0x68,0x6D,
                    0x65,0x6E,0x74,0x20,0x6E,0x65,0x77,0x20,0x76,0x65,0x72,
                    0x73,0x69,0x6F,0x6E,0x20,0x2D,0x2D,0x2D,0x2D};

    private byte[] headerBytes;
    private StreamHeader$VersionDelegate versionDelegate;

    private StreamHeader() {

    }

    static StreamHeader$StreamHeaderInfo readHeaderInfo(InputStream in) {
        int readLength = -1;
        // The pooled buffer is not released here; it goes to the caller inside the returned info.
        byte[] buf = ByteBufferPool.obtain(1024);
        boolean legacy = true;
        boolean broken = false;
        try {
            readLength = in.read(buf);
            // A single read may return fewer bytes, so reading continues until 1024 bytes or end
            // of stream; a first read of 0 or -1 skips the loop.
            while (readLength > 0 && readLength < 1024) {
                int n = in.read(buf, readLength, 1024 - readLength);
                if (n == -1) {
                    break;
                }
                readLength += n;
            }
            // legacy becomes false only when the first 32 bytes equal magicHeader.
            if (readLength == 1024) {
                byte[] concatByte = new byte[magicHeader.length];
                System.arraycopy(buf, 0, concatByte, 0, concatByte.length);
                legacy = !Arrays.equals(concatByte, magicHeader);
            } else if(readLength > 0) {
                // A short read that still matches the magic header is a truncated new version header.
                broken = true;
                // Only the bytes present are compared, so a 10-byte stream equal to the first 10
                // magic bytes is also marked broken, while one that differs early stays legacy
                // with its real length.
                for(int i = 0; i < readLength && i < magicHeader.length; i++) {
                    if(buf[i] != magicHeader[i]) {
                        broken = false;
                        break;
                    }
                }

                if(broken) {
                    LogUtils.logEvent(LogUtils.EventCategory.FILE_ENCRYPTION.name(), "Read new version encrypted file header broken. buf size = " + readLength);
                    // -1 tells the caller that no usable header was read, the same as for an empty
                    // stream.
                    readLength = -1;
                }
            }
        } catch (IOException e) {
            //NOP
        }
        // Also reached after an IOException: readLength keeps its last value (-1 if the first read
        // failed) and legacy stays true.
        StreamHeader$StreamHeaderInfo headerInfo = new StreamHeader$StreamHeaderInfo();
        headerInfo.buffer = buf;
        headerInfo.readLength = readLength;
        headerInfo.legacy = legacy;
        return headerInfo;
    }

    static StreamHeader createHeader(byte[] headerBytes, String keyAlias) {
        StreamHeader header = new StreamHeader();
        header.headerBytes = headerBytes;
        // New headers are always version 3.
        header.versionDelegate = StreamHeader$VersionDelegate.create(3, headerBytes, keyAlias);
        return header;
    }

    static StreamHeader parseHeader(byte[] headerBytes) {
        // The version byte follows the 32-byte magic header.
        byte version = headerBytes[32];

        StreamHeader header = new StreamHeader();
        header.headerBytes = headerBytes;
        header.versionDelegate = StreamHeader$VersionDelegate.parse(version, headerBytes);
        return header;
    }

    int writeTo(OutputStream out) throws IOException {
        if(headerBytes == null) {
            return 0;
        }
        // Writes the whole array and flushes before returning the count written.
        out.write(headerBytes);
        out.flush();
        return headerBytes.length;
    }

    int getDataSize() {
        // Both size getters return 0 when the delegate is null.
        return versionDelegate == null ? 0 : versionDelegate.dataSize;
    }

    int getTotalSize() {
        return versionDelegate == null ? 0 : versionDelegate.totalSize;
    }

    boolean isBlockAligned(int contentOff) {
        // Needs a non-null delegate. With blockSize 8, offset 16 is aligned and 20 is not;
        // blockSize 1 aligns every offset.
        return contentOff % versionDelegate.blockSize == 0;
    }

    StreamHeader$VersionDelegate getVersionDelegate() {
        return versionDelegate;
    }
}

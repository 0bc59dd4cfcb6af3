/*
 * Version 2 header delegate. The two-argument constructor fixes the layout, stores the block count
 * at byte 34 and writes the header. The one-argument constructor reads the header back, forces the
 * algorithm to "AES" and rebuilds the sizes from that stored count. Blocks are not fixed-size: an
 * encrypting transform gets the whole totalSize, any other gets headerSize plus the file offset.
 */
package com.eldaren.email.security;

import java.io.InputStream;

public class StreamHeader$VersionDelegate$V2 extends StreamHeader$VersionDelegate {
    private final int blockCount;

    protected StreamHeader$VersionDelegate$V2(byte[] headerBytes, String keyAlg) {
        super(2);
        algorithm = keyAlg;
        blockSize = 8;
        paddingSize = 96;
        headerSize = 5;
        blockCount = 3;
        // Three 1024-byte blocks give dataSize 3072 and totalSize 5 + 3072 + 96 = 3173.
        dataSize = blockCount * 1024;
        totalSize = headerSize + dataSize + paddingSize;

        // The block count is stored at byte 34.
        headerBytes[34] = (byte) (blockCount & 0xff);

        writeHeader(headerBytes);
    }

    protected StreamHeader$VersionDelegate$V2(byte[] headerBytes) {
        super(2);
        readHeader(headerBytes);

        algorithm = "AES";
        // Masking keeps counts 128..255 positive; totalSize then uses headerSize and paddingSize
        // as they stand after readHeader.
        blockCount = headerBytes[34] & 0xff;
        dataSize = blockCount * 1024;
        totalSize = headerSize + dataSize + paddingSize;
    }

    @Override
    int getBlockLength(boolean encTransform, int fileOffset) {
        return encTransform ? totalSize : headerSize + fileOffset;
    }

    @Override
    boolean hasFixedBlockSize() {
        return false;
    }

    @Override
    long getBlockCount(InputStream in) {
        // Always 0 for this version, and the stream is not touched.
        return 0;
    }
}

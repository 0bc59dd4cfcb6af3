/*
 * Version 3 header delegate with fixed 4096-byte blocks made of 7 header bytes, 3993 data bytes
 * and 96 padding bytes. The private constructor writes the key algorithm name and the data size
 * into the header bytes before writeHeader. The package constructor calls readHeader and then
 * reads both values back, so the two must agree on offsets 64 and 80.
 */
package com.eldaren.email.security;

import java.io.IOException;
import java.io.InputStream;

public class StreamHeader$VersionDelegate$V3 extends StreamHeader$VersionDelegate {
    /*
    Algorithm name at byte offset 64, terminated by '@'; data size as two bytes at offset 80.
     */
    private StreamHeader$VersionDelegate$V3(byte[] headerBytes, String keyAlg) {
        super(3);
        blockSize = 1;
        paddingSize = 96;
        headerSize = 7;
        dataSize = 3993;
        // 7 + 3993 + 96 = 4096.
        totalSize = headerSize + dataSize + paddingSize;
        algorithm = keyAlg;
        byte[] algByte = algorithm.getBytes();
        // The name bytes plus the '@' must fit in the 16 bytes at offset 64 for parsing to find
        // the terminator; getBytes uses the platform default charset.
        System.arraycopy(algByte, 0, headerBytes, 64, algByte.length);
        headerBytes[64 + algByte.length] = (byte)'@';
        StreamHeader$SizeHelper.writeShort(headerBytes, 16 * 5, dataSize);
        writeHeader(headerBytes);
    }

    StreamHeader$VersionDelegate$V3(byte[] headerBytes) {
        super(3);
        readHeader(headerBytes);

        String algStr = new String(headerBytes, 16 * 4, 16);
        // With no '@' in those 16 bytes, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        algorithm = algStr.substring(0, algStr.indexOf('@'));
        dataSize = StreamHeader$SizeHelper.readShort(headerBytes[16 * 5] & 0xff,
                headerBytes[16 * 5 + 1] & 0xff);
        totalSize = headerSize + dataSize + paddingSize;
    }

    @Override
    int getBlockLength(boolean encTransform, int fileOffset) {
        return totalSize;
    }

    @Override
    boolean hasFixedBlockSize() {
        return true;
    }

    @Override
    long getBlockCount(InputStream in) throws IOException {
        // Counts whole blocks among the bytes available() reports, so 8192 available gives 2 and
        // 4095 gives 0.
        return (long) in.available()/totalSize;
    }
}

/*
 * Holds the block layout of the format: where the size bytes sit, the data offset, the block and
 * footer sizes, and ivSize, the spacing of encrypted blocks. The writing constructor fixes these
 * values and records them in header bytes 32–41, and the reading constructor takes them back from
 * there, so both sides agree on block sizes. It also reads each block's size bytes and turns a
 * block's flag and raw size into its stored length.
 */
package com.eldaren.email.security;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

class EncryptionInputStreamHeader$VersionDelegate {
    private final int version;
    final int ivSize;
    private final int blockKilobytes;
    private final int footerSize;
    final int posSizeHigh;
    final int posSizeLow;
    final int posRawSizeHigh;
    final int posRawSizeLow;
    final int posFlag;
    final int dataOffset;
    final int blockSize;
    final int totalBlockSize;

    /**
     * Only version is a parameter. With these values, totalBlockSize is 5 + 3072 + 96 = 3173
     * bytes.
     */
    EncryptionInputStreamHeader$VersionDelegate(int version, byte[] headerBytes) {
        this.version = version;
        ivSize = 8;
        blockKilobytes = 3;
        footerSize = 96;
        posSizeHigh = 0;
        posSizeLow = 1;
        posRawSizeHigh = 2;
        posRawSizeLow = 3;
        posFlag = 4;
        dataOffset = 5;
        blockSize = blockKilobytes * 1024;
        totalBlockSize = dataOffset+blockSize+footerSize;

        headerBytes[32] = (byte)(this.version & 0x000000FF);
        headerBytes[33] = (byte)(ivSize & 0x000000FF);
        headerBytes[34] = (byte)(blockKilobytes & 0x000000FF);
        headerBytes[35] = (byte)(footerSize & 0x000000FF);
        headerBytes[36] = (byte)(posSizeHigh & 0x000000FF);
        headerBytes[37] = (byte)(posSizeLow & 0x000000FF);
        headerBytes[38] = (byte)(posRawSizeHigh & 0x000000FF);
        headerBytes[39] = (byte)(posRawSizeLow & 0x000000FF);
        headerBytes[40] = (byte)(posFlag & 0x000000FF);
        headerBytes[41] = (byte)(dataOffset & 0x000000FF);
    }

    /**
     * No check of the version or of the values is made, so a header with other numbers yields a
     * different layout.
     */
    EncryptionInputStreamHeader$VersionDelegate(byte[] headerBytes) {
        version = headerBytes[32] & 0x000000FF;
        ivSize = headerBytes[33] & 0x000000FF;
        blockKilobytes = headerBytes[34] & 0x000000FF;
        footerSize = headerBytes[35] & 0x000000FF;
        posSizeHigh = headerBytes[36] & 0x000000FF;
        posSizeLow = headerBytes[37] & 0x000000FF;
        posRawSizeHigh = headerBytes[38] & 0x000000FF;
        posRawSizeLow = headerBytes[39] & 0x000000FF;
        posFlag = headerBytes[40] & 0x000000FF;
        dataOffset = headerBytes[41];
        blockSize = blockKilobytes * 1024;
        totalBlockSize = dataOffset+blockSize+footerSize;
    }

    /**
     * The four size bytes are read in stream order. An encrypted block stores the cipher size and
     * then the raw size, while a plain block's raw size is taken from the first pair alone.
     */
    EncryptionInputStreamHeader$BlockHeaderInfo readBlockHeader(@NonNull InputStream as, boolean newFormat) throws IOException {
        EncryptionInputStreamHeader$BlockHeaderInfo headerInfo = new EncryptionInputStreamHeader$BlockHeaderInfo();
        headerInfo.newFormat = newFormat;
        int s1 = as.read();
        if (s1 == -1) {
            throw new IOException("Block is broken. BLOCK[posSizeHigh]");
        }
        int s2 = as.read();
        if (s2 == -1) {
            throw new IOException("Block is broken. BLOCK[posSizeLow]");
        }
        int s3 = as.read();
        if (s3 == -1) {
            throw new IOException("Block is broken. BLOCK[posRawSizeHigh]");
        }
        int s4 = as.read();
        if (s4 == -1) {
            throw new IOException("Block is broken. BLOCK[posRawSizeLow]");
        }
        if (newFormat) {
            headerInfo.cipherSize = EncryptionInputStreamHeader$SizeHelper.readSize(s1, s2);
            headerInfo.rawSize = EncryptionInputStreamHeader$SizeHelper.readSize(s3, s4);
        } else {
            headerInfo.rawSize = headerInfo.cipherSize = EncryptionInputStreamHeader$SizeHelper.readSize(s1, s2);
        }
        return headerInfo;
    }

    /**
     * Encrypted blocks are padded to a fixed length, while plain blocks use only what they hold;
     * for example, a raw size of 856 gives 5 + 856 = 861 bytes.
     */
    int computeBlockSize(boolean newFormat, int rawSize) {
        return newFormat ? totalBlockSize : dataOffset + rawSize;
    }

    int getBlockSize() {
        return blockSize;
    }
}

/*
 * Builds one output block in the shared buffer. The constructor sets the flag byte, a fill method
 * loads the data, writeSizes stores the two sizes, and openEncryptedStream exposes the finished
 * bytes; calls must follow that order.
 */
package com.eldaren.email.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

class EncryptionBlock$WriteBlock {
    private final EncryptionInputStreamHeader$VersionDelegate delegate;
    private final byte[] buffer;
    private final byte[] spare;
    private final boolean newFormat;
    private int plainLength;
    private int encryptedLength;

    protected EncryptionBlock$WriteBlock(EncryptionInputStreamHeader$VersionDelegate delegate, byte[] buffer,
            byte[] spare, boolean newFormat) {
        this.delegate = delegate;
        this.buffer = buffer;
        this.spare = spare;
        this.newFormat = newFormat;
        this.buffer[this.delegate.posSizeHigh] = (newFormat) ? (byte) 0x01 : 0x00;
    }

    /**
     * The caller already read pos to detect the end of input, so it becomes the first data byte.
     * One read call then takes up to blockSize - 1 more, so a block may be shorter than blockSize
     * without being the last. Returns true when the input ended right after pos.
     */
    boolean fillPlainBlock(int pos, InputStream as) throws IOException {
        buffer[delegate.dataOffset] = (byte)(pos & 0x000000FF);
        plainLength = 1;
        int readLength = as.read(buffer, delegate.dataOffset+1, delegate.getBlockSize()-1);

        boolean lastBlock = (readLength == -1);
        if (!lastBlock) {
            plainLength += readLength;
        }
        encryptedLength = plainLength;
        return lastBlock;
    }

    /**
     * Collects up to blockSize plain bytes in plainBuf, then encrypts them with one read of the
     * cipher stream into the buffer after the size fields. encryptedLength is the count that read
     * returned.
     */
    boolean fillCipherBlock(byte[] plainBuf, Cipher cipher, int pos, InputStream as) throws IOException {
        plainBuf[0] = (byte)(pos & 0x000000FF);
        plainLength = 1;
        int readLength = as.read(plainBuf, 1, delegate.getBlockSize()-1);
        boolean lastBlock = (readLength == -1);
        if (!lastBlock) {
            plainLength += readLength;
        }
        CipherInputStream cipherIn = new CipherInputStream(
                new ByteArrayInputStream(plainBuf, 0, plainLength), cipher, spare);
        encryptedLength = cipherIn.read(buffer, delegate.dataOffset, buffer.length-delegate.dataOffset);
        return lastBlock;
    }

    int blockSize() {
        return delegate.computeBlockSize(newFormat, plainLength);
    }

    /**
     * With the default layout the cipher size goes to bytes 1–2 and the raw size to bytes 3–4.
     * This must run before openEncryptedStream.
     */
    void writeSizes() {
        EncryptionInputStreamHeader$SizeHelper.writeSize(buffer, delegate.posSizeLow, encryptedLength);
        EncryptionInputStreamHeader$SizeHelper.writeSize(buffer, delegate.posRawSizeLow, plainLength);
    }
    InputStream openEncryptedStream() {
        int size = blockSize();
        return new ByteArrayInputStream(buffer, 0, size);
    }
}

/*
 * Parses one stored block of the encrypted-stream format and exposes its payload. A constructor
 * consumes the block's flag byte and its four size bytes through the delegate. openPlainStream or
 * openCipherStream then reads the block's data bytes into the shared buffer and wraps them. One of
 * them must be called before the stream moves on to the next block.
 */
package com.eldaren.email.security;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

class EncryptionBlock$ReadBlock {
    private final EncryptionInputStreamHeader$VersionDelegate delegate;
    private final boolean newFormat;
    private int cipherSize;
    private int rawSize;
    private byte[] buffer;
    private byte[] spare;
    private int version;

    /**
     * Used when the caller has already read the flag byte (pos). The buffers are shared with the
     * caller and are overwritten by each block.
     */
    protected EncryptionBlock$ReadBlock(EncryptionInputStreamHeader$VersionDelegate delegate, byte[] buffer,
            byte[] spare, int pos, InputStream as) throws IOException {
        this.delegate = delegate;
        this.buffer = buffer;
        this.spare = spare;
        this.version = pos;
        // Only a low byte of 0x01 marks an encrypted block; any other value is read as a plain
        // block.
        newFormat = (byte) (version & 0x000000FF) == 0x01;
        EncryptionInputStreamHeader$BlockHeaderInfo headerInfo = this.delegate.readBlockHeader(as, newFormat);
        cipherSize = headerInfo.cipherSize;
        rawSize = headerInfo.rawSize;
    }

    /**
     * Reads the flag byte itself and throws EOFException when the stream ends at a block boundary,
     * which size measuring and skipping treat as the normal end. This form keeps no buffers, and
     * its callers use it only for sizes.
     */
    protected EncryptionBlock$ReadBlock(EncryptionInputStreamHeader$VersionDelegate delegate, InputStream as) throws IOException {
        this.delegate = delegate;
        int pos = as.read();
        if (pos == -1) {
            throw new EOFException("Stream reach the end.");
        }
        newFormat = (byte) (pos & 0x000000FF) == 0x01;
        EncryptionInputStreamHeader$BlockHeaderInfo headerInfo = this.delegate.readBlockHeader(as, newFormat);
        cipherSize = headerInfo.cipherSize;
        rawSize = headerInfo.rawSize;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked for. The data lands at
     * buffer offset 0, not at dataOffset.
     */
    private void readBlockData(InputStream as)  throws IOException {
        int expectLength = dataSize();
        int receivedLength = 0;
        while (receivedLength < expectLength) {
            int n = as.read(buffer, receivedLength, expectLength - receivedLength);
            if (n == -1) {
                break;
            }
            receivedLength += n;
        }
        if (receivedLength != expectLength) {
            throw new IOException("Block is broken. Expected size:"+expectLength+", Actually size:"+receivedLength);
        }
    }
    InputStream openPlainStream(InputStream as) throws IOException {
        readBlockData(as);
        return new ByteArrayInputStream(buffer, 0, rawSize);
    }
    InputStream openCipherStream(Cipher cipher, InputStream as) throws IOException {
        readBlockData(as);
        return new CipherInputStream(new ByteArrayInputStream(buffer, 0, cipherSize), cipher, spare);
    }

    int blockSize() {
        return delegate.computeBlockSize(newFormat, rawSize);
    }
    /**
     * Counts the bytes that follow the size fields. With the default layout this is 3173 - 5 =
     * 3168 for an encrypted block, and rawSize for a plain block.
     */
    int dataSize() {
        return blockSize() - delegate.dataOffset;
    }
    int getRawSize(){
        return  rawSize;
    }
    boolean isNewFormat() {
        return newFormat;
    }
}

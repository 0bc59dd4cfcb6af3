/*
 * Reads one block of the framed stream. The constructor takes a flag byte and the block header
 * from the input. openStream then pulls the payload into a caller-supplied buffer and exposes it
 * either as plain bytes or through a CipherInputStream. The header-only constructor lets callers
 * read the lengths and skip the payload without a cipher or buffers. Calls must follow that order:
 * construct, which reads the header, then openStream or skipPayload, since both advance the shared
 * input.
 */
package com.eldaren.email.security;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

class DecryptBlock {
    @NonNull private final StreamHeader.VersionDelegate versionDelegate;
    @NonNull private final InputStream input;
    private final boolean encrypted;

    @Nullable private Cipher cipher;

    @NonNull private byte[] buffer;
    @NonNull private byte[] scratch;

    /**
     * Taken from the block header: cipherLength comes from headerInfo.offset and plainLength from
     * headerInfo.size. They bound what openStream exposes and what skipPayload consumes.
     */
    private int cipherLength;
    private int plainLength;

    DecryptBlock(@NonNull StreamHeader.VersionDelegate versionDelegate,
                 @NonNull InputStream input, @NonNull Cipher cipher,
                 @NonNull byte[] buffer, @NonNull byte[] scratch) throws IOException {
        this.versionDelegate = versionDelegate;
        this.input = input;
        this.cipher = cipher;
        this.buffer = buffer;
        this.scratch = scratch;
        // The first byte is the flag, and only the value 1 means encrypted. An empty stream here
        // raises EOFException, which callers catch to detect that no blocks are left.
        int ended = input.read();
        if (ended == -1) {
            throw new EOFException("Stream reach the end.");
        }
        encrypted = (byte)(ended & 0xff) == 1;
        StreamHeader.BlockHeaderInfo headerInfo = this.versionDelegate.readBlockHeader(this.input, encrypted);
        cipherLength = headerInfo.offset;
        plainLength = headerInfo.size;
    }

    // Header only, for skipping blocks or estimating the length without decrypting
    DecryptBlock(@NonNull StreamHeader.VersionDelegate versionDelegate,
                 @NonNull InputStream input) throws IOException {
        // Same header read as the full constructor, but cipher, buffer and scratch stay unset, so
        // this instance must not be used with openStream.
        this.versionDelegate = versionDelegate;
        this.input = input;
        int ended = input.read();
        if (ended == -1) {
            throw new EOFException("Stream reach the end.");
        }
        encrypted = (byte)(ended & 0xff) == 1;
        StreamHeader.BlockHeaderInfo headerInfo = this.versionDelegate.readBlockHeader(input, encrypted);
        cipherLength = headerInfo.offset;
        plainLength = headerInfo.size;
    }

    @NonNull InputStream openStream() throws IOException {
        InputStream readable;
        // A zero payload gives an empty stream without reading any payload or reserved bytes from
        // the input.
        if (getPayloadSize() == 0) {
            readable = new ByteArrayInputStream(buffer, 0, 0);
        } else if (encrypted){
            readPayload(input);
            // The ciphertext length bounds the cipher's input, while a plain block exposes
            // plainLength bytes.
            readable = new CipherInputStream(new ByteArrayInputStream(buffer, 0, cipherLength), cipher, scratch);
        } else {
            readPayload(input);
            readable = new ByteArrayInputStream(buffer, 0, plainLength);
        }
        return readable;
    }

    /**
     * Returns the plain length the skipped payload stands for, or 0 when the header reports no
     * cipher bytes. skip may return 0 before the end, so a single read tells a stall from end of
     * stream. A short total throws.
     */
    int skipPayload() throws IOException {
        int skipped = 0;
        if (cipherLength > 0) {
            long total = 0;
            while (total < cipherLength) {
                long n = input.skip(cipherLength - total);
                if (n <= 0) {
                    if (input.read() == -1) {
                        break;
                    }
                    n = 1;
                }
                total += n;
            }
            if (total != cipherLength) {
                throw new IOException("Block is broken.");
            }
            skipped = plainLength;
        }
        return skipped;
    }

    /**
     * Consumes getHeaderSize reserved bytes, then fills buffer from offset 0 with getPayloadSize
     * bytes. A buffer smaller than the payload throws IndexOutOfBoundsException before anything is
     * read, and a short read throws IOException.
     */
    private void readPayload(@NonNull InputStream in) throws IOException {
        int requireSize = getPayloadSize();
        if (buffer.length < requireSize) {
            throw new IndexOutOfBoundsException("Out of buffer capacity.");
        }

        // The reserved bytes land in the buffer and are overwritten by the payload
        int headerRead = 0;
        while (headerRead < getHeaderSize()) {
            int n = in.read(buffer, headerRead, getHeaderSize() - headerRead);
            if (n == -1) {
                throw new IOException("Block is broken");
            }
            headerRead += n;
        }

        int dataRead = 0;
        // read may return fewer bytes than asked, so the loop continues until it has the full
        // payload or the stream ends.
        while (dataRead < requireSize) {
            int n = in.read(buffer, dataRead, requireSize - dataRead);
            if (n == -1) {
                break;
            }
            dataRead += n;
        }
        if (dataRead != requireSize) {
            throw new IOException("Block is broken. Expected size:" + requireSize
                                  + ", Actually size:" + dataRead);
        }
    }

    /**
     * The delegate's full block length for this flag and plain length, minus the delegate's header
     * length.
     */
    int getPayloadSize() {
        return versionDelegate.getBlockLength(encrypted, plainLength) - versionDelegate.headerLength;
    }

    int getHeaderSize() {
        return  versionDelegate.getReservedSize();
    }

    int getPlainLength() {
        return plainLength;
    }
}

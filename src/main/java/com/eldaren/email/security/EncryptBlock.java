/*
 * Writes one block of the framed stream. writeBlock puts the flag byte into output, followed by
 * the cipher output or a plain copy after the delegate's header length. writeHeader then stamps
 * both lengths and writes the whole block to out. The arrays are owned by the caller and reused
 * across blocks, so each block is written and flushed before the next overwrites them.
 */
package com.eldaren.email.security;

import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;

class EncryptBlock {
    @NonNull private final StreamHeader.VersionDelegate versionDelegate;
    @NonNull private final OutputStream out;
    @NonNull private final Cipher cipher;
    private final boolean encrypted;

    private final byte[] input;
    private final byte[] output;
    private final byte[] scratch;

    private int outputLength;
    private int inputLength;

    EncryptBlock(@NonNull StreamHeader.VersionDelegate versionDelegate, @NonNull OutputStream out, @NonNull Cipher cipher,
                 boolean encrypted, byte[] input, byte[] output, byte[] scratch) {
        this.versionDelegate = versionDelegate;
        this.out = out;
        this.cipher = cipher;
        this.encrypted = encrypted;
        this.input = input;
        this.output = output;
        this.scratch = scratch;
    }

    /**
     * length must fit both the input array and the output space after the header, otherwise
     * IndexOutOfBoundsException is thrown before anything is written.
     */
    void writeBlock(int length) throws IOException {
        if (length < 0 || input.length < length
                || (output.length - versionDelegate.headerLength) < length) {
            throw new IndexOutOfBoundsException("Out of buffer capacity.");
        }
        output[versionDelegate.flagOffset] =  encrypted ? (byte) 1 : (byte) 0;
        if (encrypted) {
            InputStream cipherStream = new CipherInputStream(new ByteArrayInputStream(input, 0, length),
                    cipher, scratch);
            this.inputLength = length;
            // One read's count is taken as the cipher output length, so outputLength may differ
            // from inputLength for encrypted blocks.
            this.outputLength = cipherStream.read(output, versionDelegate.headerLength,
                    output.length - versionDelegate.headerLength);
            writeHeader();
        } else {
            this.inputLength = length;
            this.outputLength = length;
            System.arraycopy(input, 0, output, versionDelegate.headerLength, length);
            writeHeader();
        }
    }

    private void writeHeader() throws IOException {
        StreamHeader.SizeHelper.writeShort(output, versionDelegate.outputLengthOffset, outputLength);
        StreamHeader.SizeHelper.writeShort(output, versionDelegate.inputLengthOffset, inputLength);
        // The written length comes from the delegate for this flag and input length, not from
        // outputLength.
        out.write(output, 0, versionDelegate.getBlockLength(encrypted, inputLength));
        out.flush();
    }

}

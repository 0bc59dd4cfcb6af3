/*
 * Buffers plain bytes into chunks of the header's data size and writes each one through
 * EncryptBlock, with the stream header written before the first block. header.isBlockAligned on
 * the running block count decides whether a block goes through the cipher. An IOException while
 * writing marks the stream failed and closed and returns its pooled buffers. After that, write and
 * flush throw IllegalStateException.
 */
package com.eldaren.email.security;

import android.support.annotation.NonNull;

import com.eldaren.email.utils.common.ByteBufferPool;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;

public class EncryptedOutputStream extends com.eldaren.email.platform.security.EncryptedOutputStream {
    private boolean headerWritten;
    private int blockCount = 0;
    private int bufferPos = 0;
    private boolean failed;
    private boolean closed;

    @NonNull private final Cipher cipher;
    private StreamHeader header;
    private byte[] plainBuffer;
    private byte[] encryptBuffer;
    private byte[] outputBuffer;
    private byte[] headerBuffer;

    private EncryptedOutputStream(OutputStream outputStream,  @NonNull Cipher cipher) {
        super(outputStream);

        this.cipher = cipher;
        // The header is built in a 1024-byte pooled array from the cipher's algorithm name.
        // plainBuffer holds one block's plain data, encryptBuffer one whole framed block, and
        // outputBuffer is the cipher scratch.
        headerBuffer = ByteBufferPool.allocate(1024);
        header = StreamHeader.createHeader(headerBuffer, cipher.getAlgorithm());
        plainBuffer = ByteBufferPool.allocate(header.getDataSize());
        encryptBuffer = ByteBufferPool.allocate(header.getTotalSize());
        outputBuffer = ByteBufferPool.allocate(4096);
    }

    public static com.eldaren.email.platform.security.EncryptedOutputStream create(OutputStream outputStream,
                                                           @NonNull Cipher cipher) {
        return new EncryptedOutputStream(outputStream, cipher);
    }

    private void releaseBuffers(){
        ByteBufferPool.recycle(plainBuffer);
        plainBuffer = null;

        ByteBufferPool.recycle(encryptBuffer);
        encryptBuffer = null;

        ByteBufferPool.recycle(outputBuffer);
        outputBuffer = null;

        ByteBufferPool.recycle(headerBuffer);
        headerBuffer = null;
    }

    @Override
    public boolean isEncrypting() {
        return encrypting;
    }

    @Override
    public void write(int b) {
        if (closed) {
            throw new IllegalStateException("write after stream closed");
        }

        // A block is flushed as soon as its last byte is filled, so bufferPos stays below the data
        // size between calls.
        plainBuffer[bufferPos++] = (byte) (b&0xff);
        if (bufferPos >= header.getDataSize()) {
            flushBlock();
        }
    }

    @Override
    public void write(@NonNull byte[]b, int off, int len) {
        if (closed) {
            throw new IllegalStateException("write after stream closed");
        }

        if (off < 0 || len < 0 || (off + len > b.length)) {
            throw new IndexOutOfBoundsException("Out of buffer capacity.");
        }

        int blockMax = header.getDataSize();
        int count;
        // Copies in chunks that top up the current block. Example: with data size 2048, bufferPos
        // 2000 and len 100, it copies 48, flushes, then copies 52 into a fresh block. A failed
        // flush closes the stream, so the loop stops before touching released buffers.
        while (len > 0) {
            count = blockMax - bufferPos;
            count = count > len ? len : count;
            System.arraycopy(b, off, plainBuffer, bufferPos, count);
            bufferPos += count;
            off += count;
            len -= count;

            if (bufferPos >= blockMax) {
                flushBlock();
                if (closed) {
                    return;
                }
            }
        }
    }

    @Override
    public void flush() {
        flushBlock();
    }

    /**
     * Flushes a partial block only while still open. Buffers are released even when a failure has
     * already closed the stream.
     */
    @Override
    public void close() {
        if (!closed) {
            flushBlock();
        }
        closed = true;
        releaseBuffers();
    }

    @Override
    public void configure(boolean encrypt, byte[] data, int length) {
        super.configure(encrypt, data, length);
        if (encrypting && buffer != null && bufferLength > 0) {
            write(buffer, 0, bufferLength);
            ByteBufferPool.recycle(buffer);
            buffer = null;
            bufferLength = 0;
        }
    }

    private void flushBlock() {
        if (closed) {
            throw  new IllegalStateException("flush after stream closed");
        }

        try {
            // The header goes out once, before the first block, and only while encrypting is off.
            // A non-positive count from writeTo closes the stream.
            if (!encrypting && !headerWritten) {
                headerWritten = true;
                int headerWrote = header.writeTo(out);
                if (headerWrote <= 0) {
                    closed = true;
                    releaseBuffers();
                    return;
                }
            }

            // An empty buffer writes nothing, so a flush with no pending data emits no block and
            // leaves blockCount unchanged.
            if (bufferPos > 0) {
                boolean encryptBlock = header.isBlockAligned(blockCount);
                new EncryptBlock(header.getVersionDelegate(), out, cipher, encryptBlock,
                        plainBuffer, encryptBuffer, outputBuffer).writeBlock(bufferPos);
                bufferPos = 0;
                ++blockCount;
            }
        } catch (IOException e) {
            failed = true;
            closed = true;
            releaseBuffers();
        }
    }
}

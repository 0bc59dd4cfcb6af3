/*
 * Splits written bytes into blocks and writes each one through a pooled BlockWriter, choosing for
 * each block, by keyInfo.isBlockBoundary(blockCount), whether its body is encrypted. Bytes gather
 * in the iv buffer until a block size is reached or flush is called. flushBlock then writes the
 * file header if it is still due, followed by the pending block. An IOException while writing
 * marks the stream failed and closed and returns all pooled buffers, after which further writes
 * throw IllegalStateException.
 */
package com.eldaren.email.crypto;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;

import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.platform.security.EncryptingOutputStream;

class EncryptingStream extends EncryptingOutputStream {
    private FileHeader keyInfo;
    private final Cipher cipher;
    private byte[] iv;
    private byte[] mac;
    private byte[] plainBuf;
    private byte[] cipherBuf;

    private byte[] seed;

    /**
     * Bytes currently held in iv, from 0 up to the block size.
     */
    private int pending = 0;
    /**
     * Blocks written so far; decides whether the next block is encrypted.
     */
    private int blockCount = 0;
    private boolean closed;
    private boolean failed;
    private boolean headerWritten;

    private EncryptingStream(OutputStream outputStream, Cipher cipher) {
        super(outputStream);
        this.cipher = cipher;
        seed = SharedBufferPool.getExactBuffer(1024);
        keyInfo = FileHeader.newWithPassword(seed, cipher.getAlgorithm());
        iv = SharedBufferPool.getExactBuffer(keyInfo.getBlockSize());
        mac = SharedBufferPool.getExactBuffer(keyInfo.getTotalBlockSize());
        plainBuf = SharedBufferPool.getExactBuffer(4096);
        cipherBuf = SharedBufferPool.getExactBuffer(8192);
    }

    public static EncryptingOutputStream open(OutputStream outputStream, Cipher cipher) {
        return new EncryptingStream(outputStream, cipher);
    }

    @Override
    public boolean isEncrypting() {
        return failed;
    }

    private void wipeBuffers() {
        SharedBufferPool.returnBuffer(iv);
        iv = null;
        SharedBufferPool.returnBuffer(mac);
        mac = null;
        SharedBufferPool.returnBuffer(plainBuf);
        plainBuf = null;
        SharedBufferPool.returnBuffer(cipherBuf);
        cipherBuf = null;
        SharedBufferPool.returnBuffer(seed);
        seed = null;
    }

    @Override
    public void write(int oneByte) {
        if (closed) {
            throw new IllegalStateException("write after stream closed");
        }
        // Flushes as soon as the block is full; e.g. with a 4096-byte block, the 4096th byte
        // triggers a write.
        iv[pending++] = (byte)(oneByte & 0xff);
        if (pending >= keyInfo.getBlockSize()) {
            flush();
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count) {
        if (closed) {
            throw new IllegalStateException("write after stream closed");
        }
        if (offset < 0 || count < 0 || offset + count > buffer.length) {
            throw new IndexOutOfBoundsException("Out of buffer capacity.");
        }

        int blockSize = keyInfo.getBlockSize();
        int empty;
        // Copies at most the block's free space each round; e.g. 5000 bytes into an empty
        // 4096-byte block flush one full block and leave 904 pending.
        while (count > 0) {
            empty = blockSize - pending;
            if (empty > count) {
                empty = count;
            }

            System.arraycopy(buffer, offset, iv, pending, empty);
            pending += empty;
            offset += empty;
            count -= empty;

            if (pending >= blockSize) {
                flush();
                // A failed flush closes the stream, and the remaining bytes are dropped rather
                // than written.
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

    @Override
    public void close() throws IOException {
        super.close();
        closed = true;
        wipeBuffers();
    }

    @Override
    public void setEncryption(boolean enable, byte[] password, int length) {
        super.setEncryption(enable, password, length);

        // Once encryption is enabled, bytes the superclass held in its buffer are written as block
        // data and the buffer goes back to the pool.
        if (encrypting && buffer != null && bufferLength > 0) {
            write(buffer, 0, bufferLength);
            SharedBufferPool.returnBuffer(buffer);
            buffer = null;
            bufferLength = 0;
        }
    }

    private void flushBlock() {
        if (closed) {
            throw new IllegalStateException("flush after stream closed");
        }

        BlockWriter writer = null;
        try {
            // The file header is written once, before the first block.
            if (!encrypting && !headerWritten) {
                headerWritten = true;
                int headerSize = keyInfo.writeHeader(this.out);
                if (headerSize <= 0) {
                    this.closed = true;
                    wipeBuffers();
                }
            }

            // With nothing pending, a flush writes at most the header.
            if (pending <= 0) {
                return;
            }

            boolean encryptBlock = keyInfo.isBlockBoundary(blockCount);
            // iv holds the pending plain bytes and is the writer's source buffer, and mac is the
            // output buffer the block is assembled in; plainBuf and cipherBuf go in as the
            // cipher's iv and mac.
            writer = BlockWriter.obtain(keyInfo.getFormat(), this.out, cipher, encryptBlock, iv, mac, plainBuf, cipherBuf);
            writer.writeBlock(pending);
            pending = 0;
            blockCount++;
        } catch (IOException e) {
            failed = true;
            this.closed = true;
            wipeBuffers();
        } finally {
            if (writer != null) {
                writer.recycle();
            }
        }
    }
}

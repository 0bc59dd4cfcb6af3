/*
 * Reads one block: init consumes the mode byte and the length fields after it, then the caller
 * opens the body with openStream or discards it with skipBody. An encrypted body is read whole
 * into the caller's buffer and decrypted through a PooledCipherInputStream built from the given
 * cipher, iv and mac, while a plain body is served straight from that buffer. Readers come from a
 * static ObjectPool through obtain and go back with recycle, which drops every reference they
 * hold.
 */
package com.eldaren.email.crypto;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

class BlockReader implements  ObjectPool.PoolItem{
    private byte[] plainBuf;
    private byte[] iv;
    private byte[] mac;
    private FileHeader.FormatSpec header;
    private InputStream stream;
    private Cipher cipher;
    private boolean encrypted;
    /**
     * Stored body length read from the block header; skipBody skips exactly this many bytes.
     */
    private int encryptedLen;
    /**
     * Plain length read from the block header; reported by getPlainLength and returned by
     * skipBody.
     */
    private int plainLen;

    private static ObjectPool pool = new ObjectPool();

    /**
     * If init fails, including EOFException at end of stream, the reader is returned to the pool
     * before the exception is rethrown.
     */
    static BlockReader obtain(FileHeader.FormatSpec header, InputStream stream, Cipher cipher, byte buf[], byte[] iv, byte[] mac) throws IOException{
        PoolItem item = pool.obtain();
        final BlockReader reader;
        if (item instanceof BlockReader) {
            reader = (BlockReader) item;
        } else {
            reader = new BlockReader();
        }

        try {
            reader.init(header, stream, cipher, buf, iv, mac);
            return reader;
        } catch (IOException e) {
            reader.recycle();
            throw e;
        }
    }

    /**
     * Header-only variant: no cipher or buffers are set, so the shown callers use it only for the
     * lengths and skipBody.
     */
    static BlockReader obtain(FileHeader.FormatSpec header, InputStream stream) throws IOException{
        PoolItem item = pool.obtain();
        final BlockReader reader;
        if (item instanceof BlockReader) {
            reader = (BlockReader) item;
        } else {
            reader = new BlockReader();
        }

        try {
            reader.init(header, stream);
            return reader;
        } catch (IOException e) {
            reader.recycle();
            throw e;
        }
    }

    private BlockReader() {
    }

    private BlockReader next;
    @Override
    public PoolItem getNext() {
        return next;
    }

    @Override
    public boolean setNext(PoolItem next) {
        // Accepts only a BlockReader or null, so ObjectPool cannot chain a foreign item into this
        // pool.
        if (next == null || next instanceof BlockReader) {
            this.next = (BlockReader)next;
            return true;
        }

        return false;
    }

    /**
     * Clears every reference first so a pooled reader keeps no stream, cipher or buffer alive.
     */
    public void recycle() {
        header = null;
        stream = null;
        cipher = null;
        plainBuf = null;
        iv = null;
        mac = null;
        encrypted = false;
        encryptedLen = 0;
        plainLen = 0;
        pool.recycle(this);
    }

    private boolean recycled;
    @Override
    public boolean isRecycled() {
        return recycled;
    }

    @Override
    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }

    private void init(FileHeader.FormatSpec header, InputStream stream, Cipher cipher, byte buf[], byte[] iv, byte[] mac) throws IOException{
        this.header = header;
        this.stream = stream;
        this.cipher = cipher;
        this.plainBuf = buf;
        this.iv = iv;
        this.mac = mac;
        int read = this.stream.read();
        if (read == -1) {
            throw new EOFException("Stream reach the end.");
        }
        // The first byte of a block marks whether its body is encrypted.
        encrypted = ((byte)(read & 0xff)) == 1;
        // position is the stored body length, rawPosition the plain length.
        FileHeader.BlockPosition position = header.readPosition(this.stream, encrypted);
        encryptedLen = position.position;
        plainLen = position.rawPosition;

    }

    private void init(FileHeader.FormatSpec header, InputStream stream) throws IOException {
        this.header = header;
        this.stream = stream;
        int read = this.stream.read();
        if (read == -1) {
            throw new EOFException("Stream reach the end.");
        }
        encrypted = ((byte)(read & 0xff)) == 1;
        FileHeader.BlockPosition position = header.readPosition(stream, encrypted);
        encryptedLen = position.position;
        plainLen = position.rawPosition;
    }

    InputStream openStream() throws IOException{
        InputStream result;
        // An empty body reads nothing more from the source.
        if (bodyLength() == 0) {
            result = new ByteArrayInputStream(plainBuf, 0, 0);
        } else if (encrypted) {
            readBody(stream);
            result = PooledCipherInputStream
                .obtain(new ByteArrayInputStream(plainBuf, 0, encryptedLen), cipher, this.iv, this.mac);
        } else {
            readBody(stream);
            result = new ByteArrayInputStream(plainBuf, 0, plainLen);
        }

        return result;
    }

    /**
     * Discards the stored body without decrypting it and returns the plain length it stood for, or
     * 0 when the stored length is not positive.
     */
    int skipBody() throws IOException{
        if (encryptedLen > 0) {
            long skip = 0;
            while (skip < encryptedLen) {
                long n = stream.skip(encryptedLen - skip);
                // skip may return 0 before the end, so one read tells the two cases apart; if that
                // read succeeds it counts as one skipped byte.
                if (n <= 0) {
                    if (stream.read() == -1) {
                        break;
                    }
                    n = 1;
                }
                skip += n;
            }
            if (skip != encryptedLen) {
                throw new IOException("Block is broken.");
            }
            return plainLen;
        }

        return 0;
    }

    private void readBody(InputStream stream) throws IOException{
        int expect = bodyLength();
        // Throws IndexOutOfBoundsException before reading anything if the buffer is smaller than
        // the body.
        if (plainBuf.length < expect) {
            throw new IndexOutOfBoundsException("Out of buffer capacity.");
        }

        // Consumes up to headerLength() bytes into the start of the buffer; the body below is then
        // read from index 0 over them.
        int read = stream.read(this.plainBuf, 0, headerLength());
        if (read == -1) {
            throw new IOException("Block is broken");
        }

        read = 0;
        while (read < expect) {
            int n = stream.read(this.plainBuf, read, expect - read);
            if (n == -1) {
                break;
            }
            read += n;
        }
        // A short read at the end of the stream counts as a broken block.
        if (read != expect) {
            throw new IOException("Block is broken. Expected size:" + expect + ", Actually size:" + read);
        }
    }

    /**
     * Mode-specific block length for plainLen minus the padding field; e.g. a block length of 4100
     * with padding 4 leaves a 4096-byte body.
     */
    int bodyLength() {
        return header.getBlockLength(encrypted, plainLen) - header.padding;
    }

    int headerLength() {
        return header.getPadding();
    }

    int getPlainLength() {
        return plainLen;
    }
}

/*
 * Writes one block per writeBlock call: a mode byte, two length fields and a body. The body is
 * either the plain bytes copied as they are or the output of a PooledCipherInputStream built over
 * them. The whole block is assembled in the caller's output buffer, then written and flushed in
 * one call. Writers come from a static ObjectPool and go back with recycle, which drops their
 * references.
 */
package com.eldaren.email.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;

class BlockWriter implements ObjectPool.PoolItem{
    private boolean encrypt;
    private OutputStream out;
    private FileHeader.FormatSpec header;
    private byte[] plainBuf;
    /**
     * Assembly area for the whole block; the body starts at header.padding, and the mode byte and
     * both lengths go at offsets taken from the header.
     */
    private byte[] outBuf;
    /**
     * Body bytes placed in outBuf: the cipher output length, or the plain size.
     */
    private int  written;
    private int  plainLen;
    private byte[] iv;
    private byte[] mac;
    private Cipher cipher;

    private static ObjectPool pool = new ObjectPool();

    static BlockWriter obtain(FileHeader.FormatSpec header, OutputStream out, Cipher cipher, boolean encrypt, byte[] buf, byte[] outBuf, byte[] iv, byte[] mac) {
        PoolItem item = pool.obtain();
        final BlockWriter writer;
        if (item instanceof BlockWriter) {
            writer = (BlockWriter) item;
        } else {
            writer = new BlockWriter();
        }
        writer.init(header, out, cipher, encrypt, buf, outBuf, iv, mac);

        return writer;
    }

    private BlockWriter() {
    }

    private BlockWriter next;
    @Override
    public PoolItem getNext() {
        return next;
    }

    @Override
    public boolean setNext(PoolItem next) {
        // Only a BlockWriter or null can be chained, so this pool holds nothing else.
        if (next == null || next instanceof BlockWriter) {
            this.next = (BlockWriter)next;
            return true;
        }

        return false;
    }

    public void recycle() {
        header = null;
        out = null;
        cipher = null;
        encrypt = false;
        plainBuf = null;
        outBuf = null;
        iv = null;
        mac = null;
        written = 0;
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

    private void init(FileHeader.FormatSpec header, OutputStream out,  Cipher cipher, boolean encrypt, byte[] buf, byte[] outBuf, byte[] iv, byte[] mac) {
        this.header = header;
        this.out = out;
        this.cipher = cipher;
        this.encrypt = encrypt;
        this.plainBuf = buf;
        this.outBuf = outBuf;
        this.iv = iv;
        this.mac = mac;
    }

    void writeBlock(int size) throws IOException{
        // size must fit in plainBuf and in outBuf after the padding offset; a negative size is
        // rejected too.
        if (size < 0 || plainBuf.length < size || outBuf.length - header.padding < size) {
            throw new IndexOutOfBoundsException("Out of buffer capacity.");
        } else {
            // Mode byte: 1 for an encrypted body, 0 for a plain one.
            this.outBuf[header.cipherMode] = encrypt ? (byte) 1 : (byte) 0;
            if (encrypt) {
                PooledCipherInputStream inStream = PooledCipherInputStream
                    .obtain(new ByteArrayInputStream(plainBuf, 0, size), cipher, this.iv, this.mac);
                plainLen = size;
                // A single read fills the body, and only what this one read returns is recorded as
                // the stored length.
                this.written = inStream.read(this.outBuf, header.padding, this.outBuf.length - header.padding);
                inStream.close();
                emit();
            } else {
                this.plainLen = this.written = size;
                System.arraycopy(this.plainBuf, 0, this.outBuf, header.padding, size);
                emit();
            }
        }
    }

    /**
     * Stores the written and plain lengths at the header's keyLength and saltLength offsets, then
     * writes getBlockLength(encrypt, plainLen) bytes from the start of outBuf.
     */
    private void emit() throws  IOException{
        FileHeader.ByteUtils.writeShort(outBuf, header.keyLength, written);
        FileHeader.ByteUtils.writeShort(outBuf, header.saltLength, plainLen);
        out.write(outBuf, 0, header.getBlockLength(encrypt, plainLen));
        out.flush();
    }
}

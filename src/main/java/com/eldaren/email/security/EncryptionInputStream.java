/*
 * Wraps a stream either to produce the block format or to read it back. When encrypting, it emits
 * the 1024-byte header, then reads the input in blockSize chunks, turning every ivSize-th chunk
 * into an encrypted block and the rest into plain blocks. When decrypting, it reads each block's
 * flag and either decrypts or copies the block's data. advanceBlock swaps in one block stream at a
 * time as current, and all read methods drain current and call advanceBlock when it is empty.
 * Failures end the stream quietly and are reported by hasError.
 */
package com.eldaren.email.security;

import android.support.annotation.NonNull;

import com.eldaren.email.platform.security.PartialEncryptInputStream;
import com.eldaren.email.utils.common.ByteBufferPool;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

public class EncryptionInputStream extends PartialEncryptInputStream {

    private byte[] headerBuf;
    private byte[] blockBuf;
    private byte[] scratch;
    private byte[] cipherBuf;
    private final Cipher cipher;
    private final boolean encrypting;
    private boolean headerSent;
    private EncryptionInputStreamHeader header;
    private InputStream current;
    private boolean finished;
    private int blockCount = 0;
    private boolean lastBlock;
    private boolean failed;
    private long position = 0;


    /**
     * Takes ownership of the probed header buffer and returns it to the pool in releaseBuffers.
     */
    private EncryptionInputStream(EncryptionInputStreamHeader$HeaderInfo headerInfo,
                                  InputStream in,
                                  Cipher cipher) {
        super(in);

        this.cipher = cipher;
        encrypting = false;
        headerBuf = headerInfo.headerBytes;
        header = EncryptionInputStreamHeader.createForReading(this.headerBuf);

        blockBuf = ByteBufferPool.allocate(header.getBlockBufferSize());
        scratch = ByteBufferPool.allocate(1024);

        // With no header bytes, the first advanceBlock ends the stream at once.
        if (headerInfo.bytesRead <= 0) {
            lastBlock = true;
        }
    }

    private EncryptionInputStream(InputStream in,
                                  Cipher cipher) {
        super(in);

        this.cipher = cipher;
        encrypting = true;
        headerBuf = ByteBufferPool.allocate(1024);
        header = EncryptionInputStreamHeader.createForWriting(this.headerBuf);

        cipherBuf = ByteBufferPool.allocate(header.getChunkSize());
        blockBuf = ByteBufferPool.allocate(header.getBlockBufferSize());
        scratch = ByteBufferPool.allocate(1024);
    }

    /**
     * When decrypting, the first 1024 bytes are read here to decide the format. Legacy streams get
     * the bridge so that those bytes are not lost.
     */
    public static PartialEncryptInputStream wrapStream(InputStream in, Cipher cipher, boolean encrypting) {
        if (encrypting) {
            return new EncryptionInputStream(in, cipher);
        } else {
            EncryptionInputStreamHeader$HeaderInfo headerInfo = EncryptionInputStreamHeader.readHeaderInfo(in);
            if (headerInfo.isLegacy) {
                return new PartialCipherInputStream(new EncryptionInputStream$OldBridgeInputStream(headerInfo, in), cipher, false);
            } else {
                return new EncryptionInputStream(headerInfo, in, cipher);
            }
        }
    }

    @Override
    public boolean hasError() {
        return failed;
    }

    /**
     * Returns 1 while more blocks may follow; it is not a byte count.
     */
    @Override
    public int available() {
        return (lastBlock || finished) ? 0 : 1;
    }

    @Override
    public int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (byteOffset < 0 || byteCount < 0 || byteOffset + byteCount > buffer.length) {
            throw new IOException("Out of buffer capability.");
        }

        if (finished) {
            return -1;
        }

        int totalRead = 0;
        // Keeps pulling blocks until byteCount bytes are copied, so one call can span several
        // blocks. Returns -1 only if nothing was copied.
        while (!finished && byteCount > 0) {
            if (current == null) {
                advanceBlock();
            }
            if (finished || current == null) {
                return totalRead > 0 ? totalRead : -1;
            }
            int bytesRead = current.read(buffer, byteOffset, byteCount);
            if (bytesRead == -1) {
                advanceBlock();
                continue;
            }
            byteOffset += bytesRead;
            byteCount -= bytesRead;
            position += bytesRead;
            totalRead += bytesRead;
        }
        return totalRead;
    }

    @Override
    public int read() throws IOException {
        int nextByte = -1;
        if (finished) {
            return nextByte;
        }
        if (current == null) {
            advanceBlock();
        } else {
            nextByte = current.read();
            if (nextByte != -1) {
                position ++;
                return nextByte;
            } else {
                advanceBlock();
            }
        }
        // The recursion retries after each block change. Each level moves one block on, and
        // finished stops it.
        nextByte = read();
        return nextByte;
    }

    @Override
    public int readBlock(byte[] outerBuf) throws IOException {
        if (finished) {
            return -1;
        }

        int result = -1;
        if (in == null) {
            throw new NullPointerException("in == null");
        }
        if (current == null) {
            advanceBlock();
        }
        if (!finished && current != null) {
            result = current.read(outerBuf, 0, outerBuf.length);
            if (result != -1) {
                position += result;
            }
            current = null;
        }

        return result;
    }

    @Override
    public int getBufferSize() {
        return header.getBlockBufferSize();
    }

    /**
     * measureStreamSize walks and skips every block of in, so after this call those blocks can no
     * longer be read through this stream.
     */
    @Override
    public long estimateSize() throws IOException {
        if (encrypting) {
            throw new IllegalStateException("Can not estimate when encrypting stream.");
        }
        if (position > 0) {
            throw new IllegalStateException("Can not estimate from middle of stream.");
        }

        return header.measureStreamSize(in);
    }

    @Override
    public boolean isChunked() {
        return false;
    }


    /**
     * Reads from the current block, skips whole blocks by their headers while more than blockSize
     * bytes remain, and reads the rest normally. Example: byteCount 10000 with 3072 raw bytes per
     * block reads 3072, skips two blocks (6144), and reads the last 784 through read().
     */
    @Override
    public long skip(long byteCount) throws IOException {
        if (encrypting) {
            throw new IllegalStateException("Can't skip when encrypting");
        }
        long totalSkipped = 0;
        int bytesRead = 0;
        if (finished) {
            return totalSkipped;
        }
        if (in == null) {
            throw new NullPointerException("in == null");
        }
        if (current == null) {
            advanceBlock();
        }
        if (finished || current == null) {
            return totalSkipped;
        }
        int blockSize = header.getChunkSize();
        byte[] buf = ByteBufferPool.obtain(getBufferSize());
        int bytesToRead;
        try {
            bytesToRead = (byteCount > blockSize ? blockSize : (int)byteCount);
            bytesRead = current.read(buf, 0, bytesToRead);
            // An exhausted block yields -1, so move on until a block has data or the stream ends.
            while (bytesRead == -1) {
                advanceBlock();
                if (finished || current == null) {
                    return totalSkipped;
                }
                bytesRead = current.read(buf, 0, bytesToRead);
            }
            totalSkipped += bytesRead;
            if (totalSkipped == byteCount) {
                position += totalSkipped;
                return totalSkipped;
            }

            // Whole blocks are skipped by their headers without being decoded.
            while ((byteCount - totalSkipped) > blockSize) {
                EncryptionBlock$ReadBlock readBlock;
                try {
                    readBlock = new EncryptionBlock$ReadBlock(header.getDelegate(), in);
                } catch (EOFException eof) {
                    finished = true;
                    break;
                }
                int rawLength = readBlock.getRawSize();
                int byteSkip = readBlock.dataSize();
                if (byteSkip > 0) {
                    long skipped = 0;
                    while (skipped < byteSkip) {
                        long n = in.skip(byteSkip - skipped);
                        if (n <= 0) {
                            if (in.read() == -1) {
                                throw new IOException("Block is broken.");
                            }
                            n = 1;
                        }
                        skipped += n;
                    }
                    // Only the block's raw size counts, since that is what read() would have
                    // returned for it.
                    totalSkipped += rawLength;
                }
            }

            if (finished || totalSkipped == byteCount) {
                position += totalSkipped;
                return totalSkipped;
            }

            // read() adds its own bytes to position, so only the part skipped so far is added
            // here.
            position += totalSkipped;
            while (totalSkipped < byteCount) {
                bytesToRead = (int)(byteCount - totalSkipped);
                bytesRead = read(buf, 0, bytesToRead);
                if (bytesRead == -1) {
                    break;
                }
                totalSkipped += bytesRead;
            }
            return totalSkipped;
        } finally {
            ByteBufferPool.release(buf);
        }
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void close() throws IOException {
        super.close();
        releaseBuffers();
    }

    /**
     * When encrypting, the header stream goes out once before anything else, unless the inherited
     * skipHeader flag is set. Any IOException marks the stream finished and failed instead of
     * propagating. Reads then see an end of stream, so callers must check hasError.
     */
    private void advanceBlock() {
        try {
            if (encrypting && !skipHeader && !headerSent) {
                headerSent = true;
                current = header.openHeaderStream();
                return;
            }

            if (lastBlock) {
                finished = true;
                releaseBuffers();
                return;
            }

            // When decrypting, this is the block's flag byte. When encrypting, it is the first
            // data byte, read ahead so that a -1 ends the stream without building an empty block.
            int nextByte = in.read();
            if (nextByte != -1) {
                // blockBuf is overwritten by the next block, so the previous stream is closed
                // first.
                if (current != null) {
                    current.close();
                    current = null;
                }
                if (encrypting) {
                    loadWriteBlock(nextByte);
                } else {
                    loadReadBlock(nextByte);
                }
            } else {
                finished = true;
                releaseBuffers();
            }
        } catch (IOException ex) {
            finished = true;
            failed = true;
            releaseBuffers();
        }
    }

    private void loadReadBlock(int headerByte) throws IOException {
        EncryptionBlock$ReadBlock readBlock = new EncryptionBlock$ReadBlock(header.getDelegate(), blockBuf, scratch, headerByte, in);
        // Only a plain block with a raw size of 0 has no data, and it is not counted.
        if (readBlock.dataSize() == 0) {
            current = new ByteArrayInputStream(blockBuf, 0, 0);
        } else {
            if (readBlock.isNewFormat()) {
                current = readBlock.openCipherStream(cipher, in);
            } else {
                current = readBlock.openPlainStream(in);
            }
            blockCount ++;
        }
    }

    private void loadWriteBlock(int headerByte) throws IOException {
        EncryptionBlock$WriteBlock writeBlock;
        // With ivSize 8, the blocks at indices 0, 8, 16 and so on take the cipher path.
        if (header.isBlockBoundary(blockCount)) {
            // Every ivSize-th block is encrypted.
            writeBlock = new EncryptionBlock$WriteBlock(header.getDelegate(), blockBuf, scratch, true);
            lastBlock = writeBlock.fillCipherBlock(cipherBuf, cipher, headerByte, in);
        } else {
            writeBlock = new EncryptionBlock$WriteBlock(header.getDelegate(), blockBuf, null, false);
            lastBlock = writeBlock.fillPlainBlock(headerByte, in);
        }
        writeBlock.writeSizes();
        current = writeBlock.openEncryptedStream();
        blockCount ++;
    }

    /**
     * Called on end, on failure and on close. The fields are nulled so that a later call passes
     * null instead of a buffer that was already returned.
     */
    private void releaseBuffers() {
        ByteBufferPool.release(cipherBuf);
        cipherBuf = null;

        ByteBufferPool.release(blockBuf);
        blockBuf = null;

        ByteBufferPool.release(scratch);
        scratch = null;

        ByteBufferPool.release(headerBuf);
        headerBuf = null;
    }
}

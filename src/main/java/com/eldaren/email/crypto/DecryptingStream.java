/*
 * Turns a stream that begins with a file header into plain bytes. open reads the header and picks
 * a decoder: legacy headers get an EncryptedInputStream that sees the header bytes again ahead of
 * the rest of the source, and all others get this class. Here the data is a chain of blocks.
 * advance pulls the next block through a pooled BlockReader into a shared buffer and sets current
 * to a stream over its body, and the read and skip methods drain current and call advance whenever
 * it runs dry. An IOException while opening a block ends the stream and returns its pooled
 * buffers.
 */
package com.eldaren.email.crypto;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.security.DecryptingInputStream;

class DecryptingStream extends DecryptingInputStream{
    private final FileHeader header;
    private final Cipher cipher;
    /**
     * Stream over the body of the block being read; null between blocks.
     */
    private InputStream current;
    /**
     * Plain bytes handed out so far; getDecryptedLength and decryptFile throw unless it is still
     * 0.
     */
    private long position = 0;
    /**
     * Set when a block cannot be opened, when skip hits end of stream, or on close; after that,
     * reads return -1.
     */
    private boolean ended;
    private byte[] headerBytes;
    private byte[] iv;
    private byte[] scratchA;
    private byte[] scratchB;

    // Replays the already consumed header bytes before the rest of the source.
    private static class PrefixedStream extends InputStream {
        final byte[] data;
        final int length;
        private final InputStream source;
        private int pos;

        private PrefixedStream(byte[] data, int size, InputStream source) {
            this.data = data;
            this.length = size;
            this.source = source;
            this.pos = 0;
        }

        @Override
        public int read() throws IOException {
            int val;
            // Prefix bytes are served first, and the pooled buffer goes back to SharedBufferPool
            // as soon as its last byte is read.
            if (length > pos) {
                try {
                    val = this.data[pos++] & 0xff;
                    if (length == pos) {
                        SharedBufferPool.returnBuffer(data);
                    }
                } catch (IndexOutOfBoundsException e) {
                    Logger2.logEvent(Logger2.EventType.STREAM_OUT_OF_BUFFER.name(), "size:%d, buf size: %d, pos:%d", length, data.length, pos - 1);
                    val = source.read();
                }
            } else {
                val = this.source.read();
            }

            return val;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            if (offset < 0 || count < 0 || offset + count > buffer.length) {
                Logger2.logEvent(Logger2.EventType.STREAM_OUT_OF_BUFFER.name(), "read[] buf size: %d, offset: %d, count: %d", buffer.length, offset, count);
                throw new IndexOutOfBoundsException("Out of buffer capacity.");
            }

            int num = 0;
            if (length > pos) {
                // Takes the smaller of the remaining prefix and count; e.g. with 10 prefix bytes
                // left and count 4, it copies 4 and leaves 6.
                num = length - pos;
                if (num >= count) {
                    num = count;
                }

                System.arraycopy(this.data, pos, buffer, offset, num);
                pos += num;
                if (length <= pos) {
                    SharedBufferPool.returnBuffer(data);
                }
            }

            // Tops up from the source when the prefix could not fill the request; -1 is returned
            // only if neither supplied a byte.
            if (num != count) {
                int read = source.read(buffer, offset + num, count - num);
                if (read == -1) {
                    count = num == 0 ? -1 : num;
                } else {
                    count = num + read;
                }
            }

            return count;
        }
    }

    /**
     * Builds a decrypt cipher from the EncryptionManager key and the format named in the header;
     * throws IllegalStateException when no key is loaded.
     */
    private DecryptingStream(byte[] header, final InputStream in) {
        super(in);
        this.headerBytes = header;
        this.header = FileHeader.parseHeader(headerBytes);
        byte[] keyBytes = EncryptionManager.getInstance().getKeyBytes();
        if (keyBytes == null) {
            throw new IllegalStateException("key == null");
        }
        cipher = new EncryptionManager.CipherFactory(keyBytes, this.header.getFormat().getName()).createCipher(Cipher.DECRYPT_MODE);
        // The iv field is the body buffer that advance hands to BlockReader, so it is sized to the
        // total block size.
        iv = SharedBufferPool.getExactBuffer(this.header.getTotalBlockSize());
        scratchA = SharedBufferPool.getExactBuffer(4096);
        scratchB = SharedBufferPool.getExactBuffer(8192);
    }

    /**
     * Returns null when no header could be read. Reading the header consumed its bytes, so for
     * legacy headers PrefixedStream replays them ahead of the remaining source, decrypted with the
     * AESUtilities key.
     */
    public static DecryptingInputStream open(InputStream stream) {
        DecryptingInputStream decrypt = null;
        FileHeader.HeaderReadResult headerResult = FileHeader.readHeader(stream);
        if (headerResult.length > 0) {
            if (headerResult.legacy) {
                AESUtilities aesUtilities = AESUtilities.getInstance();
                SecretKeySpec keySpec = aesUtilities.getKey();
                if (keySpec == null) {
                    throw new IllegalStateException("keySpec == null");
                }

                Cipher cipher = new EncryptionManager.CipherFactory(keySpec).createCipher(Cipher.DECRYPT_MODE);
                decrypt = new EncryptedInputStream(new PrefixedStream(headerResult.buffer, headerResult.length, stream), cipher, false);
            } else {
                decrypt = new DecryptingStream(headerResult.buffer, stream);
            }
        }

        return decrypt;
    }

    private void wipeBuffers() {
        SharedBufferPool.returnBuffer(headerBytes);
        headerBytes = null;
        SharedBufferPool.returnBuffer(iv);
        iv = null;
        SharedBufferPool.returnBuffer(scratchA);
        scratchA = null;
        SharedBufferPool.returnBuffer(scratchB);
        scratchB = null;
        SharedBufferPool.returnBuffer(headerBytes);
        headerBytes = null;
    }

    @Override
    public int available() {
        // Only says whether more data may follow, not how many bytes are ready.
        return ended ? 0 : 1;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (offset < 0 || count < 0 || offset + count > buffer.length) {
            throw new IndexOutOfBoundsException("Out of buffer capacity.");
        }

        if (!ended) {
            int length = 0;
            // Keeps filling across block boundaries; a finished block's stream is closed and the
            // next one opened, so one call can span several blocks.
            while (!ended && count > length) {
                if (current == null) {
                    advance();
                }

                if (ended || current == null) {
                    // Running out of blocks returns what was gathered so far, or -1 if nothing
                    // was.
                    return (length > 0) ? length : -1;
                }

                int read = current.read(buffer, offset + length, count - length);
                if (read != -1) {
                    position += read;
                    length += read;
                } else {
                    current.close();
                    current = null;
                }
            }

            return length;
        } else {
            return -1;
        }
    }

    @Override
    public int read() throws IOException {
        int val = -1;
        // Opens blocks until one yields a byte or advance marks the end, so empty blocks are
        // passed over.
        while (!ended) {
            if (current != null) {
                val = current.read();
                if (val != -1) {
                    break;
                }
            }

            advance();
        }

        if (!ended) {
            position++;
            return val;
        } else {
            return -1;
        }
    }

    /**
     * Computes the plain size from block headers alone and consumes the source while doing so.
     * E.g. if estimatePlainSize gives 5, four blocks of getBlockLength(true, 0) bytes are skipped
     * and counted as 4 * getDataSize(). The remaining blocks are then walked one header at a time,
     * each adding its plain length and skipping its body plus headerLength() bytes, until a block
     * has an empty body or the stream ends.
     */
    @Override
    public long getDecryptedLength() throws IOException{
        if (position > 0) {
            throw new IllegalStateException("Can not estimate from middle of stream.");
        }

        FileHeader.FormatSpec format = header.getFormat();
        long fullBlock = format.estimatePlainSize(in);
        fullBlock = Math.max(fullBlock - 1, 0);
        if (fullBlock > 0) {
            long skip = format.getBlockLength(true, 0) * fullBlock;
            long skipped = in.skip(skip);
            if (skipped != skip) {
                throw new IOException(String.format("Block is broken, skip expected: %s, actual: %s", skip, skipped));
            }
        }

        long plainSize = fullBlock * format.getDataSize();
        while (true) {
            BlockReader reader = null;
            try {
                reader = BlockReader.obtain(format, in);
                plainSize += reader.getPlainLength();
                int bodyLength = reader.bodyLength();
                if (bodyLength > 0) {
                    long toBeSkipped = bodyLength + reader.headerLength();
                    long skipped = in.skip(toBeSkipped);
                    if (skipped != toBeSkipped) {
                        throw new IOException("Block is broken.");
                    }
                }

                if (bodyLength <= 0) {
                    break;
                }
            } catch (EOFException e) {
                break;
            } finally {
                if (reader != null) {
                    reader.recycle();
                }
            }
        }

        return plainSize;
    }

    /**
     * For block formats, skips all but the last estimated block and decrypts that tail into a
     * pooled buffer. If the tail does not hold exactly getDataSize() bytes, the file is truncated
     * to 1024 plus the skipped byte count and the tail is returned; otherwise, and for formats
     * without block headers, null is returned. With an estimate of 0 or 1 the skip is not
     * positive, so nothing is skipped.
     */
    @Override
    public DecryptingInputStream.DecryptedChunk decryptFile(File file) throws IOException{
        if (position > 0) {
            throw new IllegalStateException("Can not estimate from middle of stream.");
        }

        FileHeader.FormatSpec format = header.getFormat();
        if (format.hasBlockHeader()) {
            long fullBlock = format.estimatePlainSize(in);
            long size = fullBlock - 1;
            long skip = size * format.getBlockLength(true, 0);
            if (skip > 0) {
                long skipped = in.skip(skip);
                if (skipped != skip) {
                    throw new IOException(String.format("Block is broken, skip expected: %s, actual: %s", skip, skipped));
                }
            }

            advance();
            if (ended || current == null) {
                throw new IOException("read tail block fail.");
            }

            DecryptedChunk tail = new DecryptedChunk();
            tail.data = SharedBufferPool.getExactBuffer(header.getBlockSize());
            tail.length = current.read(tail.data);
            if (tail.length != format.getDataSize()) {
                RandomAccessFile raf = new RandomAccessFile(file, "rws");
                try {
                    raf.getChannel().truncate(1024L + skip);
                } finally {
                    raf.close();
                }
                return tail;
            }
        }

        return null;
    }

    @Override
    public boolean isEncrypted() {
        return header.getFormat().hasBlockHeader();
    }

    /**
     * Skips in three stages: up to one block size is read and dropped from the current block,
     * whole blocks are then skipped from the source without decrypting while more than a block
     * size remains, and the rest goes through read. E.g. count 10000 with a 4096 block size: 4096
     * bytes are read, one block is skipped adding its plain length (say 4096), then the last 1808
     * bytes are read.
     */
    @Override
    public long skip(final long count) throws IOException {
        if (ended) {
            return 0;
        }

        long skipped = 0;
        if (current == null) {
            advance();
        }

        if (ended || current == null) {
            return skipped;
        }

        int blockSize = header.getBlockSize();

        byte[] buffer = SharedBufferPool.getBuffer(header.getTotalBlockSize());
        try {
            int read = current.read(buffer, 0, count > blockSize ? blockSize : (int) count);
            // An exhausted block stream moves on to the next block; reaching the end returns 0.
            while (read == -1) {
                advance();
                if (ended || current == null) {
                    return 0;
                }
                read = current.read(buffer, 0, count > blockSize ? blockSize : (int) count);
            }

            skipped += read;
            if (skipped == count) {
                position += skipped;
                return skipped;
            }
            BlockReader reader = null;

            // Whole blocks are skipped without decrypting them.
            while (count - skipped > blockSize) {
                reader = null;
                try {
                    reader = BlockReader.obtain(header.getFormat(), in);
                    skipped += reader.skipBody();
                } catch (EOFException e) {
                    ended = true;
                    break;
                } finally {
                    if (reader != null) {
                        reader.recycle();
                    }
                }
            }

            if (!ended && skipped != count) {
                while (skipped < count) {
                    read = read(buffer, 0, (int) (count - skipped));
                    if (read != -1) {
                        skipped += read;
                    } else {
                        break;
                    }
                }
            }

            position += skipped;
            return skipped;
        } finally {
            SharedBufferPool.returnBuffer(buffer);
        }
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * Marks the stream ended before the buffers are released, so later reads return -1 without
     * touching them.
     */
    @Override
    public void close() throws IOException {
        super.close();
        ended = true;
        if (current != null) {
            current.close();
            current = null;
        }
        wipeBuffers();
    }

    /**
     * Replaces current with a stream over the next block. The previous stream is closed first
     * because the new body is read into the same iv buffer. The reader is recycled right away,
     * since current reads from that buffer and not from the reader. Any IOException, including end
     * of stream, ends the stream and returns its buffers.
     */
    private void advance() {
        BlockReader reader = null;
        try {
            if (current != null) {
                current.close();
                current = null;
            }
            reader = BlockReader.obtain(header.getFormat(), in, cipher, iv, scratchA, scratchB);
            current = reader.openStream();
        } catch (IOException e) {
            ended = true;
            wipeBuffers();
        } finally {
            if (reader != null) {
                reader.recycle();
            }
        }
    }
}

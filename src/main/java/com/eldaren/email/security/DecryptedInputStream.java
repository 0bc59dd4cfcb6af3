/*
 * Decrypts a block-framed stream for reading. openDecrypted probes the stream header and then
 * picks one of two readers. For a legacy stream it returns a PartialCipherInputStream, with the
 * probed bytes replayed through OldBridgeInputStream. Otherwise it builds this class with a cipher
 * made from the stored key. Reads pull one DecryptBlock at a time through advanceBlock into the
 * pooled blockBuffer and readBuffer, draining each block before the next is opened.
 * getDecryptedLength and readTailBlock work only before any byte has been returned, since they
 * move the underlying stream themselves.
 */
package com.eldaren.email.security;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eldaren.email.utils.common.ByteBufferPool;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DecryptedInputStream extends com.eldaren.email.platform.security.DecryptedInputStream {
    @NonNull private final StreamHeader header;
    @NonNull private final Cipher cipher;
    private byte[] headerBytes;
    private byte[] readBuffer;

    private byte[] blockBuffer;
    private InputStream currentStream;

    /**
     * finished is set when a block cannot be opened or the stream is closed, and the read paths
     * then return -1. position counts plain bytes handed out and gates the estimating methods.
     */
    private boolean finished=false;
    private long position = 0;

    /**
     * The parsed header's version delegate chooses the cipher algorithm, and a missing key throws
     * IllegalStateException. blockBuffer is sized to the header's total block size so that one
     * whole block fits in it.
     */
    private DecryptedInputStream(@NonNull byte[] bytes, InputStream inputStream) {
        super(inputStream);
        this.headerBytes = bytes;
        this.header = StreamHeader.parseHeader(this.headerBytes);
        byte[] keyData = CipherUtilities.getInstance().getKey();
        if (keyData == null) {
            throw new IllegalStateException("key == null");
        }
        CipherUtilities.CipherBuilder cb = new CipherUtilities.CipherBuilder(keyData,
                header.getVersionDelegate().getAlgorithm());
        this.cipher = cb.createCipher(Cipher.DECRYPT_MODE);

        blockBuffer = ByteBufferPool.allocate(header.getTotalSize());
        readBuffer = ByteBufferPool.allocate(4096);
    }

    /**
     * Returns null when the header probe read no bytes. The legacy branch needs the AES key spec,
     * throwing IllegalStateException without it, and reads through PartialCipherInputStream in its
     * non-encrypting mode.
     */
    @Nullable
    public static com.eldaren.email.platform.security.DecryptedInputStream openDecrypted(@NonNull InputStream inputStream) {
        com.eldaren.email.platform.security.DecryptedInputStream DecryptedInputStream = null;
        StreamHeader.StreamHeaderInfo info = StreamHeader.readHeaderInfo(inputStream);
        if (info.readLength > 0) {
            if (info.legacy) {
                SecretKeySpec keySpec = AESUtilities.getInstance().getKeySpec();
                if (keySpec == null) {
                    throw new IllegalStateException("keySpec == null");
                }

                Cipher cipher = new CipherUtilities.CipherBuilder(keySpec)
                        .createCipher(Cipher.DECRYPT_MODE);
                DecryptedInputStream =  new PartialCipherInputStream(new OldBridgeInputStream(info.buffer, info.readLength, inputStream),
                        cipher, false);
            } else {
                DecryptedInputStream =  new DecryptedInputStream(info.buffer, inputStream);
            }
        }
        return DecryptedInputStream;
    }



    /**
     * Returns the pooled arrays and nulls the fields. It is called from close and whenever
     * advanceBlock fails.
     */
    private void releaseBuffers() {
        ByteBufferPool.recycle(headerBytes);
        headerBytes = null;

        ByteBufferPool.recycle(blockBuffer);
        blockBuffer = null;

        ByteBufferPool.recycle(readBuffer);
        readBuffer = null;

        ByteBufferPool.recycle(headerBytes);
        headerBytes = null;
    }

    /**
     * Reports 1 while unfinished as a hint that more may follow, not as an exact byte count.
     */
    @Override
    public int available(){
        return finished ? 0 : 1;
    }

    @Override
    public int read(@NonNull byte[]b, int off, int len) throws IOException {
        if (off < 0 || len < 0 || (off + len > b.length)) {
            throw new IndexOutOfBoundsException("Out of buffer capacity.");
        }

        if (!finished) {
            int has = 0;
            // Reads across block boundaries. A drained block stream is closed and nulled so the
            // next pass opens the following block. Example: len 5000 with 3000 bytes left in the
            // current block takes those 3000 and continues into the next block. If no further
            // block opens, the bytes already copied are returned, or -1 if there are none.
            while (!finished && len > has) {
                if (currentStream == null) {
                    advanceBlock();
                }

                if (finished || currentStream == null) {
                    return has > 0 ? has : -1;
                }

                int readSize = currentStream.read(b, off + has, len - has);
                if (readSize != -1) {
                    position += readSize;
                    has += readSize;
                } else {
                    currentStream.close();
                    currentStream = null;
                }
            }
            return has;
        } else {
            return -1;
        }
    }

    @Override
    public int read() throws IOException {
        int c = -1;
        while (!finished) {
            if (currentStream != null) {
                c = currentStream.read();
                if (c != -1) {
                    break;
                }
            }
            advanceBlock();
        }

        if (!finished) {
            ++position;
            return c;
        } else {
            return -1;
        }
    }

    @Override
    public long getDecryptedLength() throws IOException {
        if (position > 0) {
            throw new IllegalStateException("Can not estimate from middle of stream.");
        }
        StreamHeader.VersionDelegate versionDelegate = header.getVersionDelegate();
        long blockRead = versionDelegate.readBlockCount(in) - 1;
        blockRead = Math.max(blockRead, 0);
        if (blockRead > 0) {
            long toSkip = blockRead * versionDelegate.getBlockLength(true, 0);
            long skipped = in.skip(toSkip);
            if (skipped != toSkip) {
                throw new IOException(String.format("Block is broken, skip expected: %s, actual: %s", toSkip, skipped));
            }
        }
        long estimate = blockRead * versionDelegate.getPlainBlockSize();
        int read;
        while (true) {
            try {
                DecryptBlock decryptBlock = new DecryptBlock(versionDelegate, in);
                estimate += decryptBlock.getPlainLength();
                read = decryptBlock.getPayloadSize();
                if (read > 0) {
                    // The reserved bytes and the payload follow the header, so both are skipped to
                    // land on the next block's flag byte.
                    long toSkip = decryptBlock.getHeaderSize() + read;
                    if (in.skip(toSkip) != toSkip) {
                        throw new IOException("Block is broken.");
                    }
                }
                if (read <= 0) {
                    break;
                }
            } catch (EOFException eof) {
                break;
            }
        }
        return estimate;
    }

    @Override
    public com.eldaren.email.platform.security.DecryptedInputStream.FileTailBlock readTailBlock(File target) throws IOException {
        if (position > 0) {
            throw new IllegalStateException("Can not estimate from middle of stream.");
        }
        StreamHeader.VersionDelegate versionDelegate = header.getVersionDelegate();
        if (!versionDelegate.hasTailBlock()) {
            return null;
        }

        long blockRead = versionDelegate.readBlockCount(in) - 1;
        long toSkip = blockRead * versionDelegate.getBlockLength(true, 0);
        if (toSkip > 0) {
            long skipped = in.skip(toSkip);
            if (skipped != toSkip) {
                throw new IOException(String.format("Block is broken, skip expected: %s, actual: %s", toSkip, skipped));
            }
        }

        advanceBlock();
        if (finished || currentStream == null) {
            throw new IOException("read tail block fail.");
        }
        FileTailBlock tailBlock = new FileTailBlock();
        tailBlock.data = ByteBufferPool.allocate(header.getDataSize());
        // A single read fills the array, and its count is compared with the plain block size to
        // tell a full block from a partial one.
        tailBlock.length = currentStream.read(tailBlock.data);
        if (tailBlock.length != versionDelegate.getPlainBlockSize()) {
            // A partial tail block is cut off the file, keeping the header and the full blocks
            RandomAccessFile accessFile = new RandomAccessFile(target, "rws");
            try {
                FileChannel channel = accessFile.getChannel();
                channel.truncate(1024L + toSkip);
            } finally {
                accessFile.close();
            }
            return tailBlock;
        }

        return null;
    }

    @Override
    public boolean isEndOfStream() {
        return header.getVersionDelegate().hasTailBlock();
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        if (!finished) {
            if (currentStream == null) {
                advanceBlock();
            }

            if (finished || currentStream == null) {
                return skipped;
            }

            int payloadSize = header.getDataSize();
            byte[ ] scratch = ByteBufferPool.obtain(header.getTotalSize());
            try {
                int max = n > payloadSize ? payloadSize : (int) n;
                int readLen = currentStream.read(scratch, 0, max);
                // A drained block gives -1, so blocks are opened until one yields data or the
                // stream ends.
                while (readLen == -1) {
                    advanceBlock();
                    if (finished || currentStream == null) {
                        return skipped;
                    }
                    readLen = currentStream.read(scratch, 0, max);
                }
                skipped += readLen;
                if (skipped == n) {
                    position += skipped;
                    return skipped;
                }

                // Whole blocks are skipped without decrypting them
                while (n - skipped > payloadSize) {
                    try {
                        DecryptBlock decryptBlock = new DecryptBlock(header.getVersionDelegate(), in);
                        // skipPayload returns the header's plain length, so skipped grows by plain
                        // bytes while the input moves by cipher bytes.
                        skipped += decryptBlock.skipPayload();
                    } catch (EOFException eof) {
                        // End of stream between blocks ends the stream.
                        finished = true;
                        break;
                    }
                }

                if (finished || skipped == n) {
                    position += skipped;
                    return skipped;
                }

                // read() counts the position of the bytes it reads itself
                position += skipped;
                int stageReadSize;
                while (skipped < n) {
                    stageReadSize = read(scratch, 0,  (int) (n - skipped));
                    if (stageReadSize == -1) {
                        break;
                    }
                    skipped += stageReadSize;
                }
                return skipped;
            } finally {
                ByteBufferPool.recycle(scratch);
            }
        }

        position += skipped;
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void close() throws IOException {
        super.close();
        finished = true;
        releaseBuffers();
    }

    /**
     * Closes the previous block stream and opens the next block from in, reusing blockBuffer and
     * readBuffer. The previous block's bytes are therefore gone once this runs. Any IOException,
     * including end of stream at the flag byte, ends the stream and releases the buffers.
     */
    private void advanceBlock() {
        try {
            if (currentStream != null) {
                currentStream.close();
                currentStream = null;
            }
            currentStream = new DecryptBlock(header.getVersionDelegate(), in, cipher, blockBuffer, readBuffer)
                    .openStream();
        } catch (IOException e) {
            finished = true;
            releaseBuffers();
        }
    }

    /**
     * Replays the dataLength bytes that the header probe already took from the source, then
     * continues with the source, so the legacy reader sees the stream from its start. data goes
     * back to the pool once it has been fully replayed.
     */
    private static class OldBridgeInputStream extends InputStream {
        @NonNull final byte[] data;
        final int dataLength;
        @NonNull private final InputStream source;
        private int offset;

        OldBridgeInputStream(@NonNull byte[] data, int dataLength, @NonNull InputStream source) {
            this.data = data;
            this.dataLength = dataLength;
            this.source = source;
            offset = 0;
        }

        @Override
        public int read() throws IOException {
            int next;
            if (dataLength > offset) {
                next = data[offset++] & 0xff;
                if (dataLength == offset) {
                    ByteBufferPool.recycle(data);
                }
            } else {
                next = source.read();
            }

            return next;
        }

        @Override
        public int read(@NonNull byte[]b, int off, int len) throws IOException {
            if (off < 0 || len < 0 || (off + len > b.length)) {
                throw new IndexOutOfBoundsException("Out of buffer capacity.");
            }

            int read = 0;
            if (dataLength > offset) {
                read = dataLength-offset;
                read = read >= len ? len : read;
                System.arraycopy(data, offset, b, off, read);
                offset += read;
                if (dataLength <= offset) {
                    ByteBufferPool.recycle(data);
                }
            }

            // When the replayed bytes fall short of len, the rest comes from the source in one
            // read, and -1 is returned only if nothing was copied. Example: with 3 bytes left and
            // len 10, it copies 3 and asks the source for 7.
            if (read != len) {
                int wasRead = source.read(b, off+read, len-read);
                if (wasRead == -1) {
                    read = read == 0 ? -1 : read;
                } else {
                    read += wasRead;
                }
            }
            return read;
        }
    }

}

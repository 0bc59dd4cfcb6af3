/*
 * Reads the legacy block format in one of two modes. With encrypting false, each block is a flag
 * byte and a 2-byte big-endian size followed by the payload, deciphered when the flag is 1. With
 * encrypting true, it reads raw source bytes in chunks of up to 2048 and emits them as framed
 * blocks, passing every eighth chunk through the cipher. advance opens the next block into
 * current. End of source or an error closes the stream, and a stored IOException is rethrown by
 * later reads.
 */
package com.eldaren.email.security;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eldaren.email.utils.common.ByteBufferPool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

public class PartialCipherInputStream extends com.eldaren.email.platform.security.DecryptedInputStream {
    @NonNull private final Cipher cipher;
    private final boolean encrypting;
    @Nullable private byte[]cipherInput;
    @NonNull private byte[]blockBuffer;
    @Nullable private InputStream current;
    @NonNull private byte[]iv;

    private boolean sourceEnded = false;
    private boolean closed = false;
    private int blockIndex = 0;
    private IOException failure;

    public PartialCipherInputStream(InputStream in, @NonNull Cipher cipher, boolean encrypting) {
        super(in);
        this.cipher = cipher;
        this.encrypting = encrypting;
        allocateBuffers();
    }

    /**
     * cipherInput is needed only in encrypting mode. blockBuffer's 2100 bytes leave room beyond 3
     * header bytes plus a 2048-byte chunk.
     */
    private void allocateBuffers() {
        if (encrypting) {
            cipherInput = ByteBufferPool.allocate(2048);
        }

        blockBuffer = ByteBufferPool.allocate(2100);
        iv = ByteBufferPool.allocate(1024);
    }

    private void releaseBuffers() {
        ByteBufferPool.recycle(cipherInput);
        cipherInput = null;

        ByteBufferPool.recycle(blockBuffer);
        blockBuffer = null;

        ByteBufferPool.recycle(iv);
        iv = null;
    }

    /**
     * firstRead is the flag byte already taken by advance, and the next two bytes give the size,
     * high byte first. Example: size bytes 0x01 and 0x00 give 256.
     */
    private void readLegacyBlock(int firstRead) throws IOException {
        boolean isEncrypted = (byte)(firstRead & 0xff) == 1;

        int result = in.read();
        if (result == -1) {
            throw new IOException("Block is broken. BLOCK[POS_SIZE_HIGH]");
        }

        int payloadSize = (result&0xff)<<8&0xFF00;
        result = in.read();
        if (result == -1) {
            throw new IOException("Block is broken. BLOCK[POS_SIZE_LOW]");
        }
        payloadSize += result & 0xff;
        if (payloadSize == 0) {
            current = new ByteArrayInputStream(blockBuffer, 0, 0);
        } else {
            try {
                result = 0;
                while (result < payloadSize) {
                    int n = in.read(blockBuffer, result, payloadSize - result);
                    if (n == -1) {
                        break;
                    }
                    result += n;
                }
            } catch (ArrayIndexOutOfBoundsException outOfBoundsException) {
                throw new PartialCipherDataException("Invalid data to decrypt", outOfBoundsException);
            }
            if (result == payloadSize) {
                if (!isEncrypted) {
                    current = new ByteArrayInputStream(blockBuffer, 0, payloadSize);
                } else {
                    current = new CipherInputStream(new ByteArrayInputStream(blockBuffer, 0, payloadSize),
                            cipher, iv);
                }
            } else {
                throw new IOException("Block is broken. Expected size:" + payloadSize
                        + ", Actually size:" + result);
            }
        }
    }

    private void buildBlock(int firstRead) throws IOException {
        // Only every 8th block goes through the cipher; each block starts with a flag byte and a 2-byte size
        boolean encryptBlock = (blockIndex % 8 == 0);

        int result;
        int payloadSize;
        // firstRead becomes the first payload byte, so a block carries it plus up to 2047 more. If
        // the source has ended, this one-byte block is the last, because sourceEnded stops further
        // blocks.
        if (!encryptBlock) {
            blockBuffer[0] = 0;
            blockBuffer[3] = (byte) firstRead;
            int read = in.read(blockBuffer, 4, 2047);
            if (read == -1) {
                sourceEnded = true;
                payloadSize = 1;
            } else {
                payloadSize = read + 1;
            }
            result = payloadSize;
        } else {
            blockBuffer[0] = 1;
            cipherInput[0] = (byte) firstRead;
            int read = in.read(cipherInput, 1, 2047);
            if (read == -1) {
                sourceEnded = true;
                payloadSize = 1;
            } else {
                payloadSize = read + 1;
            }

            // The cipher output can differ in length from its input, so the header records the
            // deciphered count, not payloadSize.
            result = decryptToBuffer(payloadSize);
        }

        // Example: a result of 300 writes 0x01 and 0x2C.
        blockBuffer[1] = (byte) (result >> 8);
        blockBuffer[2] = (byte) (result & 0xFF);

        payloadSize = 3 + result;
        current = new ByteArrayInputStream(blockBuffer, 0, payloadSize);
        blockIndex++;
    }

    /**
     * Reads one byte first, so an exhausted source closes the stream without opening an empty
     * block. The old block stream is closed only after that byte arrives.
     */
    private void advance()  {
        try {
            if (!sourceEnded) {
                int firstRead = in.read();
                if (firstRead == -1) {
                    closed = true;
                    releaseBuffers();
                    return;
                }

                if (current != null) {
                    current.close();
                    current = null;
                }

                if (encrypting) {
                    buildBlock(firstRead);
                } else {
                    readLegacyBlock(firstRead);
                }
            } else {
                closed = true;
                releaseBuffers();
            }
        } catch (IOException e) {
            failure = e;
            closed = true;
            releaseBuffers();
        }
    }

    @Override
    public int read() throws IOException {
        // A stored failure is rethrown before anything else. Each advance is followed by a
        // recursive call, so every empty block adds a stack frame until a byte arrives or the
        // stream closes.
        if (failure != null) {
            throw failure;
        }
        int result = -1;
        if (!closed) {
            if (current == null) {
                advance();
                result = read();
            } else {
                result = current.read();
                if (result != -1) {
                    return result;
                } else {
                    advance();
                    result = read();
                }
            }
        }
        return result;
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        // Bad bounds throw IOException here rather than IndexOutOfBoundsException.
        if (off < 0 || len < 0 || (off + len > b.length)) {
            throw new IOException("Out of buffer capability.");
        }

        if (failure != null) {
            throw failure;
        }
        if (!closed) {
            int has = 0;
            while (!closed && len > 0) {
                if (current == null) {
                    advance();
                }

                // At the end, the bytes already copied are returned. With none, a stored failure
                // is thrown or -1 is returned.
                if (closed || current == null) {
                    if (has <= 0 && failure != null) {
                        throw failure;
                    }
                    if (has <= 0) {
                        has = -1;
                    }
                    return has;
                }

                int read = current.read(b, off, len);
                if (read == -1) {
                    advance();
                    continue;
                }
                has += read;
                off += read;
                len -= read;
            }

            return has;
        }
        return -1;
    }

    @Override
    public int available() {
        // Reports 1 as a hint that more may follow, not as a byte count.
        return sourceEnded || closed ? 0 : 1;
    }

    @Override
    public long getDecryptedLength() throws IOException {
        if (encrypting) {
            throw new IllegalStateException("Can not estimate when encrypting stream.");
        }
        byte[] temp = ByteBufferPool.obtain();
        int read;
        long total = 0;
        try {
            while (true) {
                read = read(temp);
                if (read != -1) {
                    total += read;
                } else {
                    break;
                }
            }
        } finally {
            ByteBufferPool.recycle(temp);
        }
        return total;
    }

    @Override
    public com.eldaren.email.platform.security.DecryptedInputStream.FileTailBlock readTailBlock(File targetFile) {
        return null;
    }

    @Override
    public boolean isEndOfStream() {
        return false;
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
     * Deciphers the chunk one byte at a time into blockBuffer after its 3 header bytes, and
     * returns the number of bytes written.
     */
    private int decryptToBuffer(int payloadSize) throws IOException {
        InputStream cipherStream = new CipherInputStream(new ByteArrayInputStream(cipherInput, 0, payloadSize),
                cipher, iv);
        int read  = cipherStream.read();
        int index = 3;
        while (read != -1) {
            blockBuffer[index] = (byte) read;
            read = cipherStream.read();
            index++;
        }
        return index -3;
    }
}

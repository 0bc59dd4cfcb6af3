package com.eldaren.email.utils.common;

import com.eldaren.email.app.Email;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

/**
 * PartialCipherInputStream splits the source data into blocks. In cipher mode
 * every eighth block is encrypted; in read mode the blocks are parsed and the
 * ciphered ones are decrypted.
 * </br></br>
 *
 * Logic Block Description:
 * <pre>
 * BLOCK:
 *    POS_STATE: 0 (NOT CIPHED) / 1 (CIPHED)
 *    POS_SIZE: 1 byte for high / 1 byte for low
 *    POS_DATA: block data
 * </pre>
 */
public class PartialCipherInputStream extends FilterInputStream {

    /**
     * Largest plaintext per block: the first byte read by nextBlock plus up to 2047 more.
     */
    private static final int BLOCK_MAX_SIZE = 1 << 11; // 2KB

    /**
     * Holds the 3-byte header plus up to 2097 data bytes. That is 49 bytes more than
     * BLOCK_MAX_SIZE, leaving room for ciphertext that grows past its plaintext.
     */
    private static final int BLOCK_BUFFER_SIZE = 2100;

    private static final byte BLOCK_STATE_NORMAL = 0;
    private static final byte BLOCK_STATE_CIPHED = 1;

    private static final int POS_STATE = 0;
    private static final int POS_SIZE_HIGH = 1;
    private static final int POS_SIZE_LOW = 2;
    private static final int POS_DATA = 3;

    private final boolean cipherMode; // true for Write Mode; false for Read Mode.

    /**
     * block is consists of size and data
     */
    private InputStream blockStream;
    private final Cipher cipher;

    /**
     * Buffer for cipher.
     */
    private byte[] cipherBuffer;

    /**
     * Buffer for each block.
     */
    private byte[] blockBuffer;

    /**
     * Buffer for input.
     */
    byte[] inputBuffer;

    /**
     * Set when the end of the source data has been reached.
     */
    private boolean endOfInput = false;

    /**
     * Function flag for finished all data read.
     */
    private boolean finished = false;

    /**
     * Count of blocks written; every 8th block is encrypted
     */
    private int theBlockCount = 0;

    // exceptional flag
    private boolean theFailed;

    /**
     * In cipher mode the result is the framed block list; in read mode the source must be such a
     * list.
     */
    protected PartialCipherInputStream(InputStream source, Cipher cipher, boolean cipherMode) {
        super(source);
        this.cipher = cipher;
        this.cipherMode = cipherMode;
        allocateBuffers();
    }

    /**
     * Tells whether this stream failed during operation.
     */
    public boolean isFailed() {
        return theFailed;
    }

    private void allocateBuffers() {
        if (this.cipherMode) {
            this.cipherBuffer = Email.obtainBuffer(BLOCK_MAX_SIZE);
        }

        this.blockBuffer = Email.obtainBuffer(BLOCK_BUFFER_SIZE);
        this.inputBuffer = Email.obtainBuffer(128);
    }

    private void releaseBuffers() {
        Email.recycleBuffer(this.cipherBuffer);
        this.cipherBuffer = null;
        Email.recycleBuffer(this.blockBuffer);
        this.blockBuffer = null;
        Email.recycleBuffer(inputBuffer);
        this.inputBuffer = null;
    }

    /**
     * Read mode; read an encrypted block from block list.
     */
    private void readBlock(int blockState) throws IOException {
        // blockState is the state byte from nextBlock (0..255); any value other than 1 is read as
        // plain.
        boolean isBlockCiphered = ((byte) blockState == BLOCK_STATE_CIPHED);

        int tempData = in.read();
        if (tempData == -1) {
            throw new IOException("Block is broken. BLOCK[POS_SIZE_HIGH]");
        }

        // The size is two bytes, big-endian, so 0..65535. For example, bytes 0x08 0x10 give 2064.
        int dataSize = (tempData & 0xFF) << 8 & 0xFF00;

        tempData = in.read();
        if (tempData == -1) {
            throw new IOException("Block is broken. BLOCK[POS_SIZE_LOW]");
        }

        dataSize += (tempData & 0xFF);

        // An empty block yields an empty stream, so read() moves straight on to the next block.
        if (dataSize == 0) {
            this.blockStream = new ByteArrayInputStream(blockBuffer, 0, 0);
            return;
        }

        int readCount = 0;
        try {
            // A size larger than blockBuffer can raise ArrayIndexOutOfBoundsException. That is
            // rethrown unchecked, so it reaches the caller of read() instead of setting isFailed.
            while (readCount < dataSize) {
                int count = this.in.read(this.blockBuffer, readCount, dataSize - readCount);
                if (count == -1) {
                    break;
                }
                readCount += count;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ParticalCipherDataException("Invalid data to decrypt", e);
        }
        // The whole block must be present before the source ends; a shorter result counts as a
        // broken block.
        if (readCount != dataSize) {
            throw new IOException("Block is broken. Expected size:" + dataSize +
                ", Actually size:"
                + readCount);
        }

        if (!isBlockCiphered) {
            this.blockStream = new ByteArrayInputStream(this.blockBuffer, 0, dataSize);
        } else {
            // All ciphered blocks share one Cipher; each block's doFinal leaves it reset for the
            // next block.
            this.blockStream = new DecryptInputStream(cipher).wrapBlock(this.blockBuffer,
                dataSize);
        }
    }

    /**
     * Write mode; fill a block with data and state, and add to the output stream
     */
    private void fillBlock(int first) throws IOException {

        int dataSize;
        // Blocks 0, 8, 16, ... are encrypted; theBlockCount increments once per block at the end
        // of this method.
        boolean compressed = this.theBlockCount % 8 == 0;
        if (!compressed) {
            // write to POS_DATA of the block, first byte has been read
            this.blockBuffer[POS_STATE] = BLOCK_STATE_NORMAL;
            this.blockBuffer[POS_DATA] = (byte) first;
            // Data fills indexes 3..2050 at most, within the 2100-byte buffer.
            int block = this.in.read(this.blockBuffer, POS_DATA + 1, BLOCK_MAX_SIZE - 1);
            // -1 means the source ended right after the first byte. The block carries that single
            // byte, and endOfInput stops further blocks.
            if (block == -1) {
                this.endOfInput = true;
                block = 1;
            } else {
                block++;// for data has been read;
            }
            dataSize = block;
        } else {
            this.blockBuffer[POS_STATE] = BLOCK_STATE_CIPHED;
            // write into cipher buffer, first byte has been read
            this.cipherBuffer[0] = (byte) first;
            int block = this.in.read(this.cipherBuffer, 1, BLOCK_MAX_SIZE - 1);
            if (block == -1) {
                this.endOfInput = true;
                block = 1;
            } else {
                block++;
            }
            // Ciphertext length replaces the plaintext length as the stored size.
            dataSize = cipherBlock(block);
        }
        this.blockBuffer[POS_SIZE_HIGH] = (byte) (dataSize >> 8);
        this.blockBuffer[POS_SIZE_LOW] = (byte) (dataSize & 0xFF);
        // The exposed stream covers header and data.
        dataSize += POS_DATA;
        this.blockStream = new ByteArrayInputStream(this.blockBuffer, 0, dataSize);
        this.theBlockCount++;
    }

    /**
     * Change to next block
     */
    private void nextBlock() {
        try {
            if (!this.endOfInput) {
                // In cipher mode this byte is the first data byte of the source; in read mode it
                // is the next block's state byte.
                int blockState = in.read();
                if (blockState != -1) {
                    if (this.blockStream != null) {
                        this.blockStream.close();
                        this.blockStream = null;
                    }

                    if (this.cipherMode) {
                        fillBlock(blockState);
                    } else {
                        readBlock(blockState);
                    }

                    return;
                }
            }
            this.finished = true;
            releaseBuffers();
        } catch (IOException ex) {
            this.finished = true;
            this.theFailed = true;
            releaseBuffers();
        }
    }

    /**
     * Read one byte form stream
     */
    @Override
    public int read() throws IOException {
        if (this.finished) {
            return -1;
        }

        // After nextBlock either finished is set, and the recursive call returns -1, or a fresh
        // blockStream is ready.
        if (this.blockStream == null) {
            nextBlock();
            return read(); // to do real reading
        } else {
            int bytesRead = this.blockStream.read();
            if (bytesRead != -1) {
                return bytesRead;
            } else {
                // need to change to the next block
                nextBlock();
                // do real reading
                return read();
            }
        }
    }

    //read: down read from stream, write data to dstbuffer, this is part of inputstream
    @Override
    public int read(byte[] dstBuffer, int dstOffset, int byteCount) throws IOException {
        if (in == null) {
            throw new NullPointerException("in == null");
        }

        // Copies byte by byte. It returns -1 only when nothing was delivered. A null dstBuffer
        // still consumes the bytes.
        int i = 0;
        for (; i < byteCount; i++) {
            int read = read();
            if (read == -1) {
                return i == 0 ? -1 : i;
            }
            if (dstBuffer != null) {
                dstBuffer[dstOffset + i] = (byte) read;
            }
        }

        return i;
    }

    @Override
    public void close() throws IOException {
        super.close();
        releaseBuffers();

    }

    /**
     * Read mode; decrypt an encrypted block, block partial in; data partial out.
     */
    class DecryptInputStream extends InputStream {
        private InputStream decryptedStream;
        private final Cipher cipher;

        DecryptInputStream(Cipher cipher) {
            this.cipher = cipher;
        }

        /**
         * Each call replaces the previous inner stream; the block array is wrapped, not copied.
         */
        final InputStream wrapBlock(byte[] block, int blockSize) {
            decryptedStream = new CipherInputStream(
                new ByteArrayInputStream(block,
                    0, blockSize), cipher);
            return this;
        }

        @Override
        public int read() throws IOException {
            return decryptedStream.read();
        }
    }

    /**
     * Passes the bytes of the source stream through the cipher.
     */
    class CipherInputStream extends FilterInputStream {
        private final Cipher cipher;
        private byte[] outBuffer;
        private int outPos;
        private int outLength;
        private boolean done;

        public CipherInputStream(InputStream in, Cipher cipher) {
            super(in);
            this.cipher = cipher;
        }

        /**
         * This method first tries to deliver any bytes that are available in
         * the internal output buffer. If there are no such bytes, it tries to read
         * more bytes from the source stream, (continuing to call it until enough
         * bytes are output by the cipher). Then it returns the first byte of output.
         *
         * When the end of the source stream is reached, the doFinal method
         * of the cipher object is called and its output is stored at the
         * beginning of the output buffer. In the following invocations, this
         * method just delivers these bytes.
         */
        @Override
        public int read() throws IOException {
            if (done) {
                if (outPos == outLength) {
                    Email.recycleBuffer(outBuffer);
                    outBuffer = null;
                    return -1;
                } else {
                    return outBuffer[outPos++] & 0xFF;
                }
            }

            // Refills only after every byte of the previous output has been delivered.
            if (outPos >= outLength) {
                outPos = 0;
                outLength = 0;

                // update may emit nothing while the cipher holds an incomplete block, so reading
                // continues until output appears or the source ends.
                while (outLength == 0) {
                    int byteRead;
                    // Sizes outBuffer for one full chunk of the outer 128-byte inputBuffer, which
                    // is also what the source is read into.
                    int outputSize = cipher.getOutputSize(inputBuffer.length);

                    if (outBuffer == null || outBuffer.length < outputSize) {
                        Email.recycleBuffer(outBuffer);
                        outBuffer = Email.obtainBuffer(outputSize);
                        for (int i = 0; i < outBuffer.length; i++) {
                            outBuffer[i] = 0;
                        }
                    }

                    byteRead = in.read(inputBuffer);

                    if (byteRead == -1) {
                        try {
                            outLength = cipher.doFinal(outBuffer, 0);
                        } catch (Exception e) {
                            throw new IOException("Error while finalizing cipher", e);
                        }
                        done = true;
                        break;
                    }

                    try {
                        outLength = cipher.update(inputBuffer, 0, byteRead, outBuffer, 0);
                    } catch (ShortBufferException e) {
                        // outBuffer is at least getOutputSize(inputBuffer.length), and byteRead
                        // never exceeds that length, so a short buffer is treated as impossible.
                        throw new AssertionError(e);
                    }
                }
                // If doFinal produced no bytes, this call returns -1.
                return read();
            }
            return outBuffer[outPos++] & 0xFF;
        }

        @Override
        public int read(byte[] dstBuffer, int dstOffset, int byteCount) throws IOException {
            if (in == null) {
                throw new NullPointerException("in == null");
            }

            int i = 0;

            for (; i < byteCount; i++) {
                int read = read();
                if (read == -1) {
                    return i == 0 ? -1 : i;
                }
                if (dstBuffer != null) {
                    dstBuffer[dstOffset + i] = (byte) read;
                }
            }

            return i;
        }

        @Override
        public int available() {
            return 0;
        }

        /**
         * This method closes the input stream and calls the doFinal() method of
         * the underlying cipher object. The return value of the doFinal() method
         * is discarded.
         */
        @Override
        public void close() throws IOException {
            in.close();
            try {
                // Finishing also resets the shared cipher. A GeneralSecurityException is
                // swallowed, but outBuffer is still recycled.
                cipher.doFinal();
            } catch (GeneralSecurityException e) {
                return;
            } finally {
                Email.recycleBuffer(outBuffer);
            }
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }

    /**
     * Encrypts cipherBuffer[0..dataSize) into blockBuffer from POS_DATA and returns the ciphertext
     * length. With a 16-byte padded block cipher, 2048 bytes become 2064, written to indexes
     * 3..2066.
     */
    private int cipherBlock(int dataSize) throws IOException {
        InputStream blockStream = new CipherInputStream(
            new ByteArrayInputStream(
                this.cipherBuffer, 0, dataSize),
            this.cipher);
        int i = POS_DATA;

        int read = blockStream.read();
        while (read != -1) {
            this.blockBuffer[i] = (byte) read;
            read = blockStream.read();
            i++;
        }
        return i - POS_DATA;
    }

    /**
     * Unchecked, so it is not caught by nextBlock's IOException handler.
     */
    public static class ParticalCipherDataException extends RuntimeException {
        public ParticalCipherDataException(String detail, Throwable e) {
            super(detail, e);
        }
    }
}

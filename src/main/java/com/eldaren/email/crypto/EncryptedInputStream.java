/*
 * Turns a source stream into a series of framed blocks when encrypting, or unframes such blocks
 * when decrypting, and hands the result out as an ordinary byte stream. Each frame is one marker
 * byte (1 means the payload went through the cipher, any other value means it is plain), a
 * two-byte big-endian payload length, then the payload. Blocks are produced lazily: the read
 * methods pull from currentBlock and call fillNextBlock when it runs dry, which passes control to
 * writeBlock or readBlock. Pooled buffers are taken in the constructor and handed back at end of
 * input, on failure or on close.
 */
package com.eldaren.email.crypto;

import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.platform.security.DecryptingInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

/**
 * Stream that either encrypts or decrypts its source block by block.
 */

class EncryptedInputStream extends DecryptingInputStream {
  private final Cipher cipher;
  private final boolean encrypting;

  /**
   * Stream over the block currently being handed out; null before the first fill and after close.
   */
  private InputStream currentBlock;

  /**
   * Allocated only in encrypt mode; holds the plain payload of a cipher block, with its first byte
   * at index 0, before transformBlock.
   */
  private byte[] blockBuffer;
  /**
   * Holds a whole frame (marker, length, payload) when encrypting and only the payload when
   * decrypting; a plain frame of 2048 payload bytes needs 2051 of its 2100 bytes.
   */
  private byte[] dataBuffer;
  private byte[] workBufferA;
  private byte[] workBufferB;
  /**
   * Set only by writeBlock once the source returned -1, so fillNextBlock stops without reading
   * again.
   */
  private boolean eof = false;
  private boolean finished = false;
  private int blockCount = 0;
  /**
   * An I/O error caught during a fill, rethrown by later read calls.
   */
  private IOException failure;

  EncryptedInputStream(final InputStream in, final Cipher cipher, final boolean encrypting) {
    super(in);
    this.cipher = cipher;
    this.encrypting = encrypting;
    allocateBuffers();
  }

  private void allocateBuffers() {
    if (encrypting) {
      blockBuffer = SharedBufferPool.getExactBuffer(2048);
    }
    dataBuffer = SharedBufferPool.getExactBuffer(2100);
    workBufferA = SharedBufferPool.getExactBuffer(1024);
    workBufferB = SharedBufferPool.getExactBuffer(2048);
  }

  private void releaseBuffers() {
    SharedBufferPool.returnBuffer(blockBuffer);
    blockBuffer = null;

    SharedBufferPool.returnBuffer(dataBuffer);
    dataBuffer = null;

    SharedBufferPool.returnBuffer(workBufferA);
    workBufferA = null;

    SharedBufferPool.returnBuffer(workBufferB);
    workBufferB = null;
  }

  /**
   * lowOrderBits is the marker byte already consumed by fillNextBlock, and only the value 1 routes
   * the payload through the cipher. Example: marker 1 with size bytes 0x01 0x2C gives a 300-byte
   * payload that is decrypted, while marker 0 with the same bytes gives 300 plain bytes.
   */
  private void readBlock(int lowOrderBits) throws IOException {
    final boolean isNewVersionBlock = (byte) lowOrderBits == 1;
    int lowOrderHigh = in.read();
    if (lowOrderHigh == -1) {
      throw new IOException("Block is broken. BLOCK[POS_SIZE_HIGH]");
    }
    int lowOrderLow = in.read();
    if (lowOrderLow == -1) {
      throw new IOException("Block is broken. BLOCK[POS_SIZE_LOW]");
    }
    int valSize = (lowOrderHigh & 0xff) << 8 & 0xFF00;
    valSize += lowOrderLow & 0xff;
    // A zero length yields an empty block, so the next read moves straight on to the following
    // frame.
    if (valSize == 0) {
      currentBlock = new ByteArrayInputStream(dataBuffer, 0, 0);
      return;
    }
    int read = 0;
    // A length larger than the 2100-byte dataBuffer makes the read reject the range, which is
    // reported as a cipher I/O error.
    try {
      while (read < valSize) {
        int n = in.read(dataBuffer, read, valSize - read);
        if (n == -1) {
          break;
        }
        read += n;
      }
    } catch (IndexOutOfBoundsException e) {
      throw new CipherIoException("Invalid data to decrypt", e);
    }
    // A source that ends partway through the payload gives a truncated frame.
    if (read != valSize) {
      throw new IOException("Block is broken. Expected size:" + valSize + ", Actually size:" + read);
    }

    if (!isNewVersionBlock) {
      currentBlock = new ByteArrayInputStream(dataBuffer, 0, valSize);
    } else {
      currentBlock = PooledCipherInputStream.obtain(new ByteArrayInputStream(dataBuffer, 0, valSize), cipher, workBufferA, workBufferB);
    }
  }

  /**
   * In encrypt mode lowOrderBits is the first source byte, already consumed by fillNextBlock, so
   * it goes at the front of the payload. Counting from 0, blocks 0, 8, 16 and so on get marker 1.
   * Example: a plain block that reads 2047 more bytes has a payload of 2048, size bytes 0x08 0x00
   * and a frame of 2051 bytes.
   */
  private void writeBlock(int lowOrderBits) throws IOException {
    // every eighth block is encrypted, the others are stored plain
    boolean needNewerVersion = blockCount % 8 == 0;
    int valSize;
    if (!needNewerVersion) {
      dataBuffer[0] = 0;
      dataBuffer[3] = (byte) lowOrderBits;
      valSize = in.read(dataBuffer, 4, 2047);
      // At end of source the payload is just the carried byte, and eof stops further frames after
      // this one.
      if (valSize == -1) {
        eof = true;
        valSize = 1;
      } else {
        valSize += 1;
      }
    } else {
      dataBuffer[0] = 1;
      blockBuffer[0] = (byte) lowOrderBits;
      valSize = in.read(blockBuffer, 1, 2047);
      if (valSize == -1) {
        eof = true;
        valSize = 1;
      } else {
        valSize += 1;
      }
      // The stored length is the cipher output length, not the plain length.
      valSize = transformBlock(valSize);
    }
    dataBuffer[1] = (byte) (valSize >> 8);
    dataBuffer[2] = (byte) (valSize & 0xff);
    valSize += 3;
    currentBlock = new ByteArrayInputStream(dataBuffer, 0, valSize);
    blockCount++;
  }

  /**
   * Reading one byte first detects end of input before any frame is built; when decrypting that
   * byte is the marker. An I/O error is kept in failure rather than thrown, so the read methods
   * decide when to raise it.
   */
  private void fillNextBlock() {
    try {
      if (eof) {
        finished = true;
        releaseBuffers();
        return;
      }
      int read = in.read();
      if (read == -1) {
        finished = true;
        releaseBuffers();
        return;
      }
      if (currentBlock != null) {
        currentBlock.close();
        currentBlock = null;
      }

      if (encrypting) {
        writeBlock(read);
      } else {
        readBlock(read);
      }
    } catch (IOException e) {
      failure = e;
      finished = true;
      releaseBuffers();
    }
  }

  /**
   * Single-byte read: when the block is missing or used up it fills the next one and calls itself
   * again, which returns -1 once finished or throws a failure recorded by the fill.
   */
  @Override
  public int read() throws IOException {
    if (failure != null) {
      throw failure;
    }
    int ret = -1;
    if (!finished) {
      if (currentBlock == null) {
        fillNextBlock();
      } else {
        ret = currentBlock.read();
        if (ret != -1) {
          return ret;
        } else {
          fillNextBlock();
        }
      }
      ret = read();
    }
    return ret;
  }

  /**
   * Copies across block boundaries until len is met or input ends. If a failure comes after some
   * bytes were copied, it returns the partial count and the stored failure is thrown on the next
   * call. A len of 0 returns 0 unless the stream is already finished.
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    // Bad ranges are reported as IOException rather than IndexOutOfBoundsException.
    if (off < 0 || len < 0 || len + off > b.length) {
      throw new IOException("Out of buffer capability.");
    }

    if (failure != null) {
      throw failure;
    }
    if (finished) {
      return -1;
    }
    int total = 0;
    while (!finished && len > 0) {
      if (currentBlock == null) {
        fillNextBlock();
      }
      if (finished) {
        if (total <= 0 && failure != null) {
          throw failure;
        }
        return total <= 0 ? -1 : total;
      }
      if (currentBlock == null) {
        return total <= 0 ? -1 : total;
      }
      int read = currentBlock.read(b, off, len);
      if (read == -1) {
        fillNextBlock();
        continue;
      }
      off += read;
      len -= read;
      total += read;
    }
    return total;
  }

  /**
   * A hint of whether more may follow, not a byte count.
   */
  @Override
  public int available() {
    return eof || finished ? 0 : 1;
  }

  /**
   * Counts by draining the stream through read, so afterwards the stream sits at its end and the
   * decrypted bytes have been consumed.
   */
  @Override
  public long getDecryptedLength() throws IOException {
    if (encrypting) {
      throw new IllegalStateException("Can not estimate when encrypting stream.");
    }
    byte[] buf = SharedBufferPool.getDefaultBuffer();
    long length = 0;
    int read;
    do {
      read = read(buf);
      if (read != -1) {
        length += read;
      }
    } while (read != -1);
    return length;
  }

  @Override
  public DecryptedChunk decryptFile(File folder) {
    return null;
  }

  @Override
  public boolean isEncrypted() {
    return false;
  }

  @Override
  public boolean markSupported() {
    return false;
  }

  /**
   * Closes the source first, then the open block, then returns the buffers.
   */
  @Override
  public void close() throws IOException {
    super.close();
    if (currentBlock != null) {
      currentBlock.close();
      currentBlock = null;
    }
    releaseBuffers();
  }

  /**
   * Runs the first size bytes of blockBuffer through the cipher and writes the output into
   * dataBuffer from index 3, after the marker and the two length bytes that writeBlock fills in
   * afterwards. Returns the count written; size is reused to hold each output byte.
   */
  private int transformBlock(int size) throws IOException {
    InputStream in = PooledCipherInputStream.obtain(new ByteArrayInputStream(blockBuffer, 0, size), this.cipher, workBufferA, workBufferB);
    int temp = 3;
    while ((size = in.read()) != -1) {
      dataBuffer[temp] = (byte) size;
      temp++;
    }
    in.close();
    return temp - 3;
  }
}

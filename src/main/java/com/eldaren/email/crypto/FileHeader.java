/*
 * Reads, builds and parses the fixed header of the new encrypted-file format and describes its
 * block layout. readHeader pulls in the first 1024 bytes and decides from a 32-byte magic prefix
 * whether the data is legacy. newWithPassword writes a version 3 layout into a caller-supplied raw
 * header, and parseHeader rebuilds a FormatSpec from such a header using the version byte at
 * offset 32. FormatSpec keeps the shared layout fields and their byte positions, with FormatV3 and
 * FormatV2 fixing the block sizes. ByteUtils packs big-endian 16-bit values, and BlockPosition
 * carries the per-block offsets returned by readPosition.
 */
package com.eldaren.email.crypto;

import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.log.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

class FileHeader {

  private FormatSpec format;
  private byte[] rawHeader;
  private static final byte[] MAGIC_HEADER = {
      0x4A, //J
      0x4D, //M
      0x61, //a
      0x69, //i
      0x6C, //l
      0x41, //A
      0x74, //t
      0x74, //t
      0x61, //a
      0x63, //c
      0x68, //h
      0x6D, //m
      0x65, //e
      0x6E, //n
      0x74, //t
      0x20, //space
      0x6E, //n
      0x65, //e
      0x77, //w
      0x20, //space
      0x76, //v
      0x65, //e
      0x72, //r
      0x73, //s
      0x69, //i
      0x6F, //o
      0x6E, //n
      0x20, //space
      0x2D, // -
      0x2D, // -
      0x2D, // -
      0x2D  // -
  };

  /**
   * Fills a pooled 1024-byte buffer, retrying short reads until it is full or the source ends.
   * Only a full read whose first 32 bytes equal the magic counts as new format. A shorter read
   * that matches the magic for every byte it has (up to 32) is treated as broken and given length
   * -1, while a shorter read that differs somewhere is legacy data with its real length. An empty
   * source also gives -1. The buffer goes to the caller in the result and is not returned to the
   * pool here.
   */
  static HeaderReadResult readHeader(final InputStream srcIn) {
    int read = -1;
    boolean legacy = true;
    boolean broken = false;
    byte[] buf = SharedBufferPool.getExactBuffer(1024);

    try {
      read = srcIn.read(buf);
      while (read > 0 && read < 1024) {
        int n = srcIn.read(buf, read, 1024 - read);
        if (n == -1) {
          break;
        }
        read += n;
      }
      if (read == 1024) {
        byte[] magicBuf = new byte[MAGIC_HEADER.length];
        System.arraycopy(buf, 0, magicBuf, 0, MAGIC_HEADER.length);
        legacy = !Arrays.equals(magicBuf, MAGIC_HEADER);
      } else if (read > 0) {
        // a short read that still matches the magic is a truncated new-version header
        int i = 0;
        while (true) {
          if (i >= read || i >= MAGIC_HEADER.length) {
            broken = true;
            break;
          }
          if (buf[i] != MAGIC_HEADER[i]) {
            break;
          }
          i++;
        }

        if (broken) {
          Logger2.log(Logger2.LogEvent.FILE_ENCRYPTION.name(), "Read new version encrypted file header broken. buf size = " + read);
          read = -1;
        }
      }
    } catch (IOException e) {
      // ignore
    }

    // After a swallowed I/O error, length keeps the last count (-1 if the first read failed) and
    // legacy stays true because the magic check never ran.
    HeaderReadResult result = new HeaderReadResult();
    result.buffer = buf;
    result.length = read;
    result.legacy = legacy;

    return result;
  }

  private FileHeader() {
  }

  /**
   * rawHeader must have room for every offset written, at least 82 bytes and 65 plus the password
   * length. Parsing reads 16 bytes from offset 64 and cuts at the first '@', so the password must
   * encode to at most 15 bytes and contain no '@' to come back intact.
   */
  static FileHeader newWithPassword(byte[] rawHeader, String password) {
    FileHeader header = new FileHeader();
    header.rawHeader = rawHeader;
    header.format = FormatSpec.create(3, rawHeader, password);
    return header;
  }

  /**
   * Byte 32 is the version; 2 selects FormatV2 and every other value, including unknown ones,
   * falls back to FormatV3.
   */
  static FileHeader parseHeader(byte[] header) {
    int version = header[32];
    FileHeader fileHeader = new FileHeader();
    fileHeader.rawHeader = header;
    fileHeader.format = FormatSpec.parse(version, header);
    return fileHeader;
  }


  /**
   * Returns the number of bytes written, or 0 when no raw header is held.
   */
  int writeHeader(final OutputStream out) throws IOException {
    if (rawHeader == null) {
      return 0;
    }
    out.write(rawHeader);
    out.flush();
    return rawHeader.length;
  }

  int getBlockSize() {
    return format == null ? 0 : format.dataSize;
  }

  int getTotalBlockSize() {
    return format == null ? 0 : format.blockLength;
  }

  /**
   * blockMultiple comes from byte 33 when parsed and must be non-zero. A value of 1 (V3) makes
   * every offset a boundary, while 8 (V2) accepts only multiples of 8, so 16 passes and 12 does
   * not.
   */
  boolean isBlockBoundary(int fileOffset) {
    return fileOffset % format.blockMultiple == 0;
  }

  FormatSpec getFormat() {
    return format;
  }

  /**
   * length is the byte count read, or -1 for an empty, broken or failed read; legacy is true
   * unless a full 1024-byte read began with the magic.
   */
  static class HeaderReadResult {
    byte[] buffer;
    int length;
    boolean legacy;
  }

  /**
   * Layout parameters shared by both versions; each one is stored in the header as a single byte,
   * so only its low 8 bits survive a write and parse.
   */
  static abstract class FormatSpec {
    protected int cipherMode;
    protected int keyLength;
    protected int hashLength;
    protected int saltLength;
    protected int macLength;
    protected int padding;
    protected String name;
    protected int blockMultiple;
    protected int headerOffset;
    protected int version;
    protected int blockLength;
    protected int dataSize;

    protected FormatSpec(int version) {
      this.version = version;
    }

    /**
     * name is the password; any version other than 2 builds V3.
     */
    static FormatSpec create(int version, byte[] buf, String name) {
      switch (version) {
        case 2:
          return new FormatV2(buf, name);
        case 3:
        default:
          return new FormatV3(buf, name);
      }
    }

    static FormatSpec parse(int version, byte[] buf) {
      switch (version) {
        case 2:
          return new FormatV2(buf);
        case 3:
        default:
          return new FormatV3(buf);
      }
    }

    // header layout: magic at 0..31, version at 32, then the format fields up to 41
    protected void writeFields(byte[] buf) {
      // Fixed codes are set here before being stored, replacing any values the subclass held.
      cipherMode = 0;
      keyLength = 1;
      hashLength = 2;
      saltLength = 3;
      macLength = 4;
      System.arraycopy(MAGIC_HEADER, 0, buf, 0, MAGIC_HEADER.length);
      // Byte 34 is left alone: FormatV2 writes its block count there before calling this, and
      // FormatV3 does not use it.
      buf[32] = (byte) (version & 0xFF);
      buf[33] = (byte) (blockMultiple & 0xFF);
      buf[35] = (byte) (headerOffset & 0xFF);
      buf[36] = (byte) (cipherMode & 0xFF);
      buf[37] = (byte) (keyLength & 0xFF);
      buf[38] = (byte) (hashLength & 0xFF);
      buf[39] = (byte) (saltLength & 0xFF);
      buf[40] = (byte) (macLength & 0xFF);
      buf[41] = (byte) (padding & 0xFF);
    }

    /**
     * Reverses writeFields except for byte 34 and the version, which the subclasses handle;
     * padding is read without masking, so a byte of 0x80 or more becomes negative.
     */
    protected void readFields(byte[] buf) {
      cipherMode = buf[36] & 0xFF;
      keyLength = buf[37] & 0xFF;
      hashLength = buf[38] & 0xFF;
      saltLength = buf[39] & 0xFF;
      macLength = buf[40] & 0xFF;
      padding = buf[41];

      blockMultiple = buf[33] & 0xFF;
      headerOffset = buf[35] & 0xFF;
    }

    String getName() {
      return name;
    }

    /**
     * With headers written here, V3 has padding 7 and macLength 4, giving 7 - 4 - 1 = 2, while V2
     * has padding 5, giving 0.
     */
    int getPadding() {
      return padding - macLength - 1;
    }

    int getDataSize() {
      return dataSize;
    }

    abstract int getBlockLength(boolean newEncrypt, int wantWriteSize);

    /**
     * Always consumes four bytes, and each missing one fails with an IOException that names it.
     * With newEncrypt the two pairs give position and rawPosition; otherwise both take the first
     * pair and the second pair is read but ignored. Example: bytes 0x01 0x00 0x00 0x80 give 256
     * and 128.
     */
    BlockPosition readPosition(final InputStream srcIn, boolean newEncrypt) throws IOException {
      BlockPosition blockPosition = new BlockPosition();
      blockPosition.twoSized = newEncrypt;
      int lowOrderHigh = srcIn.read();
      if (lowOrderHigh == -1) {
        throw new IOException("Block is broken. BLOCK[posSizeHigh]");
      }
      int lowOrderLow = srcIn.read();
      if (lowOrderLow == -1) {
        throw new IOException("Block is broken. BLOCK[posSizeLow]");
      }
      int rawOrderHigh = srcIn.read();
      if (rawOrderHigh == -1) {
        throw new IOException("Block is broken. BLOCK[posRawSizeHigh]");
      }
      int rawOrderLow = srcIn.read();
      if (rawOrderLow == -1) {
        throw new IOException("Block is broken. BLOCK[posRawSizeLow]");
      }
      if (newEncrypt) {
        blockPosition.position = ByteUtils.readShort(lowOrderHigh, lowOrderLow);
        blockPosition.rawPosition = ByteUtils.readShort(rawOrderHigh, rawOrderLow);
      } else {
        blockPosition.position = blockPosition.rawPosition = ByteUtils.readShort(lowOrderHigh, lowOrderLow);
      }
      return blockPosition;
    }

    abstract boolean hasBlockHeader();

    abstract long estimatePlainSize(InputStream dataIn) throws IOException;

    protected static class FormatV3 extends FormatSpec {
      private FormatV3(final byte[] buf, String password) {
        super(3);
        blockMultiple = 1;
        headerOffset = 96;
        padding = 7;
        dataSize = 3993;
        // 7 + 3993 + 96 = 4096 bytes per block.
        blockLength = padding + dataSize + headerOffset;

        name = password;
        byte[] pass = name.getBytes();
        // Password bytes use the platform default charset and start at offset 64; the '@' after
        // them marks their end for parsing.
        System.arraycopy(pass, 0, buf, 64, pass.length);
        buf[64 + pass.length] = '@';

        // Stored big-endian at offsets 80 and 81, so 3993 becomes 0x0F 0x99.
        ByteUtils.writeShort(buf, 80, dataSize);
        writeFields(buf);
      }

      private FormatV3(final byte[] buf) {
        super(3);
        readFields(buf);
        name = new String(buf, 64, 16);
        // If the 16 bytes hold no '@', indexOf gives -1 and substring throws.
        name = name.substring(0, name.indexOf('@'));
        dataSize = ByteUtils.readShort(buf[80] & 0xFF, buf[81] & 0xFF);
        // Recomputed from the parsed padding and headerOffset, giving 4096 again for a header
        // written by this code.
        blockLength = padding + dataSize + headerOffset;
      }

      @Override
      int getBlockLength(boolean newEncrypt, int wantWriteSize) {
        return blockLength;
      }

      @Override
      boolean hasBlockHeader() {
        return true;
      }

      @Override
      long estimatePlainSize(InputStream dataIn) throws IOException {
        // Integer division counts whole blocks from what available() reports, not bytes: 10000
        // available bytes give 2.
        return dataIn.available() / blockLength;
      }
    }

    protected static class FormatV2 extends FormatSpec {
      private final int dataBlocks;

      protected FormatV2(final byte[] buf, String password) {
        super(2);
        name = password;
        blockMultiple = 8;
        headerOffset = 96;
        padding = 5;
        dataBlocks = 3;
        // Three blocks of 1024 give 3072 data bytes and a block length of 5 + 3072 + 96 = 3173.
        dataSize = dataBlocks * 1024;
        blockLength = padding + dataSize + headerOffset;

        buf[34] = (byte) (dataBlocks & 0xFF);
        writeFields(buf);
      }

      protected FormatV2(byte[] buf) {
        super(2);
        readFields(buf);
        // V2 headers store no name, so a fixed one is used.
        name = "AES";
        dataBlocks = buf[34] & 0xFF;
        dataSize = dataBlocks * 1024;
        blockLength = padding + dataSize + headerOffset;
      }

      @Override
      int getBlockLength(boolean newEncrypt, int wantWriteSize) {
        // The newer scheme uses the full block length; otherwise the requested size is padded, so
        // 100 becomes 105.
        if (newEncrypt) {
          return blockLength;
        }
        return padding + wantWriteSize;
      }

      @Override
      boolean hasBlockHeader() {
        return false;
      }

      @Override
      long estimatePlainSize(InputStream dataIn) {
        return 0;
      }
    }
  }

  static class ByteUtils {
    /**
     * Big-endian; does nothing for a null buffer or one shorter than 2 bytes, but offset itself is
     * not checked.
     */
    static void writeShort(byte[] buf, int offset, int val) {
      if (buf == null || buf.length < 2) {
        return;
      }
      buf[offset] = (byte) ((val >> 8) & 0xFF);
      buf[offset + 1] = (byte) (val & 0xFF);
    }

    /**
     * Masks each byte so that negative byte values still combine correctly: (0x0F, 0x99) gives
     * 3993.
     */
    static int readShort(int b0, int b1) {
      int val = (b0 & 0xFF) << 8 & 0xFF00;
      val += b1 & 0xFF;
      return val;
    }
  }

  /**
   * Result of readPosition; twoSized records whether position and rawPosition came from separate
   * byte pairs.
   */
  static class BlockPosition {
    boolean twoSized;
    int position;
    int rawPosition;
  }
}

/*
 * Tracks the last two bytes written, so that close appends CRLF only when the data does not
 * already end with it.
 */
package com.eldaren.email.utils.email;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that makes sure the written data ends with CRLF when it is closed.
 */
public class LastTwoByteCRLFOutputSream extends FilterOutputStream {
  /**
   * Both start at -1, which matches neither CR nor LF, so an empty stream gets CRLF on close, and
   * data ending in a lone LF ends as LF CR LF.
   */
  private byte lastByte = -1;
  private byte previousByte = -1;
  public LastTwoByteCRLFOutputSream(final OutputStream out) {
    super(out);
  }

  @Override
  public void write(final byte[] buf, final int off, final int len) throws IOException {
    // Short writes go byte by byte, so previousByte keeps the earlier tail.
    if (len < 2) {
      for (int i=off; i<off+len; i++) {
        write(buf[i]);
      }
    } else {
      super.write(buf, off, len);
      lastByte = buf[off + len - 1];
      previousByte = buf[off + len - 2];
    }
  }

  @Override
  public void write(final byte[] buffer) throws IOException {
    write(buffer, 0, buffer.length);
  }

  @Override
  public void write(final int oneByte) throws IOException {
    super.write(oneByte);
    previousByte = lastByte;
    lastByte = (byte) oneByte;
  }

  @Override
  public void close() throws IOException {
    flush();
    if (previousByte != '\r' || lastByte != '\n') {
      write('\r');
      write('\n');
      flush();
    }
  }

}

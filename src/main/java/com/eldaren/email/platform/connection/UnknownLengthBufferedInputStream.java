/*
 * Buffered stream that keeps its own closed flag and turns an end-of-stream result after close
 * into an IOException. Readers such as EmailTransport.readLine can then tell a locally closed
 * transport from a server that ended the stream.
 */
package com.eldaren.email.platform.connection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

class UnknownLengthBufferedInputStream extends BufferedInputStream {
  private boolean closed = false;

  UnknownLengthBufferedInputStream(InputStream in, int size) {
    super(in, size);
  }

  @Override
  public int read() throws IOException {
    int earlier = super.read();
    if (earlier == -1) {
      checkNotClosed();
    }
    return earlier;
  }

  @Override
  public int read(byte[] bytes, int offset, int length) throws IOException {
    int earlier = super.read(bytes, offset, length);
    if (earlier == -1) {
      checkNotClosed();
    }
    return earlier;
  }

  @Override
  public void close() throws IOException {
    // Set before super.close, so the flag holds even if closing the wrapped stream throws.
    closed = true;
    super.close();
  }

  private void checkNotClosed() throws IOException {
    if (closed) {
      throw new IOException("UnknownLengthBufferedInputStream is closed");
    }
  }
}

/*
 * Wraps raw byte streams in transforming streams, one for writing and one for reading.
 */
package com.eldaren.email.platform.security;

import java.io.InputStream;
import java.io.OutputStream;

public interface CryptoStreams {
  public OutputStream wrapOutput(OutputStream raw);

  public InputStream wrapInput(InputStream raw);
}

/*
 * Feeds bytes read from the wrapped stream through a Base64Codec coder and serves the coder's
 * output. A Decoder is used by default and an Encoder when encode is true. fillBuffer reads up to
 * BUFFER_SIZE bytes, runs the coder, and points bufferPos and bufferLimit at decoder.output, which
 * reads drain before the next refill. At end of source, one finishing call is made and endOfInput
 * blocks further reads.
 */
package com.eldaren.email.codec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends FilterInputStream{
   private boolean endOfInput = false;
   /**
    * A Decoder or an Encoder, depending on the constructor flag; its output array serves as this
    * stream's buffer.
    */
   private final Base64Codec.Coder decoder;
   /**
    * Next unread index into decoder.output; when it equals bufferLimit the buffer is drained.
    */
   private int bufferPos;
   private int bufferLimit;
   private byte[] inputBuffer = new byte[BUFFER_SIZE];
   
   private static int BUFFER_SIZE = 2048;
   private static byte[] EMPTY_BYTES = new byte[0];

   public Base64InputStream(final InputStream in, final int flags) {
      this(in, flags, false);
   }

   public Base64InputStream(final InputStream in, final int flags, final boolean encode) {
      super(in);
      if (encode) {
         decoder = new Base64Codec.Encoder(flags, null);
      } else {
         decoder = new Base64Codec.Decoder(flags, null);
      }
      // Sized for one full inputBuffer, the most fillBuffer ever passes to process at once.
      decoder.output = new byte[decoder.maxOutputSize(BUFFER_SIZE)];
      bufferPos = 0;
      bufferLimit = 0;
   }

   @Override
   public boolean markSupported() {
      return false;
   }

   @Override
   public void mark(int readlimit) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void reset() {
      throw new UnsupportedOperationException();
   }

   @Override
   public void close() throws IOException {
      in.close();
      inputBuffer = null;
   }

   /**
    * Counts only bytes already produced, not what the wrapped stream still holds.
    */
   @Override
   public int available() {
      return bufferLimit - bufferPos;
   }

   /**
    * Refills at most once, so it skips no more than one buffer's worth and returns 0 when that
    * refill yields nothing.
    */
   @Override
   public long skip(final long byteCount) throws IOException {
      if (bufferPos >= bufferLimit) {
         fillBuffer();
      }
      if (bufferPos >= bufferLimit) {
         return 0L;
      } else {
         final long bytesSkipped = Math.min(byteCount, bufferLimit - bufferPos);
         bufferPos += bytesSkipped;
         return bytesSkipped;
      }
   }

   /**
    * Loops because a chunk may yield no output; -1 comes only once endOfInput is set and the
    * buffer is empty.
    */
   @Override
   public int read() throws IOException {
      while (bufferPos >= bufferLimit && !endOfInput) {
         fillBuffer();
      }
      if (bufferPos >= bufferLimit) {
         return -1;
      } else {
         return decoder.output[bufferPos++] & 0xff;
      }
   }

   /**
    * Refills only once, so it can return 0 before end of input when a chunk produced nothing.
    */
   @Override
   public int read(final byte[] b, final int offset, final int byteCount) throws IOException {
      int resultCount;
      if (bufferPos >= bufferLimit) {
         fillBuffer();
      }
      if (bufferPos >= bufferLimit) {
         resultCount = endOfInput ? -1 : 0;
      } else {
         resultCount = Math.min(byteCount, bufferLimit - bufferPos);
         System.arraycopy(decoder.output, bufferPos, b, offset, resultCount);
         bufferPos += resultCount;
      }
      return resultCount;
   }

   /**
    * Reads the next chunk of input and runs the coder over it. On return,
    * {@code decoder.output} holds the produced bytes, which may be none.
    * Throws if the coder rejects the input.
    */
   private void fillBuffer() throws IOException {
      if (endOfInput) {
         return;
      }

      final int bytesRead = in.read(inputBuffer);

      boolean readMoreBytes;
      // End of source: an empty call with finish set lets the coder complete.
      if (bytesRead == -1) {
         endOfInput = true;
         readMoreBytes = decoder.process(EMPTY_BYTES, 0, 0, true);
      } else {
         readMoreBytes = decoder.process(inputBuffer, 0, bytesRead, false);
      }
      if (!readMoreBytes) {
         throw new Base64Exception("bad base-64");
      }
      bufferLimit = decoder.outputLength;
      bufferPos = 0;
   }
}

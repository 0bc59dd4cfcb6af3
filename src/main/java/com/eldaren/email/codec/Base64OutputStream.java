/*
 * Runs written bytes through a Base64Codec coder, an Encoder by default or a Decoder when encode
 * is false, and writes the coder's output to the wrapped stream. Single bytes collect in a lazily
 * made 1024-byte buffer. Array writes first flush that buffer so that order is kept, then go to
 * the coder directly. close sends pending bytes and makes the finishing call, then closes or only
 * flushes the wrapped stream. IO failures leave unchecked through sneakyThrow.
 */
package com.eldaren.email.codec;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {
   private byte[] buffer = null;
   private int bufferPos = 0;
   private final int lineLength;
   private final Base64Codec.Coder encoder;
   
   private static byte[] EMPTY_BYTES = new byte[0];
   
   public Base64OutputStream(final OutputStream out, final int flags, final boolean encode) {
      super(out);
      // Holds the flags value, which is passed to the coder and tested for bit 0x10 in close.
      this.lineLength = flags;
      if (encode) {
         encoder = new Base64Codec.Encoder(lineLength, null);
      } else {
         encoder = new Base64Codec.Decoder(lineLength, null);
      }
   }

   public Base64OutputStream(final OutputStream out, final int flags) {
      this(out, flags, true);
   } 
   
   @Override
   public void write(final int oneByte) {
      if(buffer == null){
         buffer = new byte[1024];
      }
      // Buffer full: encode its 1024 bytes without finishing, then store this byte.
      if(bufferPos >= buffer.length){
         encodeAndWrite(buffer, 0, bufferPos, false);
         bufferPos = 0;
      }
      buffer[bufferPos++] = (byte) oneByte;
   }
   
   private void flushBuffer(){
      if(bufferPos > 0){
         encodeAndWrite(buffer, 0 , bufferPos, false);
         bufferPos = 0;
      }
   }
   @Override
   public void write(final byte[] writeBuffer, final int writeOffset, final int writeLength) {
      if(writeLength > 0){
         flushBuffer();
         encodeAndWrite(writeBuffer, writeOffset, writeLength, false);
      }
   }
   
   @Override
   public void close() {
      // The first IOException is kept and rethrown only after the wrapped stream has been closed
      // or flushed.
      IOException thrown = null;
      
      try{
         flushBuffer();
         encodeAndWrite(EMPTY_BYTES, 0, 0, true);
      } catch (Exception e){
         // the helpers rethrow checked exceptions without declaring them
         if (!(e instanceof IOException)) {
            throw sneakyThrow(e);
         }
         thrown = (IOException) e;
      }
      
      try {
         // flag 0x10 keeps the underlying stream open
         if ((lineLength & 0x10) == 0) {
            out.close();
         } else {
            out.flush();
         }
      } catch (IOException e) {
         if (thrown == null) {
            thrown = e;
         }
      }
      
      if (thrown != null) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Runs the coder over the given bytes and writes its output.
    *
    * @param buffer the input data
    * @param finish true if this is the final call
    */
   private void encodeAndWrite(final byte[] buffer,
                               final int offset,
                               final int length,
                               final boolean finish){
      // Grows the coder's output to the size maxOutputSize gives for this input before every
      // process call.
      encoder.output = ensureCapacity(encoder.output, encoder.maxOutputSize(length));
      if (!encoder.process(buffer, offset, length, finish)) {
         throw sneakyThrow(new Base64Exception("bad base-64"));
      }
      try {
         out.write(encoder.output, 0 , encoder.outputLength);
      } catch (IOException e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Returns {@code buffer} if it holds at least {@code min} bytes, else a
    * new array of length {@code min}.
    */
   private byte[] ensureCapacity(final byte[] buffer, final int min) {
      // Example: with an array of 1024 and min 800 the same array is returned; with min 1400 a new
      // 1400-byte array replaces it, and the old contents are not copied.
      return buffer == null || buffer.length < min ? new byte[min] : buffer;
   }
   
   /**
    * The cast to T is erased, so any Throwable, checked or not, leaves without a throws clause;
    * the RuntimeException return type lets callers write throw sneakyThrow(e).
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
}

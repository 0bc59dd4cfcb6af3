/*
 * Declares an abstract FilterInputStream wrapper whose subclasses must report end of stream and a
 * decrypted length, and read a tail block from a file.
 */
package com.eldaren.email.platform.security;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class DecryptedInputStream
      extends FilterInputStream
{
   protected DecryptedInputStream(InputStream in) {
      super(in);
   }

   public abstract boolean isEndOfStream();

   public abstract FileTailBlock readTailBlock(File file) throws IOException;

   public abstract long getDecryptedLength() throws IOException;

   /**
    * Plain holder with public fields and no check tying length to data.
    */
   public static class FileTailBlock {
      public int         length;
      public byte[]      data;
   }
}

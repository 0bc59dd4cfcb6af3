/*
 * Abstract FilterOutputStream wrapper that configure switches between encrypting and not, storing
 * a buffer and its length for subclasses when on.
 */
package com.eldaren.email.platform.security;

import java.io.FilterOutputStream;
import java.io.OutputStream;

public abstract class EncryptedOutputStream extends FilterOutputStream {
   protected byte[] buffer;
   protected int bufferLength;
   protected boolean encrypting = false;

   public EncryptedOutputStream(OutputStream out) {
      super(out);
   }

   public void configure(boolean encrypting, byte[] buffer, int bufferLength) {
      this.encrypting = encrypting;
      // When encrypting is false, the earlier buffer and length are kept, not cleared.
      if(this.encrypting) {
         this.buffer = buffer;
         this.bufferLength = bufferLength;
      }
   }

   public abstract boolean isEncrypting();

}

/*
 * Checked IOException subclass that the Base64 streams throw when the coder rejects input.
 */
package com.eldaren.email.codec;

import java.io.IOException;

public class Base64Exception extends IOException {
   public Base64Exception(final String detail) {
      super(detail);
   }
}

/*
 * The static helpers size a buffer, run one coder once with finish set, and trim the result to
 * outputLength. The Decoder carries a state from 0 to 5 and the bits read so far across calls. The
 * Encoder carries up to two leftover bytes and a countdown of groups left on the current line.
 */
package com.eldaren.email.codec;

/**
 * Base-64 coding (RFC 2045 / RFC 4648) with the flag bits of the platform codec: 1 no padding,
 * 2 no line wrap, 4 CRLF line ends, 8 URL-safe alphabet, 16 keeps a wrapped stream open. The
 * Encoder and Decoder work incrementally, so the stream classes feed them chunk by chunk.
 */
public class Base64Codec {
   public static final int DEFAULT = 0;
   public static final int NO_PADDING = 1;
   public static final int NO_WRAP = 2;
   public static final int CRLF = 4;
   public static final int URL_SAFE = 8;
   public static final int NO_CLOSE = 16;

   /**
    * Incremental coder: process() writes into output and sets outputLength.
    */
   public static abstract class Coder {
      public byte[] output;
      public int outputLength;

      public abstract boolean process(byte[] input, int offset, int len, boolean finish);

      public abstract int maxOutputSize(int len);
   }

   public static byte[] decode(String str, int flags) {
      return decode(str.getBytes(), flags);
   }

   public static byte[] decode(byte[] input, int flags) {
      return decode(input, 0, input.length, flags);
   }

   public static byte[] decode(byte[] input, int offset, int len, int flags) {
      // Every four accepted characters yield at most three bytes, and skipped whitespace only
      // lowers the output, so 8 characters need room for at most 6.
      Decoder decoder = new Decoder(flags, new byte[len * 3 / 4]);
      // False means an invalid character, a misplaced '=', or a single leftover character; each
      // becomes an IllegalArgumentException.
      if (!decoder.process(input, offset, len, true)) {
         throw new IllegalArgumentException("bad base-64");
      }
      // The buffer is returned as is only when exactly full; "QQ==" gets room for 3 bytes but
      // yields 1, so a trimmed copy is returned.
      if (decoder.outputLength == decoder.output.length) {
         return decoder.output;
      }
      byte[] temp = new byte[decoder.outputLength];
      System.arraycopy(decoder.output, 0, temp, 0, decoder.outputLength);
      return temp;
   }

   public static String encodeToString(byte[] input, int flags) {
      try {
         // Every Java platform must support US-ASCII, so the catch marks a case that cannot occur.
         return new String(encode(input, flags), "US-ASCII");
      } catch (java.io.UnsupportedEncodingException e) {
         throw new AssertionError(e);
      }
   }

   public static byte[] encode(byte[] input, int flags) {
      return encode(input, 0, input.length, flags);
   }

   public static byte[] encode(byte[] input, int offset, int len, int flags) {
      Encoder encoder = new Encoder(flags, null);
      encoder.output = new byte[encoder.maxOutputSize(len)];
      encoder.process(input, offset, len, true);
      if (encoder.outputLength == encoder.output.length) {
         return encoder.output;
      }
      byte[] temp = new byte[encoder.outputLength];
      System.arraycopy(encoder.output, 0, temp, 0, encoder.outputLength);
      return temp;
   }

   public static class Decoder extends Coder {
      private static final int SKIP = -1;
      private static final int EQUALS = -2;
      private static final int INVALID = -3;
      private static final int[] DECODE = table(false);
      private static final int[] DECODE_WEBSAFE = table(true);

      private static int[] table(boolean webSafe) {
         // Any byte value that is not in the alphabet, whitespace or '=' stays INVALID, and
         // process rejects it.
         int[] t = new int[256];
         java.util.Arrays.fill(t, INVALID);
         String alphabet = webSafe ? Encoder.WEBSAFE : Encoder.STANDARD;
         for (int i = 0; i < 64; i++) {
            t[alphabet.charAt(i)] = i;
         }
         t[' '] = SKIP;
         t['\t'] = SKIP;
         t['\r'] = SKIP;
         t['\n'] = SKIP;
         t['='] = EQUALS;
         return t;
      }

      private final int[] alphabet;
      // 0-3: number of sextets held in value; 4: padding seen; 5: error
      private int state;
      /**
       * Collects up to four sextets (24 bits) before they are split into three bytes.
       */
      private int value;

      /**
       * The caller sizes output; process writes from index 0 on every call, so the bytes must be
       * taken out before the next call.
       */
      public Decoder(int flags, byte[] output) {
         this.output = output;
         this.alphabet = (flags & URL_SAFE) == 0 ? DECODE : DECODE_WEBSAFE;
      }

      @Override
      public int maxOutputSize(int len) {
         return len * 3 / 4 + 10;
      }

      @Override
      public boolean process(byte[] input, int offset, int len, boolean finish) {
         // An error is final: every later call fails at once.
         if (state == 5) {
            return false;
         }
         int op = 0;
         int end = offset + len;
         for (int p = offset; p < end; p++) {
            int d = alphabet[input[p] & 0xff];
            if (d == SKIP) {
               continue;
            }
            // After padding, only more '=' or skipped whitespace may follow; any data character is
            // an error.
            if (state == 4) {
               if (d == EQUALS) {
                  continue;
               }
               state = 5;
               return false;
            }
            if (d == EQUALS) {
               // padding closes the current group
               if (state == 2) {
                  // Two sextets give 12 bits, of which the top 8 make one byte: for "QQ", the
                  // codes 16 and 16 give value 1040, and 1040 >> 4 is 65.
                  output[op++] = (byte) (value >> 4);
               } else if (state == 3) {
                  // Three sextets give 18 bits, and the top 16 make two bytes; the byte cast keeps
                  // only the low 8 bits of each shift.
                  output[op++] = (byte) (value >> 10);
                  output[op++] = (byte) (value >> 2);
               } else {
                  // '=' after zero or one sextet cannot close a valid group.
                  state = 5;
                  return false;
               }
               state = 4;
               continue;
            }
            if (d < 0) {
               state = 5;
               return false;
            }
            value = (value << 6) | d;
            state++;
            if (state == 4) {
               output[op++] = (byte) (value >> 16);
               output[op++] = (byte) (value >> 8);
               output[op++] = (byte) value;
               state = 0;
               value = 0;
            }
         }
         if (finish) {
            // an unpadded tail still yields its whole bytes
            if (state == 1) {
               // One leftover sextet carries only 6 bits, too few for a byte, so it is an error
               // even when finishing.
               state = 5;
               this.outputLength = op;
               return false;
            } else if (state == 2) {
               output[op++] = (byte) (value >> 4);
            } else if (state == 3) {
               output[op++] = (byte) (value >> 10);
               output[op++] = (byte) (value >> 2);
            }
            // This reset also clears state 4, so after a finished padded chunk the decoder accepts
            // a new stream.
            state = 0;
            value = 0;
         }
         this.outputLength = op;
         return true;
      }
   }

   public static class Encoder extends Coder {
      static final String STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
      static final String WEBSAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
      /** Groups of four output characters per line: 19 gives 76-character lines. */
      private static final int LINE_GROUPS = 19;

      private final byte[] alphabet;
      private final boolean doPadding;
      private final boolean doNewline;
      private final boolean doCr;
      /**
       * Holds up to two input bytes left from a call whose length was not a multiple of three.
       */
      private final byte[] tail = new byte[2];
      private int tailLen;
      /**
       * Counts down the groups left on the current line, starting at LINE_GROUPS.
       */
      private int count;

      public Encoder(int flags, byte[] output) {
         this.output = output;
         this.doPadding = (flags & NO_PADDING) == 0;
         this.doNewline = (flags & NO_WRAP) == 0;
         this.doCr = (flags & CRLF) != 0;
         this.alphabet = ((flags & URL_SAFE) == 0 ? STANDARD : WEBSAFE).getBytes();
         this.count = LINE_GROUPS;
      }

      @Override
      public int maxOutputSize(int len) {
         // Three bytes become four characters (a ratio of 1.33), and 1.6 also covers line ends: 57
         // bytes give 78 characters with CRLF, against a bound of 91.
         return len * 8 / 5 + 10;
      }

      private int group(int v, int op) {
         output[op++] = alphabet[(v >> 18) & 0x3f];
         output[op++] = alphabet[(v >> 12) & 0x3f];
         output[op++] = alphabet[(v >> 6) & 0x3f];
         output[op++] = alphabet[v & 0x3f];
         // A line end follows every 19th group; with NO_WRAP the counter still resets but nothing
         // is written.
         if (--count == 0) {
            if (doNewline) {
               if (doCr) {
                  output[op++] = '\r';
               }
               output[op++] = '\n';
            }
            count = LINE_GROUPS;
         }
         return op;
      }

      @Override
      public boolean process(byte[] input, int offset, int len, boolean finish) {
         int op = 0;
         int p = offset;
         int end = offset + len;
         // complete a group begun in an earlier call
         while (tailLen > 0 && tailLen < 3 && p < end) {
            if (tailLen == 2) {
               int v = ((tail[0] & 0xff) << 16) | ((tail[1] & 0xff) << 8) | (input[p++] & 0xff);
               tailLen = 0;
               op = group(v, op);
            } else {
               tail[1] = input[p++];
               tailLen = 2;
            }
         }
         while (p + 3 <= end) {
            int v = ((input[p] & 0xff) << 16) | ((input[p + 1] & 0xff) << 8) | (input[p + 2] & 0xff);
            p += 3;
            op = group(v, op);
         }
         // At most two bytes remain here, and they wait in tail for the next call or for finish.
         while (p < end) {
            tail[tailLen++] = input[p++];
         }
         if (finish) {
            if (tailLen == 1) {
               // One byte is 8 bits, shifted to 12 so that it fills two sextets with zero bits
               // after it, and "==" pads the group to four characters.
               int v = (tail[0] & 0xff) << 4;
               output[op++] = alphabet[(v >> 6) & 0x3f];
               output[op++] = alphabet[v & 0x3f];
               if (doPadding) {
                  output[op++] = '=';
                  output[op++] = '=';
               }
            } else if (tailLen == 2) {
               // Two bytes are 16 bits, shifted to 18 to fill three sextets, and one '=' pads the
               // group.
               int v = ((tail[0] & 0xff) << 10) | ((tail[1] & 0xff) << 2);
               output[op++] = alphabet[(v >> 12) & 0x3f];
               output[op++] = alphabet[(v >> 6) & 0x3f];
               output[op++] = alphabet[v & 0x3f];
               if (doPadding) {
                  output[op++] = '=';
               }
            }
            // A final line end is added unless the output already ends with one; for empty input,
            // count is still LINE_GROUPS and tailLen is 0, so the output stays empty.
            if (doNewline && (tailLen > 0 || count != LINE_GROUPS)) {
               if (doCr) {
                  output[op++] = '\r';
               }
               output[op++] = '\n';
            }
            tailLen = 0;
         }
         this.outputLength = op;
         return true;
      }
   }
}

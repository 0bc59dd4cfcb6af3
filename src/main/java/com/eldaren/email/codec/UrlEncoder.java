package com.eldaren.email.codec;

import java.io.UnsupportedEncodingException;

/**
 * Percent-encodes every char outside ASCII letters, digits, _-!.~'()* and safeChars, as UTF-8
 * bytes in uppercase hex. Example: "a b" gives "a%20b" and "é" gives "%C3%A9". Null stays null,
 * and input needing no change is returned as the same object.
 */
public class UrlEncoder {
   /**
    * Charset used to encode characters.
    */
   private static final String CHARSET_CODE = "UTF-8";

   /**
    * Hex digits table.
    */
   private static final char[] HEX_DIGITS = new char[]{
         '0', '1', '2', '3', '4', '5', '6', '7',
         '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
   };

   /**
    * Gets the url encode string of <code>input</code> with default safe characters.
    *
    * @param input the input string to be url encoded
    * @return the url encoded string
    */
   public static String encode(final String input) {
      return encode(input, null);
   }

   /**
    * Gets the url encode string of <code>input</code>.
    *
    */
   public static String encode(final String input, final String safeChars) {
      if (input == null) {
         return null;
      }
      final int length = input.length();
      int start = 0;
      StringBuilder encoded = null;
      while(start < length){
         int end = start;
         /*
          * Skip the unreserved characters.
          */
         while(end < length && isUnreserved(input.charAt(end), safeChars)){
            end++;
         }
         /*
          * Reach the end.
          */
         if(end == length){
            // start above 0 means an encoded run came first, so encoded is already set here.
            return start == 0 ? input : encoded.append(input, start, length).toString();
         }else{
            if(encoded == null){
               encoded = new StringBuilder();
            }
            if(end > start){
               encoded.append(input, start, end);
            }
            // The char at end needs encoding, so the scan for more such chars starts past it.
            start = end + 1;
            /*
             * Find the end of the run of characters that need encoding.
             */
            while (start < length) {
               if(isUnreserved(input.charAt(start), safeChars)){
                  break;
               }
               start++;
            }
            // A whole run is converted at once so a surrogate pair stays together and encodes as
            // one 4-byte UTF-8 sequence.
            final String toEncoded = input.substring(end, start);
            try {
               /*
                * Encoding with charset UTF-8.
                */
               final byte[] byteData = toEncoded.getBytes(CHARSET_CODE);
                for (final byte element : byteData) {
                   encoded.append('%');
                   // Masking first keeps each nibble in 0-15 even for negative bytes: byte 0xC3
                   // gives 'C' then '3'.
                   encoded.append(HEX_DIGITS[(element & 0xf0) >> 4]);
                   encoded.append(HEX_DIGITS[element & 0x0f]);
                }
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
         }

      }
      return encoded != null ? encoded.toString() : input;
   }

   private static boolean isUnreserved(final char charKey, final String safeChars) {
      return (charKey >= 0x41 && charKey <= 0x5a) || (charKey >= 0x61 && charKey <= 0x7a)
            || (charKey >= 0x30 && charKey <= 0x39) || "_-!.~'()*".indexOf(charKey) != -1
            || (safeChars != null && safeChars.indexOf(charKey) != -1);
   }

}

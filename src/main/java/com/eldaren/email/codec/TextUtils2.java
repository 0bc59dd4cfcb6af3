/*
 * Null-safe checks for empty text and equal content, plus a split that keeps trailing empty
 * fields.
 */
package com.eldaren.email.codec;

public class TextUtils2 {
   private static String[] EMPTY_STRINGS = new String[0];

   public static boolean isEmpty(final CharSequence text) {
      return text == null || text.length() == 0;
   }

   /**
    * Limit -1 keeps trailing empty fields, so split("a,,", ",") gives "a", "", ""; empty text
    * gives a zero-length array, not one empty string.
    */
   public static String[] split(final String text, final String regular) {
      if (text.length() == 0){
         return EMPTY_STRINGS;
      }
      return text.split(regular, -1);
   }
   
   public static boolean contentEquals(final CharSequence a, final CharSequence b) {
      if (a == b) return true;
      if (a == null || b == null) return false;

      int length = a.length();
      if (length != b.length()) return false;

      if (a instanceof String && b instanceof String) {
         return a.equals(b);
      } else {
         for (int i = 0; i < length; i++) {
            if (a.charAt(i) != b.charAt(i)) return false;
         }
         return true;
      }
   }
}

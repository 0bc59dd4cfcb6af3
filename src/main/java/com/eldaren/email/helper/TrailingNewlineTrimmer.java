/*
 * Removes a short run of trailing '\n' characters from a Spanned value and returns null for null
 * input.
 */
package com.eldaren.email.helper;

import android.text.SpannableString;
import android.text.Spanned;

public class TrailingNewlineTrimmer {
   // Strips one or two trailing newlines; longer runs are left untouched.
   public static Spanned trimTrailingNewlines(Spanned text) {
      if(text == null) {
         text = null;
      } else {
         int newlineCount = 0;

         int i;
         for(i = text.length() - 1; i >= 0; --i) {
            if(text.charAt(i) != 10) {
               break;
            }

            ++newlineCount;
         }

         // Example: "Hi\n\n" counts 2 and becomes "Hi", while "Hi\n\n\n" counts 3 and is returned
         // unchanged. A lone "\n" leaves i at -1 and becomes an empty SpannableString.
         if(newlineCount <= 2 && newlineCount != 0) {
            if(i >= 0 && newlineCount <= 2) {
               text = (Spanned)text.subSequence(0, i + 1);
            } else {
               text = new SpannableString("");
            }
         }
      }

      return text;
   }
}

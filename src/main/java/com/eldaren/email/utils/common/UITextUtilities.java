package com.eldaren.email.utils.common;

import android.text.SpannableString;
import android.text.Spanned;

public class UITextUtilities {
    /**
     * Removes one or two trailing \n characters; text with more trailing newlines is returned unchanged.
     *
     * @param text the text to trim
     * @return the trimmed text, or null if the text is null
     */
    public static Spanned trimTrailingNewlines(final Spanned text) {
        if (text == null) {
            return null;
        }

        int i = text.length() - 1;
        int extraneousNewlines = 0;
        while (i >= 0 && text.charAt(i) == '\n') {
            extraneousNewlines++;
            i--;
        }

        // For example, "a\n\n" becomes "a", "a\n\n\n" comes back unchanged, and "\n\n" becomes an
        // empty span.
        if (extraneousNewlines > 2 || extraneousNewlines == 0) {
            return text;
        }

        if (i >= 0 && extraneousNewlines <= 2) {
            // This code path kills \n from the last line of text when there are exactly two of them (or one).
            return (Spanned) text.subSequence(0, i + 1);
        } else {
            // We might get here if the body only has newlines
            return new SpannableString("");
        }
    }
}

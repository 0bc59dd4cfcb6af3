/*
 * Percent-encodes a string into a StringBuilder as UTF-8, leaving ASCII letters, digits and
 * subclass-chosen safe characters as they are. encode is the only entry point; encodeChars walks
 * the input, copying safe characters and collecting each run of other characters so appendEncoded
 * can turn the whole run into %xx bytes at once.
 */
package com.eldaren.email.eas;

import java.nio.charset.Charset;

public abstract class PercentEncoder {
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private void encodeChars(final StringBuilder dst, final String src, final Charset charset, final boolean wasInPercent) {
        if (src == null) {
            throw new NullPointerException();
        }

        // Start index of the open run of characters needing encoding, or -1 when none is open;
        // encoding whole runs keeps surrogate pairs together.
        int unencodedStart = -1;

        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);

            // Space reaches the '+' branch only if isSafeChar accepts it, otherwise it is encoded
            // as %20. Example with space unsafe: "a%2Fb c" becomes "a%2Fb%20c", and a trailing
            // "50%" becomes "50%25".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || isSafeChar(c)
                    || (c == '%' && wasInPercent && i + 2 < src.length())) {
                if (unencodedStart != -1) {
                    final String unencoded = src.substring(unencodedStart, i);
                    appendEncoded(dst, unencoded, charset);
                    unencodedStart = -1;
                }

                // An existing escape is copied as '%' plus the next two characters. A '%' without
                // two following characters is not treated as an escape.
                if (c == '%' && wasInPercent && i + 2 < src.length()) {
                    // The two characters are not checked to be hex digits, so "%zz" passes through
                    // unchanged.
                    dst.append(src, i, i + 3);
                    i += 2;
                } else if (c == ' ') {
                    dst.append('+');
                } else {
                    dst.append(c);
                }
            } else if (unencodedStart == -1) {
                unencodedStart = i;
            }
        }

        if (unencodedStart != -1) {
            final String unencoded = src.substring(unencodedStart, src.length());
            appendEncoded(dst, unencoded, charset);
        }
    }

    public final void encode(final StringBuilder dst, final String src) {
        encodeChars(dst, src, UTF_8, true);
    }

    private static void appendEncoded(final StringBuilder dst, final String src, final Charset charset) {
        final byte[] utf8Bytes = src.getBytes(charset);
        for (final byte b : utf8Bytes) {
            appendPercentByte(dst, b);
        }
    }

    private static void appendPercentByte(final StringBuilder dst, final byte b) {
        dst.append('%');
        // Bytes are formatted unsigned in lowercase hex, so é (UTF-8 bytes C3 A9) becomes %c3%a9.
        dst.append(String.format("%02x", Byte.valueOf(b)));
    }

    protected abstract boolean isSafeChar(char aChar);

}

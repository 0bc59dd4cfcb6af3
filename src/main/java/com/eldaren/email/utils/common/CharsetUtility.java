package com.eldaren.email.utils.common;

import java.nio.charset.StandardCharsets;

/**
 * Small text and byte conversions used by the protocol and logging code.
 */
public final class CharsetUtility {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private CharsetUtility() {
    }

    /** The UTF-8 bytes of the string; null gives null. */
    public static byte[] toBytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    /** Two lower-case hex digits for the low byte of b, e.g. 9 gives "09" and -1 gives "ff". */
    public static String toHexString(int b) {
        return new String(new char[]{HEX_DIGITS[(b >> 4) & 0x0f], HEX_DIGITS[b & 0x0f]});
    }

    /** Drops every CR and turns every LF into CRLF, so all line ends become CRLF. */
    public static String replaceBareLfWithCrlf(String s) {
        return s.replace("\r", "").replace("\n", "\r\n");
    }
}

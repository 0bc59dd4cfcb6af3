/*
 * Percent-encodes a string into a StringBuilder using UTF-8. Letters and digits pass through, and
 * subclasses choose other pass-through characters through isSafeChar. Consecutive characters that
 * need escaping are collected into a run and encoded together, so a surrogate pair becomes one set
 * of UTF-8 bytes.
 */
package com.eldaren.email.exchange.eas;

import java.nio.charset.Charset;

public abstract class UriCodec {
	public static final Charset utf8Charset = Charset.forName("UTF-8");
	
	abstract protected boolean isSafeChar(char c);
	
    public final void appendEncoded(StringBuilder builder, String s) {
        encode(builder, s, utf8Charset, true);
    }

	private void encode(StringBuilder builder, String s, Charset charset, boolean allowEncodedOctets) {
        if (s == null) {
            throw new NullPointerException();
        }

        // Start of the current run of characters that need escaping, or -1.
        int escapeStart = -1;
        
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' is kept only when at least two characters follow it, and whether they are hex
            // digits is not checked; in "a%2" the '%' has just one follower and becomes "%25".
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || isSafeChar(c) || c == '%' && allowEncodedOctets && i + 2 < s.length()) {
                if (escapeStart != -1) {
                    appendEncodedBytes(builder, s.substring(escapeStart, i), charset);
                    escapeStart = -1;
                }
                if (c == '%' && allowEncodedOctets && i + 2 < s.length()) {
                    // Copy an existing escape sequence unchanged.
                    builder.append(s, i, i + 3);
                    i += 2;
                } else if (c == ' ') {
                    builder.append('+');
                } else {
                    builder.append(c);
                }
            } else if (escapeStart == -1) {
                escapeStart = i;
            }
        }

        // Flushes a run that reaches the end of the string.
        if (escapeStart != -1) {
        	appendEncodedBytes(builder, s.substring(escapeStart, s.length()), charset);
        }
    }

    private static void appendEncodedBytes(StringBuilder builder, String s, Charset charset) {
        byte[] bytes = s.getBytes(charset);
        for (byte b : bytes) {
        	appendEscapedByte(builder, b);
        }
    }

    private static void appendEscapedByte(StringBuilder builder, byte b) {
        builder.append('%');
        // Byte values are formatted as unsigned lowercase hex, so "é" (bytes C3 A9) becomes
        // "%c3%a9".
        builder.append(String.format("%02x", b));
    }

}

package com.eldaren.email.encoding;

import org.apache.james.mime4j.codec.EncoderUtil;

/**
 * Writes header values for outgoing MIME: non-ASCII text as RFC 2047 encoded words, folded so
 * lines stay within 76 characters. used is the number of characters already on the first line.
 */
public class HeaderEncoder {
    /** Header lines are folded so they stay within this many characters. */
    private static final int LINE_LENGTH = 76;

    public static String encodeHeader(String value, int used) {
        if (value == null) {
            return null;
        }
        String encoded = EncoderUtil.encodeIfNecessary(value, EncoderUtil.Usage.TEXT_TOKEN, used);
        return fold(encoded, used);
    }

    /**
     * The address list is already encoded; it is only folded.
     */
    public static String foldAddressList(String addressList, int used) {
        return fold(addressList, used);
    }

    /**
     * Folds at white space so no line exceeds 76 characters; lines are joined with CRLF.
     */
    private static String fold(String text, int used) {
        if (text == null) {
            return null;
        }
        final int length = text.length();
        if (used + length <= LINE_LENGTH) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int lastLineBreak = -used;
        int wspIdx = indexOfWsp(text, 0);
        while (true) {
            if (wspIdx == length) {
                sb.append(text.substring(Math.max(0, lastLineBreak)));
                return sb.toString();
            }
            int nextWspIdx = indexOfWsp(text, wspIdx + 1);
            if (nextWspIdx - lastLineBreak > LINE_LENGTH) {
                sb.append(text.substring(Math.max(0, lastLineBreak), wspIdx));
                sb.append("\r\n");
                lastLineBreak = wspIdx;
            }
            wspIdx = nextWspIdx;
        }
    }

    private static int indexOfWsp(String s, int fromIndex) {
        final int len = s.length();
        for (int index = fromIndex; index < len; index++) {
            char c = s.charAt(index);
            if (c == ' ' || c == '\t') {
                return index;
            }
        }
        return len;
    }
}

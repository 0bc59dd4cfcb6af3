package com.eldaren.email.protocol.mime;

import com.eldaren.email.encoding.EncodedWordDecoder;

import org.apache.james.mime4j.codec.Base64InputStream;
import org.apache.james.mime4j.codec.EncoderUtil;
import org.apache.james.mime4j.codec.QuotedPrintableInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * MIME helpers: mime type matching with wildcards, transfer decoding of body streams, RFC 2047
 * header words and header folding.
 */
public class MimeUtility {
    /** Header lines are folded so they stay within this many characters. */
    private static final int LINE_LENGTH = 76;
    private static final Pattern CRLF_WSP = Pattern.compile("\r?\n(?=[ \t])");

    /**
     * True when mimeType matches matchAgainst, where "*" in the pattern matches anything, e.g.
     * "image/png" matches "image/*". Case is ignored; a null mime type never matches.
     */
    public static boolean mimeTypeMatches(String mimeType, String matchAgainst) {
        if (mimeType == null || matchAgainst == null) {
            return false;
        }
        Pattern p = Pattern.compile(matchAgainst.replaceAll("\\*", "\\.\\*"), Pattern.CASE_INSENSITIVE);
        return p.matcher(mimeType).matches();
    }

    /**
     * True when mimeType matches any of the patterns.
     */
    public static boolean mimeTypeMatches(String mimeType, String[] matchAgainst) {
        if (matchAgainst == null) {
            return false;
        }
        for (String matchType : matchAgainst) {
            if (mimeTypeMatches(mimeType, matchType)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matchesMimeType(String mimeType, String[] matchAgainst) {
        return mimeTypeMatches(mimeType, matchAgainst);
    }

    public static boolean isHtmlType(String mimeType) {
        return mimeTypeMatches(mimeType, "text/html");
    }

    public static boolean isPlainTextType(String mimeType) {
        return mimeTypeMatches(mimeType, "text/plain");
    }

    public static boolean isTextType(String mimeType) {
        return mimeTypeMatches(mimeType, "text/*");
    }

    /**
     * Wraps the stream so it yields the decoded bytes of a base64 or quoted-printable body. Other
     * encodings (7bit, 8bit, binary, none) pass the stream through.
     */
    public static InputStream decodeStream(InputStream in, String transferEncoding) {
        if (in == null || transferEncoding == null) {
            return in;
        }
        String encoding = transferEncoding.trim().toLowerCase(Locale.US);
        if ("base64".equals(encoding)) {
            return new Base64InputStream(in);
        } else if ("quoted-printable".equals(encoding)) {
            return new QuotedPrintableInputStream(in);
        }
        return in;
    }

    public static InputStream decodeTransferEncoding(InputStream in, String transferEncoding) {
        return decodeStream(in, transferEncoding);
    }

    /**
     * Reads the whole body, transfer-decoded, as text in the given charset. An unknown or missing
     * charset falls back to UTF-8 for 8-bit data and US-ASCII otherwise.
     */
    public static String readText(InputStream in, String transferEncoding, String charset)
            throws IOException {
        InputStream decoded = decodeStream(in, transferEncoding);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = decoded.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), toCharset(charset));
    }

    private static Charset toCharset(String charset) {
        if (charset != null) {
            try {
                return Charset.forName(charset.trim().replace("\"", ""));
            } catch (RuntimeException e) {
                // unknown or illegal name: use the default below
            }
        }
        return Charset.forName("UTF-8");
    }

    /**
     * Decodes RFC 2047 encoded words; text without them comes back unchanged. Null gives null.
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        String decoded = EncodedWordDecoder.decode(text);
        return decoded != null ? decoded : text;
    }

    public static String decodeText(String text) {
        return decode(text);
    }

    public static String decodeHeader(String text) {
        return decodeHeaderValue(text);
    }

    /**
     * Unfolds a raw header value (removes the line breaks before folding white space), then
     * decodes its encoded words.
     */
    public static String decodeHeaderValue(String value) {
        if (value == null) {
            return null;
        }
        return decode(CRLF_WSP.matcher(value).replaceAll(""));
    }

    /**
     * Encodes non-ASCII text as RFC 2047 words where needed, then folds the result. used is the
     * number of characters already on the first line (the header name and ": ").
     */
    public static String foldAndEncode(String text, int used) {
        if (text == null) {
            return null;
        }
        String encoded = EncoderUtil.encodeIfNecessary(text, EncoderUtil.Usage.TEXT_TOKEN, used);
        return fold(encoded, used);
    }

    /**
     * Folds a header value at white space so no line exceeds 76 characters; used is the number of
     * characters already on the first line. Lines are joined with CRLF.
     */
    public static String fold(String text, int used) {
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

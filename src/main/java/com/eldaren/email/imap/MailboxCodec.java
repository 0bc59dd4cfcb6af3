/*
 * encode walks the name once, passing printable ASCII through and collecting runs of other
 * characters in a buffer, which flush writes out as one shifted group. decode reverses this,
 * turning "&-" back into "&" and each "&...-" group back into text. Malformed groups are kept
 * verbatim rather than rejected.
 */
package com.eldaren.email.imap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * IMAP mailbox names in modified UTF-7 (RFC 3501 section 5.1.3): printable ASCII stands for
 * itself, "&" is written "&-", and other characters go as "&" + modified BASE64 of UTF-16 + "-".
 */
public class MailboxCodec {

    public static String encode(String name) {
        StringBuilder out = new StringBuilder();
        StringBuilder pending = new StringBuilder();
        for (int i = 0, len = name.length(); i < len; i++) {
            char ch = name.charAt(i);
            if (ch >= 0x20 && ch <= 0x7e) {
                // Flushing before each printable character keeps every non-ASCII run as one
                // contiguous group in its original position.
                flush(pending, out);
                out.append(ch == '&' ? "&-" : String.valueOf(ch));
            } else {
                pending.append(ch);
            }
        }
        flush(pending, out);
        return out.toString();
    }

    private static void flush(StringBuilder pending, StringBuilder out) {
        if (pending.length() > 0) {
            byte[] utf16 = pending.toString().getBytes(StandardCharsets.UTF_16BE);
            String base64 = Base64.getEncoder().withoutPadding().encodeToString(utf16);
            // Modified BASE64 uses ',' for '/'; "é", for example, gives UTF-16BE bytes 00 E9, then
            // BASE64 "AOk", then the output "&AOk-".
            out.append('&').append(base64.replace('/', ',')).append('-');
            pending.setLength(0);
        }
    }

    public static String decode(String name) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        int len = name.length();
        while (i < len) {
            char ch = name.charAt(i);
            if (ch != '&') {
                out.append(ch);
                i++;
                continue;
            }
            int end = name.indexOf('-', i + 1);
            if (end < 0) {
                // no closing '-': the rest is kept as it is
                out.append(name.substring(i));
                break;
            }
            if (end == i + 1) {
                out.append('&');
            } else {
                String base64 = name.substring(i + 1, end).replace(',', '/');
                try {
                    // pad restores '=' up to a multiple of four; a group whose length is 1 mod 4
                    // is still invalid and ends up in the catch.
                    byte[] utf16 = Base64.getDecoder().decode(pad(base64));
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // A trailing odd byte cannot form a UTF-16 unit and is dropped.
                    bytes.write(utf16, 0, utf16.length - (utf16.length % 2));
                    out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_16BE));
                } catch (IllegalArgumentException e) {
                    // An undecodable group is copied through as written, with its '&' and '-'.
                    out.append(name, i, end + 1);
                }
            }
            i = end + 1;
        }
        return out.toString();
    }

    private static String pad(String base64) {
        StringBuilder sb = new StringBuilder(base64);
        while (sb.length() % 4 != 0) {
            sb.append('=');
        }
        return sb.toString();
    }
}

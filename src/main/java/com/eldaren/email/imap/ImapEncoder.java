package com.eldaren.email.imap;

/**
 * Encodes command arguments for the IMAP wire format (RFC 3501 section 4.3).
 */
public class ImapEncoder {

    public static class Literal {
        /**
         * Gives the value as a quoted string, with backslash and double quote escaped.
         */
        public static String encode(String value) {
            return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
    }
}

/*
 * Checked IOException subtype raised by the IMAP response parsers for malformed or truncated
 * input.
 */
package com.eldaren.email.imap.response;

import java.io.IOException;

public class ImapParseException extends IOException {

    public ImapParseException() {
    }

    public ImapParseException(String detailMessage) {
        super(detailMessage);
    }
}

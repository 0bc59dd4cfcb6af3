/*
 * IMAP exception built from a detail message alone, with no cause.
 */
package com.eldaren.email.imap.exception;

public class ImapProtocolException extends ImapException {
    public ImapProtocolException(String detailMessage) {
        super(detailMessage);
    }
}

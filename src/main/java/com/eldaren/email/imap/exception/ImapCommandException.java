/*
 * IMAP exception built from a message only, with no cause.
 */
package com.eldaren.email.imap.exception;

public class ImapCommandException extends ImapException {
    public ImapCommandException(String detailMessage) {
        super(detailMessage);
    }
}

/*
 * Signals a BAD completion, and also a NO reply to STARTTLS.
 */
package com.eldaren.email.imap.exception;

public class BadResponseException extends ImapException {
    public BadResponseException(String message) {
        super(message);
    }
}

/*
 * Thrown by ResponseParser for a bad literal length or an empty atom.
 */
package com.eldaren.email.imap.exception;

public class ImapParseException extends ImapException {
    public ImapParseException(String message) {
        super(message);
    }
}

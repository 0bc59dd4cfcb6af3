/*
 * Signals a NO completion from the server for a command.
 */
package com.eldaren.email.imap.exception;

public class NoResponseException extends ImapException {
    public NoResponseException(String message) {
        super(message);
    }
}

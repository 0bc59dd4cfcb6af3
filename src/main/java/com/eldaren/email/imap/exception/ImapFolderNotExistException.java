/*
 * An ImapException subtype that carries only a message string.
 */
package com.eldaren.email.imap.exception;

public class ImapFolderNotExistException extends ImapException {
    public ImapFolderNotExistException(String message) {
        super(message);
    }
}

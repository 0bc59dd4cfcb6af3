/*
 * An ImapException subtype that carries only a message string.
 */
package com.eldaren.email.imap.exception;

public class ImapCmdFailException extends ImapException {

    public ImapCmdFailException(String msg) {
        super(msg);
    }
}

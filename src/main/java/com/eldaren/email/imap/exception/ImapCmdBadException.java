/*
 * Thrown by readCommandResponses when a tagged completion is BAD.
 */
package com.eldaren.email.imap.exception;

public class ImapCmdBadException extends ImapException {

    public ImapCmdBadException(String msg) {
        super(msg);
    }

}

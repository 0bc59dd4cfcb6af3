/*
 * Root of the IMAP exceptions; the message-only constructor passes a null cause to the
 * two-argument one.
 */
package com.eldaren.email.imap.exception;

import com.eldaren.email.exception.BaseMailException;

public class ImapException extends BaseMailException {

    public ImapException(String detailMessage) {
        this(detailMessage, null);
    }

    public ImapException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}

/*
 * MailException subtype taking a message and an optional cause.
 */
package com.eldaren.email.exception;

public class MailStateException extends MailException {
    public MailStateException(String msg) {
        super(msg);
    }

    public MailStateException(String msg, Throwable e) {
        super(msg, e);
    }
}

/*
 * General mail error with message, message-plus-cause and cause-only forms;
 * CertificateVerifyException and MailStateException extend it.
 */
package com.eldaren.email.exception;

public class MailException extends BaseMailException {
    public MailException(String msg) {
        super(msg);
    }

    public MailException(String msg, Throwable e) {
        super(msg, e);
    }

    public MailException(Throwable e) {
        super(e);
    }
}

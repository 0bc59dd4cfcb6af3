/*
 * Signals SMTP text that could not be parsed; it carries only a message.
 */
package com.eldaren.email.smtp.exception;

/**
 * SMTP解析异常
 */
public class SmtpParseException extends SmtpException {
    public SmtpParseException(String message) {
        super(message);
    }
}

/*
 * Base of the SMTP exceptions; it only passes a message to EmailException.
 */
package com.eldaren.email.smtp.exception;

import com.eldaren.email.api.exception.EmailException;

public class SmtpException extends EmailException {
    public SmtpException(String message) {
        super(message);
    }
}

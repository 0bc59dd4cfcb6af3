/*
 * SMTP exception for command errors, carrying only a reason message.
 */
package com.eldaren.email.smtp.exception;

public class SmtpCmdErrorException extends SmtpException {
    public SmtpCmdErrorException(String reason) {
        super(reason);
    }
}

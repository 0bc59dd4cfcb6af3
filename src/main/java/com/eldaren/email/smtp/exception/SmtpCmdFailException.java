/*
 * SMTP exception for failed commands, carrying only a reason message.
 */
package com.eldaren.email.smtp.exception;

public class SmtpCmdFailException extends SmtpException {
    public SmtpCmdFailException(String reason) {
        super(reason);
    }
}

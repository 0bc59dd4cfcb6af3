/*
 * Command error that also records the recipient address it concerns.
 */
package com.eldaren.email.smtp.exception;

public class SmtpRcptException extends SmtpCmdErrorException {

    private final String recipient;

    public SmtpRcptException(String reason, String recipient) {
        super(reason);
        this.recipient = recipient;
    }

}

/*
 * An SMTP reply failure, carrying a category plus the detail text the factory got from the parser.
 */
package com.eldaren.email.smtp.exception;

/**
 * SMTP响应异常
 */
public class SmtpResponseException extends SmtpException {
    ExceptionType type;
    String detail;

    public SmtpResponseException(String message, ExceptionType type, String detail) {
        super(message);

        this.type = type;
        this.detail = detail;
    }

    public ExceptionType getType() {
        return type;
    }

    /**
     * Returns the parser's detail text, not a numeric code, and returns null when the factory fell
     * back on the temporary-failure check.
     */
    @Override
    public String getErrorCode() {
        return detail;
    }

    public enum ExceptionType{
        INVALID_USER_PASSWORD, PROTOCOL_DISABLE, LOGIN_FAIL_TOO_MANY, ERROR_RESPONSE, FAIL_RESPONSE, CONTENT_ERROR_RESPONSE, EXCEED_SIZE_LIMIT
    }
}

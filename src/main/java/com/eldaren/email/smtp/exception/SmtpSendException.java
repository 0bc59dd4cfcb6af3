/*
 * Wraps an SmtpResponseException as a SendException. It keeps the message and the detail as the
 * error code, and translates the SMTP category into the send-side ExceptionType.
 */
package com.eldaren.email.smtp.exception;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.protocol.SendException;

public class SmtpSendException extends SendException {
    public SmtpSendException(String message, ExceptionType exceptionType, String errorCode) {
        super(message, exceptionType, errorCode);
    }

    public SmtpSendException(SmtpResponseException e) {
        this(e.getMessage(), mapExceptionType(e), e.getErrorCode());
    }

    /**
     * The error, fail, content-error and size-limit categories map by name. The three
     * login-related categories reach the default branch, which logs an error and returns the
     * initial ERROR_RESPONSE.
     */
    private static ExceptionType mapExceptionType(SmtpResponseException e) {
        ExceptionType type = ExceptionType.ERROR_RESPONSE;
        switch (e.getType()) {
            case ERROR_RESPONSE:
                type = ExceptionType.ERROR_RESPONSE;
                break;
            case FAIL_RESPONSE:
                type = ExceptionType.FAIL_RESPONSE;
                break;
            case CONTENT_ERROR_RESPONSE:
                type = ExceptionType.CONTENT_ERROR_RESPONSE;
                break;
            case EXCEED_SIZE_LIMIT:
                type = ExceptionType.EXCEED_SIZE_LIMIT;
                break;
            default:
                LogUtils.e("JadeMail", "在非登录命令中出现了登录异常响应");
                break;
        }

        return type;
    }
}

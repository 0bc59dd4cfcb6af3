/*
 * Represents an authentication failure that records the protocol it happened on, a detail text and
 * a failure category. Only the constructor taking an ExceptionType sets the category and passes an
 * error code up to EmailException. The other two constructors leave the category at UNKNOWN. The
 * first two constructors copy the message into detail, while the cause-taking one keeps a
 * separately supplied detail.
 */
package com.eldaren.email.api.exception;

import com.eldaren.email.api.protocol.ProtocolType;

public class AuthenticationException extends EmailException {

    public static enum ExceptionType{
        INVALID_USER_PASSWORD,
        PROTOCOL_DISABLE,
        LOGIN_FAIL_TOO_MANY,
        EXPIRED_AUTHORIZATION,
        UNKNOWN
    }

    private final ProtocolType protocol;
    private final String detail;
    /**
     * Stays UNKNOWN unless the four-argument constructor sets it; passing null there leaves it
     * null.
     */
    private ExceptionType exceptionType = ExceptionType.UNKNOWN;

    public AuthenticationException(String message, ExceptionType exceptionType, String errorCode, ProtocolType protocol) {
        super(message, errorCode);
        this.exceptionType = exceptionType;
        this.detail = message;
        this.protocol = protocol;
    }

    public AuthenticationException(String message, ProtocolType protocol) {
        super(message);
        this.detail = message;
        this.protocol = protocol;
    }

    public AuthenticationException(String message, Throwable cause, String detail, ProtocolType protocol) {
        super(message, cause);
        this.detail = detail;
        this.protocol = protocol;
    }

    public ProtocolType getProtocol() {
        return protocol;
    }

    public String getDetail() {
        return detail;
    }

    public ExceptionType getExceptionType(){
        return exceptionType;
    }
}

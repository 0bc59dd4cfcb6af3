/*
 * Email failure when STARTTLS is not supported, with a message and optionally the underlying
 * cause.
 */
package com.eldaren.email.api.exception;

public class StartTlsUnsupportedException extends EmailException {

    public StartTlsUnsupportedException(String message) {
        super(message);
    }

    public StartTlsUnsupportedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}

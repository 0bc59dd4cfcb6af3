/*
 * Email failure about user credentials, with a message and optionally the underlying cause.
 */
package com.eldaren.email.api.exception;

public class UserPasswordException extends EmailException {

    public UserPasswordException(String detailMessage) {
        super(detailMessage);
    }

    public UserPasswordException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}

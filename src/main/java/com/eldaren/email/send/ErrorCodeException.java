/*
 * A LoginException copy that keeps the original's message, error key and account, sets it as the
 * cause, and adds a numeric error code, -1 when none is given.
 */
package com.eldaren.email.send;

import com.eldaren.email.exception.LoginException;

public class ErrorCodeException extends LoginException {
    private long errorCode;
    public ErrorCodeException(long errorCode, LoginException e) {
        super(e.getMessage(), e, e.getErrorKey(), e.getAccount());
        this.errorCode = errorCode;
    }

    public ErrorCodeException(LoginException e) {
        this(-1, e);
    }

    public long getErrorCode() {
        return this.errorCode;
    }
}

/*
 * Carries a message plus a long retryAfter value that callers read back unchanged.
 */
package com.eldaren.email.exception;

public class RetryException extends BaseMailException {
    private final long retryAfter;

    public RetryException(String msg, long retryAfter) {
        super(msg);
        this.retryAfter = retryAfter;
    }

    public long getRetryAfter() {
        return retryAfter;
    }
}

/*
 * IMAP exception that also records whether the failed operation may be retried; the flag-only
 * constructor leaves the message and cause null.
 */
package com.eldaren.email.imap.exception;

public class RetryableException extends ImapException {
    private boolean retryable;

    public RetryableException(boolean retryable, String detailMessage) {
        this(retryable, detailMessage, null);
    }

    public RetryableException(boolean retryable, String detailMessage, Throwable cause) {
        super(detailMessage ,cause);
        this.retryable = retryable;
    }

    public RetryableException(boolean retryable) {
        this(retryable, null);
    }
}

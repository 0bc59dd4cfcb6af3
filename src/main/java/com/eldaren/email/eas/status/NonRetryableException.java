package com.eldaren.email.eas.status;

/**
 * A status that sending the same request again cannot change (an invalid request or item);
 * callers give the operation up instead of retrying it.
 */
public class NonRetryableException extends EasStatusException {
    public NonRetryableException(int code, String message) {
        super(code, message);
    }
}

/*
 * Unchecked exception whose code and message are kept in its own fields rather than passed to
 * RuntimeException, so getMessage returns null and getErrorMessage must be used instead.
 */
package com.eldaren.email.upgrade.check;

public class UpgradeException extends RuntimeException{
    private int code;
    private String message;

    public UpgradeException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }
}

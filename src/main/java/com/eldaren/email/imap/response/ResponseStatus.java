/*
 * Lists the reply statuses and maps text to them.
 */
package com.eldaren.email.imap.response;

/**
 * 相应响应的Imap状态码。
 */
public enum ResponseStatus {
    OK, NO, BAD, BYE, PREAUTH;

    /**
     * Matches names case-insensitively, so "ok" gives OK. Unmatched text or null returns null,
     * unlike the UNKNOWN fallback in ResponseCode.
     */
    public static ResponseStatus fromString(String s) {
        for (ResponseStatus status : values()) {
            if (status.name().equalsIgnoreCase(s)) {
                return status;
            }
        }
        return null;
    }
}

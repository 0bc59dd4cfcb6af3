/*
 * Status exception carrying a numeric code plus an optional item and message. toString appends "
 * item:" and " message:" only for non-null values, and getMessage returns the same text. So code
 * 113 with message "113 (MailboxQuotaExceeded)" reads "status:113 message:113
 * (MailboxQuotaExceeded)". The one-argument constructor leaves both null, giving just
 * "status:113".
 */
package com.eldaren.email.eas.status;

import com.eldaren.email.eas.EasException;

public class EasStatusException extends EasException {
    private final int code;
    private final String item;
    private final String message;

    public EasStatusException(int code) {
        this(code, null);
    }

    public EasStatusException(int code, String message) {
        this(code, null, message);
    }

    public EasStatusException(int code, String item, String message) {
        this.code = code;
        this.item = item;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("status:");
        builder.append(code);
        if(item != null) {
            builder.append(" item:");
            builder.append(item);
        }
        if(message != null) {
            builder.append(" message:");
            builder.append(message);
        }

        return builder.toString();
    }

    @Override
    public String getMessage() {
        return toString();
    }
}

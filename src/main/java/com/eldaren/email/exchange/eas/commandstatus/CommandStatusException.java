package com.eldaren.email.exchange.eas.commandstatus;

import com.eldaren.email.eas.EasException;

/**
 * A command answered with a status other than success; the subclasses name the statuses that
 * callers treat apart.
 */
public class CommandStatusException extends EasException {
    private final int statusCode;

    public CommandStatusException(int statusCode) {
        this(statusCode, "status " + statusCode);
    }

    public CommandStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

/*
 * Lets callers catch a bad sync key status separately, keeping its numeric code.
 */
package com.eldaren.email.exchange.eas.commandstatus;

public class BadSyncKeyException extends CommandStatusException {

    public BadSyncKeyException(final int status) {
        super(status);
    }
}

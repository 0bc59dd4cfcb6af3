package com.eldaren.email.eas;

/**
 * A Sync the server answered in a way the client cannot continue from (for example an initial
 * sync key returned for a folder that was already synced).
 */
public class EasSyncException extends EasException {
    public EasSyncException(String message) {
        super(message);
    }
}

/*
 * A mail exception that carries the folder a sync failed on and an optional error code.
 */
package com.eldaren.email.sync;

import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.sync.model.Folder;

public class SyncException extends BaseMailException{
    private Folder syncError;
    /**
     * Stays -1 when the two-argument constructor is used.
     */
    private int errorCode = -1;

    public SyncException(String msg, Folder target) {
        super(msg);
        this.syncError = target;
    }

    public SyncException(String msg, Folder target, int code) {
        super(msg);
        this.syncError = target;
        this.errorCode = code;
    }

    public Folder getSyncError() {
        return syncError;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

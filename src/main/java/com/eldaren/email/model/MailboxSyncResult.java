/*
 * Holds the outcome of one mailbox sync as a status and an optional error. The two-argument
 * constructor and the setters are package-private, so only classes in this package can change a
 * result.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IMailboxSyncResult;
import com.eldaren.email.api.model.MailboxSyncStatus;

public class MailboxSyncResult implements IMailboxSyncResult {
    private MailboxSyncStatus status;
    private Throwable error;


    /**
     * A fresh result reports NONE and carries no error until package code sets them.
     */
    public MailboxSyncResult() {
        this.status = MailboxSyncStatus.NONE;
        this.error = null;
    }

    MailboxSyncResult(MailboxSyncStatus status, Throwable error) {
        this.status = status;
        this.error = error;
    }

    @Override
    public MailboxSyncStatus getStatus() {
        return status;
    }

    void setStatus(MailboxSyncStatus status) {
        this.status = status;
    }

    void setError(Throwable error) {
        this.error = error;
    }
}

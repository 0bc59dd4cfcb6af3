package com.eldaren.email.job;

import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.model.Mailbox;

import java.io.IOException;

/**
 * Syncs the messages of one mailbox and keeps track of its sync window; -2 means the window is
 * not set yet.
 */
public abstract class AbsEmailSyncJob extends MailboxJob {
    private int syncWindow;

    public AbsEmailSyncJob(Mailbox mailbox) {
        super(mailbox);
        syncWindow = mailbox.getSyncWindow();
    }

    /**
     * The window this job syncs; while it is still unset, the mailbox's current one.
     */
    public int getSyncWindow() {
        if (syncWindow == -2) {
            syncWindow = getMailbox().getSyncWindow();
        }
        return syncWindow;
    }

    protected int getSyncState() {
        return getSyncWindow();
    }

    /**
     * Sets the window of this job and of the mailbox; -2 is ignored.
     */
    protected void setSyncState(int state) {
        if (state != -2) {
            syncWindow = state;
            getMailbox().setSyncWindow(state);
        }
    }

    protected boolean hasNoSyncState() {
        return getMailbox().getSyncWindow() == -2;
    }

    @Override
    protected boolean performMailboxWork() throws Exception {
        performSync();
        return !isCancelled();
    }

    protected abstract void performSync() throws Exception;
}

package com.eldaren.email.job;

import com.eldaren.email.api.model.SyncWindow;
import com.eldaren.email.model.Mailbox;

/**
 * Mail sync of one IMAP or POP mailbox: the protocol job connects and syncs in
 * performProtocolSync, inside the sync window of the job.
 */
public abstract class AbsImapPopEmailSyncJob extends AbsEmailSyncJob {

    public AbsImapPopEmailSyncJob(Mailbox mailbox) {
        super(mailbox);
    }

    @Override
    protected void performSync() throws Exception {
        performProtocolSync();
    }

    protected abstract void performProtocolSync() throws Exception;

    /**
     * Earliest message time the sync window covers; 0 when the window has no limit.
     */
    protected long getSyncWindowStart() {
        return SyncWindow.getStartTime(getSyncWindow());
    }
}

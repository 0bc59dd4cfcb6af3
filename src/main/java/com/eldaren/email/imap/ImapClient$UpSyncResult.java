package com.eldaren.email.imap;

/**
 * Immutable outcome for one uid. The constructor checks nothing, so any field, exception included,
 * may be null.
 */
public class ImapClient$UpSyncResult {
    private final ImapClient$UpSyncResult$ResultStatus status;
    private final Exception exception;
    private final String uid;

    public ImapClient$UpSyncResult(ImapClient$UpSyncResult$ResultStatus status, Exception exception, String uid) {
        this.status = status;
        this.exception = exception;
        this.uid = uid;
    }

    public ImapClient$UpSyncResult$ResultStatus getStatus() {
        return this.status;
    }

    public Exception getException() {
        return this.exception;
    }

    public String getUid() {
        return this.uid;
    }


}

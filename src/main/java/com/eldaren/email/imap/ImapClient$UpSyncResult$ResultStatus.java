package com.eldaren.email.imap;

/**
 * Outcome of an up-sync step: success, fail with retry, or fail with undo.
 */
public enum ImapClient$UpSyncResult$ResultStatus {
    SUCCESS,
    FAIL_RETRY,
    FAIL_UNDO
}

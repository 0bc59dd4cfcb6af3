package com.eldaren.email.api.model;

/**
 * Sync status of a mailbox; a result with no sync yet is NONE.
 */
public enum MailboxSyncStatus {
    NONE
}

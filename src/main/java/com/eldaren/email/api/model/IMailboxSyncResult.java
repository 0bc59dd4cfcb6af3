package com.eldaren.email.api.model;

/**
 * Outcome of a mailbox sync as the mailbox last reported it.
 */
public interface IMailboxSyncResult {
    MailboxSyncStatus getStatus();
}

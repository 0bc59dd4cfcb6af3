/*
 * Carries a collection id and a sync window length in days alongside the mailbox data passed to
 * the SyncCommand$SyncParams base; TasksSyncCommand reads windowDays when it is constructed.
 */
package com.eldaren.email.exchange.eas.itemsync.tasks;

import com.eldaren.email.exchange.eas.itemsync.SyncCommand$SyncParams;
import com.eldaren.email.protocol.data.MailboxData;

public class TasksSyncCommand$TasksSyncParams extends SyncCommand$SyncParams {
    public final String collectionId;
    public final int windowDays;

    public TasksSyncCommand$TasksSyncParams(String collectionId, int windowDays, MailboxData mailboxData) {
        super(mailboxData);
        this.collectionId = collectionId;
        this.windowDays = windowDays;
    }
}

/*
 * Pairs one collection id with the mailbox data passed to the SyncCommand$SyncParams base;
 * TasksUpSyncCommand returns it as its only sync parameter.
 */
package com.eldaren.email.exchange.eas.itemsync.tasks;

import com.eldaren.email.exchange.eas.itemsync.SyncCommand$SyncParams;
import com.eldaren.email.protocol.data.MailboxData;

public class TasksUpSyncCommand$TasksUpSyncParams extends SyncCommand$SyncParams {

    public final String collectionId;

    public TasksUpSyncCommand$TasksUpSyncParams(String collectionId,
                                MailboxData mailboxData) {
        super(mailboxData);
        this.collectionId = collectionId;
    }
}

/*
 * Carries the settings for one calendar sync: a collection id and a filter type, with the folder
 * handed on to the parent parameters.
 */
package com.eldaren.email.exchange.eas.itemsync.calendar;

import com.eldaren.email.exchange.eas.itemsync.SyncCommand$SyncParams;
import com.eldaren.email.protocol.data.MailboxData;

public class CalendarSyncCommand$CalendarSyncParams extends SyncCommand$SyncParams {
    public final String collectionId;
    public final int filterType;

    public CalendarSyncCommand$CalendarSyncParams(final String collectionId, final int filterType, MailboxData folder) {
        super(folder);
        this.collectionId = collectionId;
        this.filterType = filterType;
    }
}

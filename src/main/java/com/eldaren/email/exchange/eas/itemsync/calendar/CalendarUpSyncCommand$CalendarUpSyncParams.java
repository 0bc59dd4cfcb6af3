/*
 * Sync parameters for calendar upload that also carry the account's email address, which
 * CalendarUpSyncCommand compares with each event's organizer.
 */
package com.eldaren.email.exchange.eas.itemsync.calendar;

import com.eldaren.email.exchange.eas.itemsync.SyncCommand$SyncParams;
import com.eldaren.email.protocol.data.MailboxData;

public class CalendarUpSyncCommand$CalendarUpSyncParams extends SyncCommand$SyncParams {

    public final String userEmail;

    public CalendarUpSyncCommand$CalendarUpSyncParams(String userEmail, MailboxData data) {
        super(data);
        this.userEmail = userEmail;
    }
}

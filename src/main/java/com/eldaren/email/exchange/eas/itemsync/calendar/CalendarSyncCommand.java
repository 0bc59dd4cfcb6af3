/*
 * Builds the calendar part of a sync request. It names "Calendar" as the protocol class and, for
 * any sync but the initial one, writes a filter type element converted from the params' filter
 * type.
 */
package com.eldaren.email.exchange.eas.itemsync.calendar;

import com.eldaren.email.api.model.SyncWindow;
import com.eldaren.email.exchange.eas.EasCommand$ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;
import com.eldaren.email.exchange.eas.itemsync.PimSyncCommand;

import java.io.IOException;

public class CalendarSyncCommand extends PimSyncCommand {
    private final int syncWindow;

    public CalendarSyncCommand(EasCommand$ValidateParams params, CalendarSyncCommand$CalendarSyncParams syncParams) {
        super(params, syncParams);
        this.syncWindow = syncParams.filterType;
    }

    @Override
    protected String getProtocolClass() {
        return "Calendar";
    }

    @Override
    protected void writeBody(Serializer s) throws IOException {
        // On the initial sync the body stays empty, so no filter type is sent.
        if (!isInitialSync()) {
            writeFilterType(s, this.getSyncWindowName());
        }
    }

    private String getSyncWindowName() {
        return SyncWindow.toFilterType(this.syncWindow);
    }
}

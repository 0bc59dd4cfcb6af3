/*
 * Builds the request body for a tasks download sync from a TasksSyncCommand$TasksSyncParams. The
 * window length is copied from the params at construction. writeBody adds a filter type from
 * SyncWindow.toFilterType only when hasPendingChanges reports none; otherwise it writes nothing of
 * its own.
 */
package com.eldaren.email.exchange.eas.itemsync.tasks;

import com.eldaren.email.api.model.SyncWindow;
import com.eldaren.email.exchange.eas.EasCommand$ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;
import com.eldaren.email.exchange.eas.itemsync.PimSyncCommand;

import java.io.IOException;

public class TasksSyncCommand extends PimSyncCommand {
    private final int syncWindow;

    public TasksSyncCommand(EasCommand$ValidateParams params,
                              TasksSyncCommand$TasksSyncParams syncParams) {
        super(params, syncParams);
        this.syncWindow = syncParams.windowDays;
    }

    @Override
    protected String getTypeName() {
        return "Tasks";
    }

    @Override
    protected void writeBody(Serializer s) throws IOException {
        if(!hasPendingChanges()) {
            writeFilterType(s, getSyncWindowFilter());
        }
    }

    private String getSyncWindowFilter() {
        return SyncWindow.toFilterType(syncWindow);
    }
}

/*
 * Handles calendar sync requests from the sync framework. It checks both calendar read and write
 * permissions. Only when both are granted does it start EldarenService and ask SyncService to sync
 * the calendar of the requesting account by its name.
 */
package com.eldaren.email.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.eldaren.email.service.EldarenService;
import com.eldaren.email.accountsetup.Permissions;
import com.eldaren.email.attachment.ViewUtils;

public class CalendarSyncAdapter extends AbstractThreadedSyncAdapter {

    public CalendarSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient client, SyncResult syncResult) {
        Log.d("SyncAdapter", "calendar sync adapter -> " + ViewUtils.formatNow());
        if (!Permissions.hasReadCalendar(getContext())
                || !Permissions.hasWriteCalendar(getContext())) {
            Log.d("SyncAdapter", "Sync calendar failed: no permission");
            // Setting databaseError marks this run as failed in the SyncResult handed back to the
            // framework, and no sync is started.
            syncResult.databaseError = true;
        } else {
            EldarenService.start();
            SyncService.startCalendarSync(getContext(), account.name);
        }
    }
}

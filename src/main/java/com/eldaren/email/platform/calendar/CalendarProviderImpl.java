/*
 * Implements CalendarProvider2 on the Android calendar provider, passing the account name to
 * CalendarSyncAdapter or CalendarUtils together with the application's content resolver.
 */
package com.eldaren.email.platform.calendar;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.SyncStateContract;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.accountsetup.AppRuntime;

public class CalendarProviderImpl implements CalendarProvider2 {
    @Override
    public CalendarClient createClient(String accountName) {
        return new CalendarSyncAdapter(accountName);
    }

    @Override
    public void deleteCalendar(String accountName) {
        CalendarUtils.deleteCalendar(AppRuntime.getContext().getContentResolver(), accountName);
    }

    @Override
    public void deleteCalendarByName(String accountName, String calendarName) {
        CalendarUtils.deleteAccountCalendar(AppRuntime.getContext().getContentResolver(), accountName, calendarName);
    }

    @Override
    public void setSyncState(String accountName) {
        // Stores the bytes of "0" as the account's sync state, written through a sync-adapter URI.
        // A missing provider client returns silently. A RemoteException is logged, and the client
        // is released in finally on both paths.
        ContentResolver contentResolver = AppRuntime.getContext().getContentResolver();
        ContentProviderClient cpc = contentResolver.acquireContentProviderClient(CalendarContract.CONTENT_URI);
        if (cpc == null) {
            return;
        }
        try {
            Account account = new Account(accountName, "cn.eldaren.himail");
            SyncStateContract.Helpers.set(cpc, CalendarUris.asSyncAdapter(CalendarContract.SyncState.CONTENT_URI, accountName) , account , "0".getBytes());
        } catch (RemoteException e) {
            Logger2.logException(Logger2.LogCategory.CALENDAR, e);
        } finally {
            cpc.release();
        }
    }
}

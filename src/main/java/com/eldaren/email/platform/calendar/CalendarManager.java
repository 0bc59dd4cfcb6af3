/*
 * Performs calendar operations for an account, each through the application context's content
 * resolver. Helper creation and calendar deletion are handed to CalendarHelper and CalendarUtils,
 * while resetSyncState writes the calendar provider's sync state directly.
 */
package com.eldaren.email.platform.calendar;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.SyncStateContract;

import com.eldaren.email.utils.android.UIEnvironmentUtils;

public class CalendarManager implements ICalendarManager {

    @Override
    public ICalendarHelper createHelper(String login) {
        return new CalendarHelper(login);
    }

    @Override
    public void deleteAccountCalendars(String account) {
        CalendarUtils.deleteAccountCalendars(UIEnvironmentUtils.getContext().getContentResolver(), account);
    }

    @Override
    public void deleteCalendarByName(String account, String calName) {
        CalendarUtils.deleteCalendarByName(UIEnvironmentUtils.getContext().getContentResolver(), account, calName);
    }

    @Override
    public void resetSyncState(String accountName) {
        final ContentResolver contentResolver = UIEnvironmentUtils.getContext().getContentResolver();
        // A null client means no calendar provider was found, and the reset is skipped.
        final ContentProviderClient client = contentResolver.acquireContentProviderClient(CalendarContract.CONTENT_URI);
        if(client != null) {
            try {
                Account account = new Account(accountName, "cn.eldaren.himail");
                // Stores the bytes of "0" as the sync state for this account, through the
                // sync-adapter URI built for accountName.
                SyncStateContract.Helpers.set(client, SyncAdapterUriBuilder.asSyncAdapter(CalendarContract.SyncState.CONTENT_URI, accountName), account, "0".getBytes());
            } catch (RemoteException e) {
                // the sync state is left as it was
            } finally {
                // Released in finally, so the provider client is freed even when the write throws.
                client.release();
            }
        }
    }
}

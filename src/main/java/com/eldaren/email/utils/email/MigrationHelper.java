/*
 * Runs one-time upgrade steps on a serial background job, picking the steps by comparing the
 * stored old version code against fixed thresholds, then stores the current code and posts the
 * callback to the main thread. Account restore reads host auth rows from a content provider into a
 * map keyed by sync state and adds one account per entry to the shared UnitedAccount registry. The
 * later steps iterate that registry, so restore runs before them. One step rebuilds system
 * accounts, mailboxes, contacts and calendars, and another sets the per-account calendar and
 * contact sync adapter flags.
 */
package com.eldaren.email.utils.email;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IHostAuth;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.model.factory.ModelFactory;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.filter.FilterManager;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.calendar.CalendarUtils;
import com.eldaren.email.platform.calendar.SyncAdapterUriBuilder;
import com.eldaren.email.platform.configuration.Platform;
import com.eldaren.email.utils.android.SyncAdapterUtils;
import com.eldaren.email.utils.android.SystemAccountUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.concurrent.JadeExecutor;

import java.util.HashMap;
import java.util.Map;

public class MigrationHelper {

    public static void runMigrationAsync(final Context context, final Runnable callback) {
        // The callback is posted to the main thread on every path that returns normally, including
        // the early exit.
        JadeExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                int oldCode = Preferences.getInstance().getOldVersionCode();
                // A stored code equal to the value written at the end means every step has already
                // run.
                if (oldCode == 1601051100) {
                    Platform.getInstance().runOnMainThread(callback);
                    return;
                }

                // This step is guarded by its own flag rather than the version code, so it runs
                // once. If restoreAccounts throws, the flag stays unset and restore is tried again
                // on the next run.
                if (!Preferences.getInstance().isMigrationDone()) {
                    restoreAccounts();
                    Preferences.getInstance().markMigrationDone();
                }

                // The thresholds overlap, so an old code runs every step below it. For example,
                // 1600000000 runs clear, reset, filters and reset again. A stored code of 1 skips
                // only this first step.
                if (oldCode != 1 && oldCode < 1600010300) {
                    clearExchangeSyncData(context);
                    resetSyncAdapters(context);
                }
                if (oldCode < 1601041105) {
                    enableFilters();
                }

                if (oldCode < 1601051002) {
                    resetSyncAdapters(context);
                }

                // Storing this value makes the next run take the early return above.
                Preferences.getInstance().setOldVersionCode(1601051100);
                Platform.getInstance().runOnMainThread(callback);
            }

        }, Job.Priority.EMERGENCY);
    }

    static void restoreAccounts() {
        // An empty map, when the provider is missing or access is denied, adds no accounts.
        Map<String, IHostAuth> hostAuthMap = loadHostAuths();

        for (Map.Entry<String, IHostAuth> entry : hostAuthMap.entrySet()) {
            String syncState = entry.getKey();
            IHostAuth hostAuth = entry.getValue();
            IAccount account = ModelFactory.getInstance().createAccount(syncState, hostAuth);
            // Each map entry becomes one account. Rows sharing a sync state were already collapsed
            // by the map, with the last row winning.
            UnitedAccount.getInstance().addAccount(account);
        }
    }

    /**
     * Load AccountData From accountprovider
     */
    private static HashMap<String, IHostAuth> loadHostAuths() {
        HashMap<String, IHostAuth> hostAuthHashMap = new HashMap<>();
        Uri uri = Uri.parse("content://com.eldaren.email.accountprovider");
        Cursor cursor = null;
        try {
            // A SecurityException is logged and swallowed, which leaves the cursor null, so an
            // empty map is returned.
            cursor = UIEnvironmentUtils.getContext().getContentResolver().query(uri, null, null, null, null);
        } catch (SecurityException e) {
            LogUtils.e("Permission", e, "Permission Denial:requires com.eldaren.email.permission.ACCESS_PROVIDER");
        }

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Columns are read by fixed index 0 to 8 of the full projection, so the
                    // provider's column order must match.
                    String syncState = cursor.getString(0);
                    String userName = cursor.getString(1);
                    String password = cursor.getString(2);
                    String protocol = cursor.getString(3);
                    String hostName = cursor.getString(4);
                    int port = cursor.getInt(5);
                    String deviceName = cursor.getString(6);
                    int conn = cursor.getInt(7);
                    int exchangeVersion = cursor.getInt(8);
                    IHostAuth hostAuth = ModelFactory.getInstance().createHostAuthSimple(userName, password, hostName,
                            deviceName, port, conn, null, ProtocolType.fromString(protocol), exchangeVersion);
                    hostAuthHashMap.put(syncState, hostAuth);
                }
            }
        } finally {
            // The close sits in finally, so the cursor is released even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return hostAuthHashMap;
    }

    static void clearExchangeSyncData(Context context) {
        // The first pass registers a system account for every account before the second pass
        // changes any provider data.
        for (IAccount account : UnitedAccount.getInstance().getAccounts()) {
            SystemAccountUtils.addAccount(context, account.getSyncState(), account.isProvisioned(), account.isInitialized());
        }

        for (IAccount account : UnitedAccount.getInstance().getAccounts()) {
            String syncState = account.getSyncState();
            if (account.isLoggedIn()) {
                // For logged-in accounts, mailboxes of type 66 are invalidated, made syncable and
                // reparented to 0. Null entries are skipped.
                for (IMailbox mailbox : account.getMailboxesByType(66)) {
                    if (mailbox != null) {
                        mailbox.invalidate();
                        mailbox.setSyncable(true);
                        mailbox.setParentMailbox(0);
                    }
                }

                //Delete Raw Contacts In Exchange
                Uri rawContactUri = SyncAdapterUriBuilder.buildSyncAdapterUri(ContactsContract.RawContacts.CONTENT_URI, syncState, "cn.eldaren.exchange");
                // A null selection deletes every raw contact that the sync-adapter URI matches for
                // this account.
                context.getContentResolver().delete(rawContactUri, null, null);
            }

            if (account.isWiped()) {
                CalendarUtils.createCalendar(context.getContentResolver(), syncState, "cn.eldaren.exchange", account.getDescription());
                account.setFolderVisible(4, true);
                // Persisting saves the folder visibility change made just above.
                account.persist();
            }
        }
    }

    static void resetSyncAdapters(Context context) {
        for (IAccount account : UnitedAccount.getInstance().getAccounts()) {
            String syncState = account.getSyncState();
            // Calendar sync is made syncable for provisioned accounts but only enabled when the
            // account is wiped. For example, a provisioned, unwiped account ends up syncable but
            // disabled. Contacts follow the same pattern with initialized and logged-in.
            if (account.isProvisioned()) {
                SyncAdapterUtils.setCalendarSyncable(context, syncState, true);
                SyncAdapterUtils.setCalendarSyncEnabled(context, syncState, account.isWiped());
            }

            if (account.isInitialized()) {
                SyncAdapterUtils.setContactsSyncable(context, syncState, true);
                SyncAdapterUtils.setContactsSyncEnabled(context, syncState, account.isLoggedIn());
            }
        }
    }

    static void enableFilters() {
        FilterManager.INSTANCE.classifyAllMessages(true);
    }
}

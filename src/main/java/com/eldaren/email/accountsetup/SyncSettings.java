/*
 * Reads and writes per-account ContentResolver sync state for the calendar, contact, task,
 * system-contacts and app-level authorities. Each public method resolves the account by name and
 * then delegates to one of four private helpers: hasSyncable, isAutoSyncFor, setSyncable or
 * setSyncAutomatically. Most auto-sync and periodic setters act only when the authority is already
 * syncable. Because setSyncable also clears auto-sync, callers must set syncable first and
 * auto-sync second.
 */
package com.eldaren.email.accountsetup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.eldaren.email.syncadapter.CalendarProvider;
import com.eldaren.email.syncadapter.ContactProvider;
import com.eldaren.email.syncadapter.TaskProvider;

/**
 * Per-account sync flags for accounts of type "cn.eldaren.himail". When the account is missing or
 * the accounts permission is absent, setters do nothing and getters return false.
 */
public class SyncSettings {
    /**
     * This authority holds an app-wide per-account auto-sync switch in the platform sync settings.
     */
    private static final String AUTO_SYNC_AUTHORITY_KEY = "cn.eldaren.himail.autoSyncProvider";

    public static boolean isCalendarSyncable(Context context, String accountName) {
        return hasSyncable(context, accountName, CalendarProvider.AUTHORITY);
    }

    public static void setCalendarSyncable(Context context, String accountName, boolean syncable) {
        setSyncable(context, accountName, CalendarProvider.AUTHORITY, syncable);
    }

    public static boolean isCalendarAutoSync(Context context, String accountName) {
        return isAutoSyncFor(context, accountName, CalendarProvider.AUTHORITY);
    }

    /**
     * Does nothing unless the calendar authority is syncable; the same gate applies to the
     * contact, task and app-level auto-sync setters.
     */
    public static void setCalendarAutoSync(Context context, String accountName, boolean autoSync) {
        boolean syncable = isCalendarSyncable(context, accountName);
        if (syncable) {
            setSyncAutomatically(context, accountName, CalendarProvider.AUTHORITY, autoSync);
        }
    }

    public static void setCalendarPeriodicSync(Context context, String accountName, long seconds) {
        boolean syncable = isCalendarSyncable(context, accountName);
        if (syncable) {
            addPeriodicSyncFor(context, accountName, CalendarProvider.AUTHORITY, seconds);
        }
    }

    public static boolean isContactSyncable(Context context, String accountName) {
        return hasSyncable(context, accountName, ContactProvider.AUTHORITY);
    }

    public static void setContactSyncable(Context context, String accountName, boolean syncable) {
        setSyncable(context, accountName, ContactProvider.AUTHORITY, syncable);
    }

    public static boolean isContactAutoSync(Context context, String accountName) {
        return isAutoSyncFor(context, accountName, ContactProvider.AUTHORITY);
    }

    public static void setContactAutoSync(Context context, String accountName,
                                                         boolean autoSync) {
        boolean syncable = isContactSyncable(context, accountName);
        if (syncable) {
            setSyncAutomatically(context, accountName, ContactProvider.AUTHORITY, autoSync);
        }
    }

    public static void setContactPeriodicSync(Context context, String accountName, long seconds) {
        boolean syncable = isContactSyncable(context, accountName);
        if (syncable) {
            addPeriodicSyncFor(context, accountName, ContactProvider.AUTHORITY, seconds);
        }
    }

    public static void setSystemContactsSyncable(Context context, String accountName, boolean syncable) {
        setSyncable(context, accountName, ContactsContract.AUTHORITY, syncable);
    }

    public static boolean isSystemContactsSyncable(Context context, String accountName) {
        return hasSyncable(context, accountName, ContactsContract.AUTHORITY);
    }

    public static boolean isAppAutoSyncable(Context context, String accountName) {
        return hasSyncable(context, accountName, AUTO_SYNC_AUTHORITY_KEY);
    }

    public static void setAppAutoSyncable(Context context, String accountName, boolean syncable) {
        setSyncable(context, accountName, AUTO_SYNC_AUTHORITY_KEY, syncable);
    }

    public static boolean isAppAutoSyncEnabled(Context context, String accountName) {
        return isAutoSyncFor(context, accountName, AUTO_SYNC_AUTHORITY_KEY);
    }

    public static void setAppAutoSyncEnabled(Context context, String accountName, boolean autoSync) {
        if (isAppAutoSyncable(context, accountName)) {
            setSyncAutomatically(context, accountName, AUTO_SYNC_AUTHORITY_KEY, autoSync);
        }
    }

    public static void setAppPeriodicSync(Context context, String accountName, long seconds) {
        if (isAppAutoSyncable(context, accountName)) {
            addPeriodicSyncFor(context, accountName, AUTO_SYNC_AUTHORITY_KEY, seconds);
        }
    }

    public static boolean isTaskSyncable(Context context, String accountName) {
        return hasSyncable(context, accountName, TaskProvider.AUTHORITY);
    }

    public static void setTaskSyncable(Context context, String accountName, boolean syncable) {
        setSyncable(context, accountName, TaskProvider.AUTHORITY, syncable);
    }

    public static boolean isTaskAutoSync(Context context, String accountName) {
        return isAutoSyncFor(context, accountName, TaskProvider.AUTHORITY);
    }

    public static void setTaskAutoSync(Context context, String accountName, boolean autoSync) {
        boolean syncable = isTaskSyncable(context, accountName);
        if (syncable) {
            setSyncAutomatically(context, accountName, TaskProvider.AUTHORITY, autoSync);
        }
    }

    /**
     * Looks the account up through AccountHelper, which reuses the cached AccountManager; the
     * other helpers use the local findAccount.
     */
    private static void setSyncAutomatically(Context context, String accountName,
                                             String authority, boolean value) {
        Account account = AccountHelper.findAccount(context, accountName);
        if (account != null) {
            ContentResolver.setSyncAutomatically(account, authority, value);
        }
    }

    private static void setSyncable(Context context, String accountName,
                                    String authority, boolean value) {
        Account account = findAccount(context, accountName);
        if (account != null) {
            int syncable = value ? 1 : 0;
            // Maps true to 1 and false to 0; the platform's -1 "unknown" state is never written
            // here.
            ContentResolver.setIsSyncable(account, authority, syncable);
            // Every syncable change also turns auto-sync off for that authority, so auto-sync has
            // to be re-enabled afterwards if wanted.
            ContentResolver.setSyncAutomatically(account, authority, false);
        }
    }

    /**
     * Same search as AccountHelper.findAccount, but it fetches AccountManager on each call.
     */
    private static Account findAccount(Context context, String accountName) {
        AccountManager am = AccountManager.get(context);
        if (Permissions.hasAccountsPermission(context)) {
            Account[] accounts = am.getAccountsByType("cn.eldaren.himail");
            for (Account account : accounts) {
                if (TextUtils.equals(account.name, accountName)) {
                    return account;
                }
            }
        }
        return null;
    }

    private static boolean hasSyncable(Context context, String accountName, String authority) {
        boolean syncable = false;
        Account account = findAccount(context, accountName);
        if (account != null) {
            // Only a positive value counts; 0 (not syncable) and a negative "unknown" both read as
            // false.
            syncable = ContentResolver.getIsSyncable(account, authority) > 0;
        }

        return syncable;
    }

    private static boolean isAutoSyncFor(Context context, String accountName, String authority) {
        boolean autoSync = false;
        Account account = findAccount(context, accountName);
        if (account != null) {
            autoSync = ContentResolver.getSyncAutomatically(account, authority);
        }

        return autoSync;
    }

    // The sync period is at least one hour.
    private static void addPeriodicSyncFor(Context context, String accountName, String authority,
                                           long seconds) {
        Account account = findAccount(context, accountName);
        if (account != null) {
            // Periodic syncs are keyed by account, authority and extras. With the same empty
            // extras, a repeat call updates the period instead of adding another. For example, 0
            // or 600 becomes 3600, while 7200 stays 7200.
            ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, seconds <= 3600L ?
                    3600L : seconds);
        }
    }
}

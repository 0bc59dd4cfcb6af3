/*
 * Turns per-account sync switches on and off through ContentResolver for three authorities:
 * calendar, contacts and the app's own auto-sync provider. Accounts are matched by email, either
 * through SystemAccountUtils.findAccount, which returns null without the accounts permission, or
 * through the local findAccountByName, which skips that check. When no account is found, each
 * setter does nothing and each query returns false.
 */
package com.eldaren.email.utils.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.SyncConfig;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.syncadapter.CalendarProvider;

public class SyncAdapterUtils {
    private SyncAdapterUtils() { }

    /**
     * Order matters here: setCalendarSyncable clears automatic sync, so it runs before
     * applySyncAutomatically sets automatic sync to the flag. Turning the switch off leaves the
     * syncable state alone and only clears automatic sync.
     */
    public static void setCalendarSyncEnabled(Context context, String email, boolean flag) {
        // 如果开关为true, 先设置能不能同步
        if (flag) {
            setCalendarSyncable(context, email, true);
        }

        // 设置自动同步逻辑
        applySyncAutomatically(context, email, CalendarProvider.AUTHORITY, flag);
    }

    /**
     * Same sequence as setCalendarSyncEnabled, applied to the contacts authority.
     */
    public static void setContactsSyncEnabled(Context context, String email, boolean flag) {
        // 如果开关为true, 先设置能不能同步
        if (flag) {
            setContactsSyncable(context, email, true);
        }

        // 设置自动同步逻辑
        applySyncAutomatically(context, email, ContactsContract.AUTHORITY, flag);
    }

    /**
     * With flag on, this marks the provider syncable and registers a periodic sync whose poll
     * frequency ContentResolver reads in seconds. It uses 900 when intervalMills is zero or
     * negative, then enables automatic sync; configureSync passes 0 and so gets 900. With flag
     * off, only automatic sync is cleared and the periodic sync stays registered.
     */
    public static void setAutoSyncEnabled(Context context, String email, boolean flag, @IntRange int intervalMills) {
        // 是为了搜索account对象
        Account account = SystemAccountUtils.findAccount(context, email);
        if (account != null) {
            if (flag) {
                setAutoSyncable(context, email, true);
                ContentResolver.addPeriodicSync(account, "cn.eldaren.himail.autoSyncProvider", Bundle.EMPTY,
                        intervalMills > 0 ? intervalMills : 900L);
            }

            applySyncAutomatically(context, email, "cn.eldaren.himail.autoSyncProvider", flag);
        }
    }

    public static void setCalendarSyncable(Context context, String email, boolean flag) {
        applySyncable(context, email, CalendarProvider.AUTHORITY, flag);
    }

    public static void setContactsSyncable(Context context, String email, boolean flag) {
        applySyncable(context, email, ContactsContract.AUTHORITY, flag);
    }

    private static void setAutoSyncable(Context context, String email, boolean flag) {
        applySyncable(context, email, "cn.eldaren.himail.autoSyncProvider", flag);
    }

    private static void applySyncAutomatically(Context context, String email, String authority, boolean flag) {
        Account account = SystemAccountUtils.findAccount(context, email);
        if (account != null) {
            ContentResolver.setSyncAutomatically(account, authority, flag);
        }
    }

    /**
     * Automatic sync is forced off on every call, so a caller that wants it on must call
     * applySyncAutomatically afterwards.
     */
    private static void applySyncable(Context context, String email, String authority, boolean flag) {
        Account account = findAccountByName(context, email);
        if (account != null) {
            ContentResolver.setIsSyncable(account, authority, flag ? 1 : 0);
            ContentResolver.setSyncAutomatically(account, authority, false);
        }
    }

    @Nullable
    private static Account findAccountByName(Context context, String email) {
        Account result = null;
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccountsByType("cn.eldaren.himail");
        for (Account account : accounts) {
            if (TextUtils.equals(account.name, email)) {
                result = account;
                break;
            }
        }

        return result;
    }

    /**
     * Keeps the sync interval in step with the secure flag from Configurations. A non-secure
     * account with an interval other than -1 has that interval saved in Preferences and gets -1. A
     * secure account at -1 gets the saved interval back. For example, interval 15 while not secure
     * saves 15 and sets -1; once the account is secure, the engine is rebuilt with 15. The other
     * two combinations change nothing.
     */
    public static void reconcileAutoSync(@NonNull Folder account) {
        String accountGuid = account.getEmailAddress();
        boolean isSecure = Configurations.getInstance().isSecure(accountGuid);
        int syncDays = account.getSyncInterval();
        if (syncDays != -1 && !isSecure) {
            Preferences.getInstance().setLastActiveSyncInterval(accountGuid, syncDays);
            account.setSyncEngine(new SyncConfig(-1));
        } else if (syncDays == -1 && isSecure) {
            int syncOff = Preferences.getInstance().getLastActiveSyncInterval(accountGuid);
            account.setSyncEngine(new SyncConfig(syncOff));
        }
    }

    public static boolean isAutoSyncEnabled(Context context, String email) {
       return isSyncAutomatically(context, email, "cn.eldaren.himail.autoSyncProvider");
    }

    public static boolean isContactsSyncEnabled(Context context, String email) {
        return isSyncAutomatically(context, email, ContactsContract.AUTHORITY);
    }

    public static boolean isCalendarSyncEnabled(Context context, String email) {
        return isSyncAutomatically(context, email, CalendarProvider.AUTHORITY);
    }

    private static boolean isSyncAutomatically(Context context, String email, String authority) {
        Account account = findAccountByName(context, email);
        return account != null && ContentResolver.getSyncAutomatically(account, authority);
    }

}

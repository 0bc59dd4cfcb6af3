/*
 * Manages the app's own accounts in the Android AccountManager: finding, adding, deleting and
 * pruning them, configuring their sync through SyncAdapterUtils, and storing an OAuth scope
 * bitmask as account user data. The AccountManager is cached in a static field by
 * initAccountManager. addAccount, getOAuthScopes and setOAuthScopes use that field without calling
 * initAccountManager themselves, and rely on their own earlier findAccount call having set it.
 * Lookups and deletions see no accounts unless the accounts permission is granted.
 */
package com.eldaren.email.utils.android;

import android.accounts.Account;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.utils.concurrent.JAsyncTask;

import java.io.IOException;

public class SystemAccountUtils {
    /**
     * Set once from the first context passed to initAccountManager and reused after that.
     */
    private static android.accounts.AccountManager accountManager;
    private SystemAccountUtils() { }

    /**
     * Runs deleteAccount off the caller's thread with EMERGENCY priority and hands its result to
     * the callback in onPostExecute. With a null callback the result is discarded.
     */
    public static void deleteAccountAsync(@NonNull final Context context, @NonNull String accountName,
                                          @Nullable final DeleteAccountCallback callback) {
        JAsyncTask<String, Void, Boolean> task = new JAsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                String accountName = params[0];
                return deleteAccount(context, accountName);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.onComplete(result);
                }
            }
        };
        task.setPriority(Job.Priority.EMERGENCY);
        task.execute(accountName);
    }

    /**
     * Removes the first matching account and returns the removal result. getResult blocks until
     * the removal finishes, so main-thread callers should go through deleteAccountAsync. Returns
     * false on cancellation or an IO or authenticator error. Returns true when the permission is
     * missing or no account matches.
     */
    public static boolean deleteAccount(Context context, String accountName) {
        initAccountManager(context);
        if (SystemPermissionUtils.isGetAccountsGranted(context)) {
            Account[] accounts = accountManager.getAccountsByType("cn.eldaren.himail");
            for (Account account : accounts) {
                if (account.name.equals(accountName)) {
                    AccountManagerFuture<Boolean> future = accountManager.removeAccount(account, null, null);
                    try {
                        return future.getResult();
                    } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * An existing account is only reconfigured. Otherwise a new account is added with no password
     * or user data, and it is configured only if addAccountExplicitly reports success. Any
     * exception is logged and swallowed, so the caller gets no signal of failure.
     */
    public static void addAccount(Context context, String accountName, boolean syncCalendar, boolean syncContacts) {
        if (findAccount(context, accountName) != null) {
            configureSync(context, accountName, syncCalendar, syncContacts);
        } else {
            Account account;
            try {
                account = new Account(accountName, "cn.eldaren.himail");
                 if (accountManager.addAccountExplicitly(account, null, null)) {
                     configureSync(context, accountName, syncCalendar, syncContacts);
                 }
            } catch (Exception e) {
                LogUtils.f(LogCategory.APP, e.getMessage());
            }
        }
    }

    /**
     * Interval 0 makes SyncAdapterUtils fall back to 900. Marking calendar and contacts syncable
     * also clears their automatic sync.
     */
    public static void configureSync(Context context, String accountName, boolean syncCalendar, boolean syncContacts) {
        SyncAdapterUtils.setAutoSyncEnabled(context, accountName, true, 0);
        SyncAdapterUtils.setCalendarSyncable(context, accountName, syncCalendar);
        SyncAdapterUtils.setContactsSyncable(context, accountName, syncContacts);
    }

    /**
     * An account with no matching entry in the mail store is deleted in the background, one task per
     * account. This method returns before those removals finish.
     */
    public static void removeOrphanedAccounts(@NonNull Context context) {
        initAccountManager(context);
        if (SystemPermissionUtils.isGetAccountsGranted(context)) {
            Account[] accounts = accountManager.getAccountsByType("cn.eldaren.himail");
            for ( Account account : accounts) {
                boolean orphaned = false;
                try {
                    // The returned account is not used; only an EntityException marks the system
                    // account as orphaned.
                    MailStore.getInstance().getAccountByEmail(account.name);
                } catch ( EntityException e) {
                    orphaned = true;
                }

                if (orphaned) {
                    deleteAccountAsync(context, account.name, null);
                }
            }
        }
    }

    private static void initAccountManager(Context context) {
        if (accountManager == null) {
            accountManager = (android.accounts.AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        }
    }

    @Nullable
    public static Account findAccount(Context context, String accountName) {
        initAccountManager(context);
        if (SystemPermissionUtils.isGetAccountsGranted(context)) {
            Account[] accounts = accountManager.getAccountsByType("cn.eldaren.himail");
            for (Account account : accounts) {
                if (TextUtils.equals(account.name, accountName)) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Returns the OAuth scopes stored for the account.
     * @return -1 if the account is missing, no scopes are stored or the stored value is not a number
     */
    public static int getOAuthScopes(Context context, String accountName) {
        int scopes = -1;
        Account account = findAccount(context, accountName);
        if (account != null) {
            String value = accountManager.getUserData(account, "oauth_scopes");
            if (!TextUtils.isEmpty(value)) {
                try {
                    // For example, a stored "12" gives 12, while a non-numeric value leaves -1. A
                    // stored -1 cannot be told apart from a missing value.
                    scopes = Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    // unexpected cases
                }
            }
        }
        return scopes;
    }

    /**
     * Does nothing when the account is not found, including when the accounts permission is
     * missing.
     */
    public static void setOAuthScopes(Context context, String accountName, int scopes) {
        Account account = findAccount(context, accountName);
        if (account != null) {
            accountManager.setUserData(account, "oauth_scopes", String.valueOf(scopes));
        }
    }

    /**
     * Merges with a bitwise OR, so a stored 5 plus scopes 2 stores 7. When nothing usable is
     * stored, scopes is stored as it is.
     */
    public static void addOAuthScopes(Context context, String accountName, int scopes) {
        int requestedScopes = getOAuthScopes(context, accountName);
        if (requestedScopes != -1) {
            requestedScopes |= scopes;
        } else {
            requestedScopes = scopes;
        }
        setOAuthScopes(context, accountName, requestedScopes);
    }

    /**
     * Receives deleteAccount's result, which is also true when there was nothing to delete.
     */
    public interface DeleteAccountCallback {
        void onComplete(boolean success);
    }
}

/*
 * Registers, renames and removes the app's system accounts in AccountManager, and seeds their
 * per-account sync flags through SyncSettings. Every public path first gets the shared static
 * AccountManager, either through ensureAccountManager or through findAccount, and then looks
 * accounts up by name within the app's account type. Removal can run on a BackgroundTask that
 * reports back through RemoveCallback. OAuth scopes are kept as a decimal string in the account's
 * user data.
 */
package com.eldaren.email.accountsetup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.task.Task;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Manages system accounts of type "cn.eldaren.himail" and their sync flags. The AccountManager is
 * created lazily and cached in a static field.
 */
public class AccountHelper {
    /**
     * Shared by all static methods and filled on first use by ensureAccountManager; code that
     * reads it directly relies on findAccount or ensureAccountManager having run first.
     */
    private static AccountManager accountManager = null;

    /**
     * Receives the result of removeAccount on the task's post-execute step; the callback may be
     * null.
     */
    public interface RemoveCallback {
        void onResult(boolean result);
    }

    /**
     * Runs the blocking removeAccount on a background task and passes its Boolean result to the
     * callback, which is skipped when null.
     */
    public static void removeAccountAsync(final Context context, final String accountName,
                                    final RemoveCallback callback) {
        BackgroundTask<String, Void, Boolean> task =
                new BackgroundTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                String accountName = params[0];
                return removeAccount(context, accountName);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };

        task.setPriority(Task.TaskPriority.EMERGENCY);
        task.execute(accountName);
    }

    /**
     * Removes the first account of the app's type whose name equals targetName exactly, and blocks
     * until AccountManager reports the outcome.
     */
    public static boolean removeAccount(Context context, String targetName) {
        ensureAccountManager(context);
        if (Permissions.hasAccountsPermission(context)) {
            Account[] accounts = accountManager.getAccountsByType("cn.eldaren.himail");
            for (Account account : accounts) {
                if (account.name.equals(targetName)) {
                    AccountManagerFuture<Boolean> manager =
                            accountManager.removeAccount(account, null, null);
                    try {
                        // getResult blocks the calling thread until removal finishes;
                        // removeAccountAsync calls this from doInBackground.
                        return manager.getResult();
                    } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                        // A cancelled, failed or refused removal is reported as false.
                        return false;
                    }
                }
            }
        }
        // No matching account, or no accounts permission, also yields true, so "nothing to remove"
        // counts as success.
        return true;
    }

    /**
     * Uses the folder's remote id as the account name, turns calendar, task and contact sync off,
     * and passes folder.isOpen() as the system-contacts syncable flag.
     */
    public static void addAccount(Context context, Folder folder) {
        addOrUpdateAccount(context, folder.getRemoteId(), false, false, false,
                folder.isOpen());
    }
    private static void addOrUpdateAccount(Context context, String accountName,
                                           boolean calendarSync, boolean taskSync, boolean contactSync,
                                           boolean systemContactSync) {
        // findAccount also initialises the cached accountManager, which the create branch below
        // uses without its own check.
        if (findAccount(context, accountName) != null) {
            applySyncSettings(context, accountName, calendarSync, taskSync,
                    contactSync, systemContactSync);
        } else {
            try {
                Account account = new Account(accountName, "cn.eldaren.himail");
                // addAccountExplicitly returns false when the account cannot be added, for example
                // when it already exists; sync settings are applied only to an account that was
                // actually created.
                boolean created = accountManager.addAccountExplicitly(account, null, null);
                if (created) {
                    applySyncSettings(context, accountName, calendarSync, taskSync,
                            contactSync, systemContactSync);
                }
            } catch (Exception e) {
                Logger2.error(Logger2.LogCategory.APP, e.getMessage());
            }
        }
    }

    /**
     * Returns true only when an account named newName exists afterwards, whichever branch ran.
     * Empty names or equal names skip everything and return false without logging.
     */
    public static boolean renameAccount(Context context, Folder toClose, String oldName, String newName) {
        boolean success = false;
        boolean oldExist = false;
        if (!TextUtils.isEmpty(oldName) && !TextUtils.isEmpty(newName) && !oldName.equals(newName)) {
            Account oldAccount = findAccount(context, oldName);
            if (oldAccount != null) {
                oldExist = true;
                // From API 21 the platform renames in place. Below that, the account is removed
                // and re-added under the new name.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Flags are read under the old name before renaming, because afterwards that
                    // name no longer resolves.
                    boolean calendarSync = SyncSettings.isCalendarAutoSync(context, oldName);
                    boolean taskSync = SyncSettings.isTaskAutoSync(context, oldName);
                    boolean contactSync = SyncSettings.isContactAutoSync(context, oldName);
                    boolean autoSync = SyncSettings.isAppAutoSyncEnabled(context, oldName);
                    AccountManagerFuture<Account> future = accountManager.renameAccount(oldAccount, newName, null, null);
                    try {
                        // Waits at most 10 seconds; a timeout or failure is logged and the flags
                        // are not copied.
                        future.getResult(10, TimeUnit.SECONDS);
                        // Each syncable flag is set before its auto-sync flag, because setSyncable
                        // resets auto-sync to false and the auto-sync setters act only when the
                        // authority is syncable.
                        SyncSettings.setCalendarSyncable(context, newName, calendarSync);
                        SyncSettings.setCalendarAutoSync(context, newName, calendarSync);
                        SyncSettings.setTaskSyncable(context, newName, taskSync);
                        SyncSettings.setTaskAutoSync(context, newName, taskSync);
                        SyncSettings.setContactSyncable(context, newName, contactSync);
                        SyncSettings.setContactAutoSync(context, newName, contactSync);
                        SyncSettings.setAppAutoSyncable(context, newName, autoSync);
                        SyncSettings.setAppAutoSyncEnabled(context, newName, autoSync);
                    } catch (Exception e) {
                        Logger2.logThrowable(Logger2.LogCategory.APP, e);
                    }
                } else {
                    boolean calendarSync = SyncSettings.isCalendarAutoSync(context, oldName);
                    boolean taskSync = SyncSettings.isTaskAutoSync(context, oldName);
                    boolean contactSync = SyncSettings.isContactAutoSync(context, oldName);
                    boolean systemContactSync = SyncSettings.isSystemContactsSyncable(context, oldName);
                    // The given folder is closed and stopped before its account is removed.
                    if (toClose != null) {
                        toClose.close();
                        toClose.stop();
                    }
                    removeAccount(context, oldName);
                    // The old auto-sync states are passed on as syncable flags for the recreated
                    // account.
                    addOrUpdateAccount(context, newName, calendarSync, taskSync, contactSync, systemContactSync);
                }
            }

            if (findAccount(context, newName) != null) {
                success = true;
            }

            Logger2.logEvent(Logger2.LogEvent.RENAME_SYSTEM_ACCOUNT.name(),"success:%s, old exist:%s, old:%s, new:%s",
                    success, oldExist, oldName, newName);
        }

        return success;
    }

    /**
     * Seeds a new or existing account. The app-level flag is made syncable before auto-sync is
     * enabled, since enabling has no effect on a non-syncable authority.
     */
    private static void applySyncSettings(Context context, String accountName,
                                  boolean calendarSync, boolean taskSync, boolean contactSync, boolean systemContactSync) {
        SyncSettings.setAppAutoSyncable(context, accountName, true);
        SyncSettings.setAppAutoSyncEnabled(context, accountName, true);
        // A period of 0 is raised to 3600 seconds by SyncSettings.addPeriodicSyncFor.
        SyncSettings.setAppPeriodicSync(context, accountName, 0);

        // Each setSyncable call here also turns off auto-sync for that authority.
        SyncSettings.setCalendarSyncable(context, accountName, calendarSync);
        SyncSettings.setTaskSyncable(context, accountName, taskSync);
        SyncSettings.setContactSyncable(context, accountName, contactSync);
        SyncSettings.setSystemContactsSyncable(context, accountName, systemContactSync);
    }

    /**
     * Removes every system account of the app's type whose name MailStore cannot resolve to a
     * stored mail account.
     */
    public static void removeInvalidAccounts(Context context) {
        ensureAccountManager(context);
        if (Permissions.hasAccountsPermission(context)) {
            Account[] accounts = accountManager.getAccountsByType("cn.eldaren.himail");
            for (Account account : accounts) {
                try {
                    // The returned account is unused; only the EntityException, taken as "no such
                    // account", matters.
                    MailStore.getInstance().getAccountByEmail(account.name);
                } catch (EntityException e) {
                    // Removal is queued asynchronously, so the account can still exist when this
                    // method returns.
                    removeAccountAsync(context, account.name, null);
                }
            }
        }
    }

    private static void ensureAccountManager(Context context) {
        if (accountManager == null) {
            accountManager = AccountManager.get(context);
        }
    }

    /**
     * Linear scan over the app's accounts with a null-safe exact name match; returns null when
     * nothing matches or the accounts permission is missing.
     */
    public static Account findAccount(Context context, String accountName) {
        ensureAccountManager(context);
        if (Permissions.hasAccountsPermission(context)) {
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
     * Returns -1 when the account is missing, or when the stored value is absent, empty or not a
     * number.
     */
    public static int getAccountScopes(Context context, String accountName) {
        Account account = findAccount(context, accountName);
        int scopes = -1;
        if (account != null) {
            String scopesValueStr =
                    accountManager.getUserData(account, "oauth_scopes");
            try {
                scopes = TextUtils.isEmpty(scopesValueStr) ? -1 : Integer.valueOf(scopesValueStr);
            } catch (NumberFormatException ignored) {}
        }
        return scopes;
    }

    public static void setAccountScopes(Context context, String accountName, int scopes) {
        Account account = findAccount(context, accountName);
        if (account != null) {
            accountManager.setUserData(account, "oauth_scopes",
                    String.valueOf(scopes));
        }
    }

    /**
     * Merges new scope bits into the stored ones; for example, stored 3 plus 4 gives 3 | 4 = 7,
     * while a missing value (-1) stores 4 unchanged. Nothing is stored if the account does not
     * exist.
     */
    public static void addAccountScopes(Context context, String accountName, int scopes) {
        int existingScopes = getAccountScopes(context, accountName);
        setAccountScopes(context, accountName,
                existingScopes == -1 ? scopes : existingScopes | scopes);
    }
}

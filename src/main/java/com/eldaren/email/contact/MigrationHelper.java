/*
 * Upgrades stored app data after an update, using a version code kept in AppSettings. needsUpgrade
 * decides whether work is pending. runUpgradeAsync then does that work as one serial TaskExecutor
 * task at EMERGENCY priority: first a one-time import of accounts from a content provider, then
 * each version step whose threshold lies above the stored code, in ascending order, and finally it
 * stamps the newest code and posts the caller's callback through AndroidPlatform. The steps read
 * the accounts in the shared MailStore and rewrite settings in AppSettings and SyncSettings.
 * migrateAttachmentUris is a separate one-time pass with its own AppSettings flag.
 */
package com.eldaren.email.contact;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.filter.FilterManager2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.platform.calendar.CalendarUris;
import com.eldaren.email.platform.calendar.CalendarUtils;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.sync.model.SyncConfig;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.task.Task;
import com.eldaren.email.syncadapter.ContactProvider;
import com.eldaren.email.ui.list.ListAction;
import com.eldaren.email.ui.setting.RingtoneUtils;
import com.eldaren.email.accountsetup.AccountHelper;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.accountsetup.Permissions;
import com.eldaren.email.accountsetup.SyncSettings;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.mailutil.AttachmentFiles;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MigrationHelper {

    /**
     * Returns true while the stored code is below 1601060007 or the account import is still
     * pending. This method also has side effects. An empty account store with stored code 0 is
     * stamped with the target code, so none of the version steps run for it. If the package
     * "com.eldaren.email" is absent, there is nothing to import and the import is marked done.
     */
    public static boolean needsUpgrade() {
        if(MailStore.getInstance().getAccountCount() == 0 && MigrationHelper.getStoredVersion() == 0) {
            AppSettings.getInstance().setOldVersionCode(1601060007);
        }

        if (!AppSettings.getInstance().isMigrationDone() && !isAppInstalled()) {
            AppSettings.getInstance().markMigrationDone();
        }

        // Example: stored code 1601060005 with the import done returns true, and stored code
        // 1601060007 with the import still pending also returns true.
        return getStoredVersion() < 1601060007
                || !AppSettings.getInstance().isMigrationDone();
    }

    public static int getStoredVersion() {
        return AppSettings.getInstance().getOldVersionCode();
    }

    /**
     * When nothing is pending, runnable runs synchronously on the caller's thread. Otherwise it is
     * posted through AndroidPlatform.postDelayed after the serial task finishes, so callers must
     * not assume one timing.
     */
    public static void runUpgradeAsync(final Context context, final Runnable runnable) {
        if (!needsUpgrade()) {
            runnable.run();
            return;
        }

        TaskExecutor.executeSerial(new Runnable() {
                    @Override
                    public void run() {
                        // The import runs before the version is read, so the imported accounts are
                        // already in MailStore when the steps below iterate all stored accounts.
                        if(!AppSettings.getInstance().isMigrationDone()) {
                            MigrationHelper.saveProviderAccounts();
                            AppSettings.getInstance().markMigrationDone();
                        }

                        int oldVersion = getStoredVersion();

                        // Covers the case where needsUpgrade was true only because the import was
                        // pending: the steps are skipped and the callback is still posted.
                        if (oldVersion >= 1601060007) {
                            AndroidPlatform.getInstance().postDelayed(runnable);
                            return;
                        }

                        // The blocks are cumulative. A stored code of 1601051002 skips the first
                        // three and runs every block from the 1601051205 threshold on, through
                        // initSwipeActions. Codes below 1600010300, other than 1, also meet the
                        // 1601051002 block, so applySyncSettings runs twice for them.
                        if (oldVersion != 1 && oldVersion < 1600010300) {
                            upgradeSyncProviders(context, oldVersion);
                            applySyncSettings(context);
                        }
                        if (oldVersion < 1601041105) {
                            enableFilters();
                        }
                        if (oldVersion < 1601051002) {
                            applySyncSettings(context);
                        }
                        if(oldVersion < 1601051205) {
                            syncContactsSettings(context);
                        }

                        if(oldVersion < 1601060002) {
                            enableContactSync(context);
                        }

                        if(oldVersion < 1601060003) {
                            disableUnsyncedCalendars(context);
                        }

                        if(oldVersion < 1601060004) {
                            fixExchangeSyncInterval();
                        }

                        if (oldVersion < 1601060005) {
                            upgradeRingtoneUri(context, false);
                            upgradeRingtoneUri(context, true);
                        }

                        if(oldVersion < 1601060006 && !AppRuntime.isFirstInstall()) {
                            //类型升级时候，展示一遍滑动操作说明
                            AppSettings.getInstance().setShowSwipeGuide(true);
                        }

                        if (oldVersion < 1601060007) {
                            initSwipeActions();
                        }

                        // The code is stamped only after every step has returned. An exception in
                        // a step leaves the code unchanged and the callback unposted, so the
                        // pending steps run again on the next call.
                        AppSettings.getInstance().setOldVersionCode(1601060007);
                        AndroidPlatform.getInstance().postDelayed(runnable);
                    }
                },
                Task.TaskPriority.EMERGENCY);
    }

    /**
     * Copies each attachment whose content URI is non-empty and not already accepted by
     * AttachmentFiles.isEldarenUri into a per-attachment file, then points the summary at the
     * persisted URI. The done flag is set even when some copies fail, so failed copies are not
     * retried.
     */
    public static void migrateAttachmentUris(Context context) {
        if (!AppSettings.getInstance().isContentUriMigrateDone()) {
            try {
                // Waits for ModelFactory before reading accounts; if the wait is interrupted the
                // method returns without setting the done flag, so a later call tries the whole
                // pass again.
                ModelFactory.getInstance().waitUntilReady();
            } catch (InterruptedException ignored) {
                return;
            }

            int total = 0;
            int toMigrate = 0;
            int success = 0;
            int fail = 0;

            // Folder in this file is the imported sync model type, not this package's Folder
            // class; each account's attachments are walked as EmailSummary items.
            Collection<? extends Folder> folders = MailStore.getInstance().getAccounts();
            for (Folder folder : folders) {
                List<? extends EmailSummary> summaries = folder.getAttachments();
                for (EmailSummary summary : summaries) {
                    total++;
                    String uriString = summary.getContentUri();
                    if (!TextUtils.isEmpty(uriString) && !AttachmentFiles.isEldarenUri(uriString)) {
                        toMigrate++;
                        Uri uri = Uri.parse(uriString);
                        InputStream inputStream = null;
                        String localUri = null;
                        try {
                            inputStream = context.getContentResolver().openInputStream(uri);
                            if (inputStream != null) {
                                // This copy helper belongs to a different AttachmentFiles class
                                // from the imported one; the target file is keyed by the account
                                // id and the attachment id.
                                long length = com.eldaren.email.common.AttachmentFiles.copyStreamToFile(
                                        inputStream,
                                        AttachmentFiles.getAttachmentFile(folder.getId().longValue(),
                                                summary.getId().longValue()),
                                        false).bytesWritten;
                                // Only a negative bytesWritten counts as a failed copy; a copy of
                                // zero bytes still succeeds.
                                if (length > -1) {
                                    localUri = AttachmentFiles.buildPersistUri(folder.getId(), summary.getId());
                                }
                            } else {
                                Logger2.warn(Logger2.LogCategory.ATTACHMENT,
                                        "migrate content uri failed, inputStream is null. " + uri);
                            }
                        } catch (Exception e) {
                            Logger2.error(Logger2.LogCategory.ATTACHMENT, e, "migrate contentUri failed. " + uri);
                        } finally {
                            // Closes the provider stream on every path, including when opening the
                            // stream threw and it is still null.
                            IOUtils.closeQuietly(inputStream);
                        }
                        if (localUri != null) {
                            // An attachment with no recorded downloaded size gets its full size,
                            // because the whole stream was copied.
                            if (summary.getDownloadedSize() == 0) {
                                summary.setDownloadedSize(summary.getSize());
                            }
                            summary.setContentUri(localUri);
                            success++;
                        } else {
                            // On failure the URI and the downloaded size are both cleared, so the
                            // summary no longer points at content that could not be read.
                            summary.setContentUri(null);
                            summary.setDownloadedSize(0);
                            Logger2.event(
                                    Logger2.LogEvent.ATT_CONTENT_URI_MIGRATE_FAIL.name(),
                                    "Migrate fail, %s",
                                    uriString);
                            fail++;
                        }
                    }
                }
            }

            // Counts are logged only when at least one attachment exists. A second event marks an
            // incomplete run, for example total 10, toMigrate 4, success 3, fail 1.
            if (total > 0) {
                Logger2.event(
                        Logger2.LogEvent.ATT_CONTENT_URI_MIGRATE_START.name(),
                        "Migrate, total:%d, to migrate:%d, success: %d, fail: %d",
                        total,
                        toMigrate,
                        success,
                        fail);
                if (toMigrate != success) {
                    Logger2.event(
                            Logger2.LogEvent.ATT_CONTENT_URI_MIGRATE_NOT_COMPLETE.name(),
                            "Migrate, total:%d, to migrate:%d, success: %d, fail: %d",
                            total,
                            toMigrate,
                            success,
                            fail);
                }
            }

            AppSettings.getInstance().setContentUriMigrateDone(true);
        }
    }

    /**
     * True only when the package manager knows "com.eldaren.email". NameNotFoundException means
     * it is absent.
     */
    private static boolean isAppInstalled() {
        boolean installed = false;
        try {
            AppRuntime.getContext().getPackageManager().getPackageInfo("com.eldaren.email", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return installed;
    }

    /**
     * Adds one MailStore account for each address returned by loadProviderAccounts, each selected
     * but not visible, enabled or subscribed; an empty map adds nothing.
     */
    private static void saveProviderAccounts() {
        HashMap<String, Rule> accounts = MigrationHelper.loadProviderAccounts();
        Iterator<Map.Entry<String, Rule>> iterator = accounts.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, Rule> entry = iterator.next();
            String emailAddress = entry.getKey();
            Rule rule = entry.getValue();

            Folder folder = ModelFactory.getInstance().createAccount(emailAddress, rule);
            folder.setSelected(true);
            folder.setVisible(false);
            folder.setEnabled(false);
            folder.setSubscribed(false);

            MailStore.getInstance().addAccount(folder);
        }
    }

    /**
     * Reads every row of the account provider by column position (0 map key, 1 name, 2 address, 3
     * protocol name, 4 server, 5 port, 6 path, 7 ssl flag, 8 interval) and builds one Rule per
     * row.
     */
    private static HashMap<String, Rule> loadProviderAccounts() {
        HashMap<String, Rule> addressMap = new HashMap<>();
        Uri accountProviderUri = Uri.parse("content://com.eldaren.email.accountprovider");
        Cursor cursor = null;
        try {
            // A SecurityException is only logged; the cursor stays null and an empty map is
            // returned.
            cursor = AppRuntime.getContext().getContentResolver().query(
                    accountProviderUri,
                    null,
                    null,
                    null,
                    null);
        } catch (SecurityException e) {
            Logger2.errorWithTag("Permission", e,
                    "Permission Denial:requires com.eldaren.email.permission.ACCESS_PROVIDER");
        }

        if(cursor != null) {
            try {
                while(cursor.moveToNext()) {
                    String emailAddress = cursor.getString(0);

                    String name = cursor.getString(1);
                    String address = cursor.getString(2);
                    String protocol = cursor.getString(3);
                    String serverAddress = cursor.getString(4);
                    int port = cursor.getInt(5);
                    String path = cursor.getString(6);
                    int sslFlag = cursor.getInt(7);
                    int interval = cursor.getInt(8);

                    Rule defaultRule = ModelFactory.getInstance().createMailbox(
                            name,
                            address,
                            serverAddress,
                            path,
                            port,
                            sslFlag,
                            null,
                            Protocol.fromName(protocol),
                            interval,
                            null,
                            null,
                            false,
                            false,
                            false,
                            false)
                    ;

                    // Rows sharing the same first-column address overwrite each other, so the last
                    // such row wins.
                    addressMap.put(emailAddress, defaultRule);
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }

        return addressMap;
    }

    /**
     * First registers every stored account with AccountHelper. Then, for each re-read account,
     * carries its auto-sync flags into SyncSettings. For contacts and calendars it also deletes
     * data held under the "cn.eldaren.exchange" type for that address and resets local state, so
     * the data syncs again.
     */
    private static void upgradeSyncProviders(Context context, int version) {
        Collection<? extends Folder> oldFolders = MailStore.getInstance().getAccounts();
        for(Folder folder : oldFolders) {
            AccountHelper.addAccount(context, folder);
        }

        oldFolders = MailStore.getInstance().getAccounts();
        for(Folder folder : oldFolders) {
            String emailAddress = folder.getEmailAddress();
            // An empty address is only logged with the old version code. The account still gets
            // its SyncSettings calls, but the provider deletes below are skipped for it.
            if(TextUtils.isEmpty(emailAddress)) {
                Logger2.event(Logger2.LogEvent.EMAIL_ADDRESS_EMPTY.name(), "oldVersion=%d", version);
            }
            // Accounts reaching the contact and calendar branches must be Account2 instances,
            // because those branches cast to it.
            if(folder.isLocal()) {
                SyncSettings.setContactAutoSync(context, emailAddress, true);
                ((Account2) folder).resetContactSyncKeys();

                // The delete needs both a non-empty address and granted contacts permission; a
                // SecurityException is still caught and logged.
                if(!TextUtils.isEmpty(emailAddress) && Permissions.hasContactsPermissions(context)) {
                    try {
                        Uri rawContactUri = CalendarUris.asSyncAdapter(
                                ContactsContract.RawContacts.CONTENT_URI,
                                emailAddress,
                                "cn.eldaren.exchange");
                        context.getContentResolver().delete(
                                rawContactUri, null, null);
                    } catch(SecurityException e) {
                        Logger2.error(Logger2.LogCategory.PERMISSION, e, "contact permission denial on < 6.0");
                    }
                }
            }

            if(folder.isEmptyState()) {
                SyncSettings.setCalendarAutoSync(context, emailAddress, true);

                if(!TextUtils.isEmpty(emailAddress) && Permissions.hasCalendarPermissions(context)) {
                    try {
                        context.getContentResolver().delete(
                                CalendarUris.asSyncAdapter(
                                        CalendarContract.Calendars.CONTENT_URI,
                                        emailAddress,
                                        "cn.eldaren.exchange"), null, null);
                    } catch(SecurityException e) {
                        Logger2.error(Logger2.LogCategory.PERMISSION, e, "calendar permission denial on < 6.0");
                    }
                }
                ((Account2) folder).resetCalendarSyncKeys();
                folder.setFlag(4, true);
                ((Account2) folder).syncCalendar();
            }

            if(folder.isSyncable()) {
                SyncSettings.setTaskAutoSync(context, emailAddress, true);
            }
        }
    }

    /**
     * isBusy makes calendars syncable, with auto-sync following isEmptyState. isOpen makes
     * contacts syncable, with auto-sync following isLocal. Accounts with neither flag are left
     * untouched.
     */
    private static void applySyncSettings(Context context) {
        Collection<? extends Folder> oldFolders = MailStore.getInstance().getAccounts();
        for(Folder folder : oldFolders) {
            String emailAddress = folder.getEmailAddress();
            if(folder.isBusy()) {
                SyncSettings.setCalendarSyncable(context, emailAddress, true);
                SyncSettings.setCalendarAutoSync(context, emailAddress, folder.isEmptyState());
            }
            if(folder.isOpen()) {
                SyncSettings.setContactSyncable(context, emailAddress, true);
                SyncSettings.setContactAutoSync(context, emailAddress, folder.isLocal());
            }
        }
    }

    private static void enableFilters() {
        FilterManager2.INSTANCE.reclassifyMailboxes(true);
    }

    /**
     * For each account that has a registered system Account, marks ContactProvider.AUTHORITY
     * syncable (1) or not (0) according to isOpen. Then it turns SyncSettings contacts off for
     * open accounts that are not local, and calendars off for busy accounts that are not in empty
     * state.
     */
    private static void syncContactsSettings(Context context) {
        Collection<? extends Folder> containers = MailStore.getInstance().getAccounts();
        for(Folder folder : containers) {
            Account account = AccountHelper.findAccount(context, folder.getEmailAddress());
            if(account != null) {
                final boolean syncable = folder.isOpen();
                ContentResolver.setIsSyncable(account, ContactProvider.AUTHORITY, syncable ? 1 : 0);

                // The auto-sync value is read from the system contacts authority and copied, so
                // both authorities end up with the same setting.
                boolean autoSync = ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY);
                ContentResolver.setSyncAutomatically(account, ContactProvider.AUTHORITY, autoSync);

                SyncSettings.setSystemContactsSyncable(context, folder.getEmailAddress(), folder.isOpen());
            }

            // These two checks run even when no system Account was found for the address.
            if(folder.isOpen() && !folder.isLocal()) {
                SyncSettings.setContactSyncable(context, folder.getEmailAddress(), false);
            }

            if(folder.isBusy() && !folder.isEmptyState()) {
                SyncSettings.setCalendarSyncable(context, folder.getEmailAddress(), false);
            }
        }
    }

    /**
     * Turns system contacts syncable on for every open account with a non-empty address; it never
     * turns anything off.
     */
    private static void enableContactSync(Context context) {
        Collection<? extends Folder> folders = MailStore.getInstance().getAccounts();
        for(Folder folder : folders) {
            if(folder.isOpen()&& !TextUtils.isEmpty(folder.getEmailAddress())) {
                SyncSettings.setSystemContactsSyncable(context, folder.getEmailAddress(), true);
            }
        }
    }

    /**
     * Turns task syncable off for each account with an address whose isTaskSyncSupported is false;
     * other accounts keep their setting.
     */
    private static void disableUnsyncedCalendars(Context context) {
        Collection<? extends Folder> containers = MailStore.getInstance().getAccounts();
        for(Folder container : containers) {
            if(!container.isTaskSyncSupported() && !TextUtils.isEmpty(container.getEmailAddress())) {
                SyncSettings.setTaskSyncable(context, container.getEmailAddress(), false);
            }
        }
    }

    /**
     * Only SpecialFolder entries with sync enabled and an interval of -2 receive a new SyncConfig
     * built from Defaults.DEFAULT_SYNC_FREQUENCY.
     */
    private static void fixExchangeSyncInterval() {
        Collection<? extends Folder> containers = MailStore.getInstance().getAccounts();
        for(Folder container : containers) {
            // The instanceof check guards the cast, and && short-circuits, so
            // getSyncFrequencyConfig is read only for running SpecialFolder accounts.
            if((container instanceof Folder.SpecialFolder)
                    && ((Folder.SpecialFolder) container).isRunning()
                    && -2 == container.getSyncFrequencyConfig().getGeneralSyncInterval()) {
                container.setSyncEngine(new SyncConfig(Defaults.DEFAULT_SYNC_FREQUENCY.intValue()));
            }
        }
    }

    /**
     * Rewrites a stored type-3 ringtone URI, for mail when isMail is true, into a URI that
     * RingtoneUtils finds from a file path. File URIs use their own path, notificationFileProvider
     * URIs have their path prefix mapped to a real directory, and MediaStore URIs are kept. Any
     * other URI, or a failed lookup, resets the setting to type 2 with no URI.
     */
    private static void upgradeRingtoneUri(Context context, boolean isMail) {
        AppSettings appSettings = AppSettings.getInstance();
        // Other ringtone types, and an empty stored URI, return without any change.
        if(appSettings.getRingtoneType(isMail) != 3) {
            return;
        }
        String ringtoneUriString = appSettings.getRingtoneUri(isMail);
        if(TextUtils.isEmpty(ringtoneUriString)) {
            return;
        }

        Uri ringtoneUri = Uri.parse(ringtoneUriString);

        Uri newUri = null;
        String path = null;
        if(ContentResolver.SCHEME_FILE.equals(ringtoneUri.getScheme())) {
            path = ringtoneUri.getPath();
        } else if ("cn.eldaren.himail.notificationFileProvider".equals(ringtoneUri.getAuthority())) {
            String originalPath = ringtoneUri.getPath();
            if (!TextUtils.isEmpty(originalPath)) {
                // To systemMediaAudioFiles
                if (originalPath.startsWith("/system_media_audio")) {
                    // Example: /system_media_audio/notifications/a.ogg becomes
                    // /system/media/audio/notifications/a.ogg; only the first occurrence of the
                    // prefix is replaced.
                    path = originalPath.replaceFirst("/system_media_audio", "/system/media/audio");
                }
                // To externalNotifications
                else if (originalPath.startsWith("/external_notifications")) {
                    File externalNotifications = AppRuntime.getExternalStoragePublicDir(Environment.DIRECTORY_NOTIFICATIONS);
                    // If the public notifications directory is unavailable, path stays null and
                    // the setting is reset below.
                    if (externalNotifications != null) {
                        path = originalPath.replaceFirst(
                                "/external_notifications",
                                externalNotifications.getAbsolutePath());
                    }
                }
            }

        } else if(ContentResolver.SCHEME_CONTENT.equals(ringtoneUri.getScheme())) {
            // MediaStore URIs need no rewrite, so the method returns here and keeps the stored
            // setting untouched.
            if(MediaStore.AUTHORITY.equals(ringtoneUri.getAuthority())) {
                return;
            }
        }

        if(!TextUtils.isEmpty(path)) {
            newUri = RingtoneUtils.findRingtoneUriByName(context, path);
        }

        if(newUri != null) {
            appSettings.setRingtone(isMail, 3, newUri.toString());
        } else {
            Logger2.warn(Logger2.LogCategory.NOTIFICATION,
                    "upgrade ringtone media uri fail: " + ringtoneUriString);
            appSettings.setRingtone(isMail, 2, null);
        }
    }

    /**
     * Checks slots 0 to 2 on both swipe sides for any non-zero action. Left slot 0 always becomes
     * delete. Left slot 1 becomes -1 when something was already set, or the list action when all
     * six slots were zero. Right-swipe slots are never changed.
     */
    private static void initSwipeActions() {
        boolean hasSetted = false;
        for (int i = 0; i < 3; ++i) {
            if (AppSettings.getInstance().getSwipeAction("LeftSwipe", i) != 0 ||
                    AppSettings.getInstance().getSwipeAction("RightSwipe", i) != 0) {
                hasSetted = true;
                break;
            }
        }
        if (hasSetted) {
            AppSettings.getInstance().setSwipeAction("LeftSwipe", 0, ListAction.delete.getId());
            AppSettings.getInstance().setSwipeAction("LeftSwipe", 1, -1);
        } else {
            AppSettings.getInstance().setSwipeAction("LeftSwipe", 0, ListAction.delete.getId());
            AppSettings.getInstance().setSwipeAction("LeftSwipe", 1, ListAction.list.getId());
        }
    }
}

/*
 * Gives the app typed getters and setters for its settings through one lazily built singleton,
 * which keeps the application context and a handle on the "Jademail.Main" preferences file. Most
 * methods forward to Preferences.getInstance() through prefs(), at times under a different name or
 * with flipped or reordered arguments. The rest read and write their own keys directly on the
 * preferences field. Writes made here go through SharedPreferences apply(), so they are visible to
 * later reads at once and reach the disk in the background. getInstance() must succeed before any
 * instance method is used, and building the instance also initializes Preferences.
 */
package com.eldaren.email.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.ui.list.info.SortType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's settings as the program reads and writes them. They live in the same private file
 * "Jademail.Main" as context.Preferences: settings that Preferences already keeps are read and
 * written through it (some under its own names), the others are kept here under their own keys.
 */
public class AppSettings {
    /**
     * Keys that only this class writes live in this file; reading a file of another name would
     * make every one of them look unset on an existing install.
     */
    private static final String PREFS_NAME = "Jademail.Main";
    private static final String ACCOUNT_TIME_PREFIX = "accountShow";

    /**
     * Read and set only inside the synchronized getInstance, so two threads racing on the first
     * call still end up with one instance.
     */
    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Private: the only way to build it is through getInstance.
     */
    private AppSettings(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Preferences is initialized with the same context as soon as the singleton is built, so
        // every later prefs() call made through this object comes after that init.
        Preferences.init(context);
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            // AppRuntime supplies the context. If it is null, an exception is thrown and instance
            // stays null, so a later call can try again once a context exists.
            Context context = AppRuntime.getContext();
            if (context == null) {
                throw new IllegalStateException("Application context is null");
            }
            // The application context is kept rather than whatever context AppRuntime returned, so
            // the long-lived singleton does not hold on to a shorter-lived one.
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Looked up on every call; nothing is cached here, so each delegating method reaches whatever
     * instance Preferences returns at that moment.
     */
    private static Preferences prefs() {
        return Preferences.getInstance();
    }

    // ---- network and download

    public static int getEnableNetworkImage() {
        // Static, unlike its setter, and read through Preferences' static getter, so it needs no
        // AppSettings instance.
        return Preferences.getEnableNetworkImage();
    }

    public void setEnableNetworkImage(int value) {
        prefs().setEnableNetworkImage(value);
    }

    public boolean isDataPushEnabled() {
        return prefs().isDataPushEnabled();
    }

    public boolean isAutoDownloadAttachment() {
        return prefs().isAutoDownloadAttachmentEnabled();
    }

    public void setAutoDownloadAttachment(boolean enabled) {
        prefs().setAutoDownloadAttachmentEnabled(enabled);
    }

    public boolean isWifiAutoDownloadAttachment() {
        return prefs().isWifiAutoDownloadAttachmentEnabled();
    }

    public void setWifiAutoDownloadAttachment(boolean enabled) {
        prefs().setWifiAutoDownloadAttachmentEnabled(enabled);
    }

    public boolean isAutoSyncOnlyWifi() {
        return prefs().isAutoSyncOnlyWifiEnabled();
    }

    public void setAutoSyncOnlyWifi(boolean enabled) {
        prefs().setAutoSyncOnlyWifiEnabled(enabled);
    }

    public boolean isMobileDataWarningEnabled() {
        // Same stored flag as the preview data usage prompt, exposed here under a warning name.
        return prefs().isPromptPreviewDataUsageEnabled();
    }

    // ---- device and app identity

    public String getDeviceUid() {
        return prefs().getDeviceUid();
    }

    public int getDeviceAppId() {
        return prefs().getDeviceAppId();
    }

    public void setDeviceAppId(int appId) {
        prefs().setDeviceAppId(appId);
    }

    public int getDeviceStatusCode() {
        return prefs().getDeviceStatusCode();
    }

    public void setDeviceStatusCode(int statusCode) {
        prefs().setDeviceStatusCode(statusCode);
    }

    /**
     * The log flags are the device status code that the cloud config sends (bit 1: event log,
     * bit 2: online log).
     */
    public int getLogFlags() {
        // Not a value of its own: it returns exactly what getDeviceStatusCode returns, so
        // setDeviceStatusCode also changes the log flags.
        return prefs().getDeviceStatusCode();
    }

    public String getInstallChannel() {
        return prefs().getInstallChannel();
    }

    public void setInstallChannel(String channel) {
        prefs().setInstallChannel(channel);
    }

    public int getFirstLogin() {
        return prefs().getFirstLogin();
    }

    public void markFirstLoginDone() {
        // Marking first login as done clears the stored value rather than writing a flag.
        prefs().clearFirstLogin();
    }

    public String getLatestInstallVersion() {
        return prefs().getLatestInstallVersion();
    }

    public void setLatestInstallVersion(String version) {
        prefs().setLatestInstallVersion(version);
    }

    public int getOldVersionCode() {
        return prefs().getOldVersionCode();
    }

    public void setOldVersionCode(int versionCode) {
        prefs().setOldVersionCode(versionCode);
    }

    public boolean isMigrationDone() {
        return prefs().isMigrationDone();
    }

    public void markMigrationDone() {
        prefs().markMigrationDone();
    }

    public boolean isContentUriMigrateDone() {
        // Kept in this class under its own key. The default false means an install that never
        // stored it counts as not yet migrated.
        return preferences.getBoolean("contentUriMigrateDone", false);
    }

    public void setContentUriMigrateDone(boolean done) {
        preferences.edit().putBoolean("contentUriMigrateDone", done).apply();
    }

    public boolean hasPermission(String permission) {
        // Permission values go through Preferences' static helpers, which take the stored
        // application context instead of an instance.
        return Preferences.isPermissionValueGranted(context, permission);
    }

    public void setPermissionValue(String permission, boolean granted) {
        Preferences.setPermissionValue(context, permission, granted);
    }

    public boolean isShortcutAdded() {
        // Default false, so a shortcut counts as not added until setShortcutAdded(true) has been
        // stored.
        return preferences.getBoolean("shortcutAdded", false);
    }

    public void setShortcutAdded(boolean added) {
        preferences.edit().putBoolean("shortcutAdded", added).apply();
    }

    public long getReportActiveTime() {
        return prefs().getReportActiveTime();
    }

    public void setReportActiveTime(long time) {
        prefs().setReportActiveTime(time);
    }

    // ---- upgrade

    public String getUpdateDownloadState() {
        return prefs().getUpdateDownloadState();
    }

    public void setUpdateDownloadState(String state) {
        prefs().setUpdateDownloadState(state);
    }

    public void clearUpdateDownloadState() {
        prefs().clearUpdateDownloadState();
    }

    public void setUpdateVersionIgnored(String version) {
        prefs().setUpdateVersionIgnored(version);
    }

    /**
     * Writes the same stored value as setUpdateVersionIgnored; the two names are interchangeable.
     */
    public void setIgnoredVersion(String version) {
        prefs().setUpdateVersionIgnored(version);
    }

    public boolean isUninstallHintShown() {
        return prefs().isStaleAppUninstallHintShown();
    }

    public void markUninstallHintShown() {
        prefs().markStaleAppUninstallHintShown();
    }

    // ---- accounts

    public long getLastAccountUsed() {
        return prefs().getLastAccountUsed();
    }

    public void setLastAccountUsed(long accountId) {
        prefs().setLastAccountUsed(accountId);
    }

    public String getLastEmailUsed() {
        return prefs().getLastEmailUsed();
    }

    public void setLastEmailUsed(String email) {
        prefs().setLastEmailUsed(email);
    }

    public boolean isFavoriteAccount(long accountId) {
        return prefs().isFavoriteAccount(accountId);
    }

    public void setFavoriteAccount(long accountId) {
        prefs().setFavoriteAccount(accountId);
    }

    public int getNextDefaultAccountIconIndex() {
        return prefs().getNextDefaultAccountIconIndex();
    }

    public void setNextDefaultAccountIconIndex(int index) {
        prefs().setNextDefaultAccountIconIndex(index);
    }

    /**
     * Until the returned epoch time, the account's login error prompt stays hidden.
     */
    public long getAccountShowAuthErrorTime(String account) {
        // With no stored key the result is 0, a time that has always passed, so the prompt is
        // allowed to show.
        return preferences.getLong(ACCOUNT_TIME_PREFIX + "AuthError_" + account, 0);
    }

    public void setAccountShowAuthErrorTime(String account, long time) {
        preferences.edit().putLong(ACCOUNT_TIME_PREFIX + "AuthError_" + account, time).apply();
    }

    public long getAccountShowCertNotTrustTime(String account) {
        // Same scheme as the login error time, with "CertNotTrust_" in the key; it is also cleared
        // by resetAccountErrorTimes.
        return preferences.getLong(ACCOUNT_TIME_PREFIX + "CertNotTrust_" + account, 0);
    }

    public void setAccountShowCertNotTrustTime(String account, long time) {
        preferences.edit().putLong(ACCOUNT_TIME_PREFIX + "CertNotTrust_" + account, time).apply();
    }

    public long getAccountShowServerDisabledTime(String account) {
        // Same scheme with "ServerDisabled_" in the key; it defaults to 0 when unset.
        return preferences.getLong(ACCOUNT_TIME_PREFIX + "ServerDisabled_" + account, 0);
    }

    public void setAccountShowServerDisabledTime(String account, long time) {
        preferences.edit().putLong(ACCOUNT_TIME_PREFIX + "ServerDisabled_" + account, time).apply();
    }

    public long getAccountShowSyncErrorTime(String account) {
        // Same scheme with "SyncError_" in the key; it defaults to 0 when unset.
        return preferences.getLong(ACCOUNT_TIME_PREFIX + "SyncError_" + account, 0);
    }

    public void setAccountShowSyncErrorTime(String account, long time) {
        preferences.edit().putLong(ACCOUNT_TIME_PREFIX + "SyncError_" + account, time).apply();
    }

    /**
     * Forgets every account's hidden-until times, so all error prompts may show again.
     */
    public void resetAccountErrorTimes() {
        // All removals are gathered in one editor and applied together after the loop, so the map
        // being iterated is not changed while it is read.
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // A plain prefix match, so keys for every account and all four error kinds are removed
            // alike.
            if (entry.getKey().startsWith(ACCOUNT_TIME_PREFIX)) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    public boolean isNeteaseCheckLimitation(long accountId) {
        // Maps to the one-month check limit that Preferences keeps for each account id.
        return prefs().isNeteaseCheckOneMonthLimited(accountId);
    }

    public void setNeteaseCheckLimitation(long accountId, boolean limited) {
        prefs().setNeteaseCheckOneMonthLimited(accountId, limited);
    }

    public boolean isNeteasePromptLimitation(long accountId) {
        return prefs().isNeteasePromptOneMonthLimited(accountId);
    }

    public void setNeteasePromptLimitation(long accountId, boolean limited) {
        prefs().setNeteasePromptOneMonthLimited(accountId, limited);
    }

    public boolean isNeteasePromptLimitationDisabled(long accountId) {
        return prefs().isNeteasePromptOneMonthLimitDisabled(accountId);
    }

    public void disableNeteasePromptLimitation(long accountId) {
        prefs().setNeteasePromptOneMonthLimitDisabled(accountId);
    }

    public boolean isFolderDetectFailure(String email) {
        return prefs().isFolderDetectFailed(email);
    }

    public void setFolderDetectFailure(String email) {
        prefs().setFolderDetectFailed(email);
    }

    public long getRetryAfterTime(String key) {
        return prefs().getRetryAfterTime(key);
    }

    public void setRetryAfterTime(String key, long time) {
        prefs().setRetryAfterTime(key, time);
    }

    public String getRule(String key) {
        return prefs().getRule(key);
    }

    public void setRule(String key, String rule) {
        prefs().setRule(key, rule);
    }

    public Long getLastSyncFlagTime(Long accountId, Long mailboxId) {
        // The account and mailbox ids are boxed; what a null id or an unknown pair returns depends
        // on Preferences.
        return prefs().getLastSyncFlagTime(accountId, mailboxId);
    }

    public void setLastSyncFlagTime(Long time, Long accountId, Long mailboxId) {
        // The time comes first here but is passed last to Preferences; swapping the arguments in a
        // caller would store an id as the time.
        prefs().setLastSyncFlagTime(accountId, mailboxId, time);
    }

    // ---- S/MIME

    public boolean isEncryptionDefault(String email) {
        return preferences.getBoolean("encryptionDefault_" + email, false);
    }

    public void setEncryptionDefault(String email, boolean encryptionDefault) {
        preferences.edit().putBoolean("encryptionDefault_" + email, encryptionDefault).apply();
    }

    public boolean isSignEnabled(String email) {
        // Same per-address scheme as the encryption default, prefixed "signEnabled_", and off
        // unless stored.
        return preferences.getBoolean("signEnabled_" + email, false);
    }

    public void setSignEnabled(String email, boolean enabled) {
        preferences.edit().putBoolean("signEnabled_" + email, enabled).apply();
    }

    public boolean isEncryptionWithoutCertificate(String email) {
        return prefs().isEncryptionWithoutCertificate(email);
    }

    public void setEncryptionWithoutCertificate(String email, boolean value) {
        prefs().setEncryptionWithoutCertificate(email, value);
    }

    public boolean isShowNoEncryptionCertificateDialog(String email) {
        return prefs().shouldShowNoEncryptionCertificateDialog(email);
    }

    public void setShowNoEncryptionCertificateDialog(String email, boolean show) {
        prefs().setShowNoEncryptionCertificateDialog(email, show);
    }

    public List<String> getTrustedIdentities() {
        return prefs().getTrustedIdentities();
    }

    public void setTrustedIdentities(List<String> identities) {
        prefs().setTrustedIdentities(identities);
    }

    public int getPreInstallCertsVersion() {
        return prefs().getPreInstallCertsVersion();
    }

    public void setPreInstallCertsVersion(int version) {
        prefs().setPreInstallCertsVersion(version);
    }

    // ---- notifications

    public int getNotificationSetting() {
        return prefs().getNotificationSetting();
    }

    public void setNotificationSetting(int setting) {
        prefs().setNotificationSetting(setting);
    }

    public boolean isNotificationVibrateEnabled() {
        return prefs().isNotificationVibrateEnabled();
    }

    public void setNotificationVibrateEnabled(boolean enabled) {
        prefs().setNotificationVibrateEnabled(enabled);
    }

    public boolean isNotificationQuietEnabled() {
        return prefs().isNotificationQuietEnabled();
    }

    public void setNotificationQuietEnabled(boolean enabled) {
        prefs().setNotificationQuietEnabled(enabled);
    }

    public String getNotificationQuietStart() {
        return prefs().getNotificationQuietStart();
    }

    public void setNotificationQuietStart(String start) {
        prefs().setNotificationQuietStart(start);
    }

    public String getNotificationQuietEnd() {
        return prefs().getNotificationQuietEnd();
    }

    public void setNotificationQuietEnd(String end) {
        prefs().setNotificationQuietEnd(end);
    }

    public int getNotificationRingtoneType(boolean vip) {
        // The vip flag picks between the two ringtone entries that Preferences keeps.
        return prefs().getNotificationRingtoneType(vip);
    }

    public String getNotificationRingtoneUri(boolean vip) {
        return prefs().getNotificationRingtoneUri(vip);
    }

    public void setNotificationRingtone(boolean vip, int type, String uri) {
        prefs().setNotificationRingtone(vip, type, uri);
    }

    /**
     * The mail ringtone is the normal notification ringtone, the other one the VIP ringtone.
     */
    public int getRingtoneType(boolean isMail) {
        // With the inversion, getRingtoneType(false) reads the same entry as
        // getNotificationRingtoneType(true).
        return prefs().getNotificationRingtoneType(!isMail);
    }

    public String getRingtoneUri(boolean isMail) {
        // The same inversion as getRingtoneType, so a mail uri and a VIP uri never land on the
        // same entry.
        return prefs().getNotificationRingtoneUri(!isMail);
    }

    public void setRingtone(boolean isMail, int type, String uri) {
        // Stores the type and uri together under the inverted flag, matching both getters above.
        prefs().setNotificationRingtone(!isMail, type, uri);
    }

    public long getLastNotifyMessageId() {
        return prefs().getLastNotifyMessageId();
    }

    public void setLastNotifyMessageId(long id) {
        prefs().setLastNotifyMessageId(id);
    }

    public int getLastNotifyMessageCount() {
        return prefs().getLastNotifyMessageCount();
    }

    public void setLastNotifyMessageCount(int count) {
        prefs().setLastNotifyMessageCount(count);
    }

    public long getLowStorageWarningTime() {
        // Own key. The value is 0 until a warning time has been stored.
        return preferences.getLong("lowStorageWarningTime", 0);
    }

    public void setLowStorageWarningTime(long time) {
        preferences.edit().putLong("lowStorageWarningTime", time).apply();
    }

    // ---- list and reading

    public boolean isShowToCcIcon() {
        return prefs().isShowToCcIconEnabled();
    }

    public void setShowToCcIcon(boolean show) {
        prefs().setShowToCcIconEnabled(show);
    }

    public boolean isShowSubjectFirstLine() {
        // Own key. It defaults to false, so the subject is not shown first unless it was chosen.
        return preferences.getBoolean("showSubjectFirstLine", false);
    }

    public void setShowSubjectFirstLine(boolean subjectFirst) {
        preferences.edit().putBoolean("showSubjectFirstLine", subjectFirst).apply();
    }

    /**
     * The sort type chosen for the mailbox of this account; without a choice, the mailbox's
     * current sort order.
     */
    public SortType getSortingType(Container account, Account3 mailbox) {
        // The key depends on both the account and the mailbox, so each mailbox of an account keeps
        // its own choice.
        String name = preferences.getString(sortingKey(account, mailbox), null);
        if (name != null) {
            try {
                // Must be the exact enum name, which setSortingType stores through name().
                return SortType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // A stored name of an older version: fall back to the mailbox's order.
            }
        }
        // Nothing is written back here, so without a stored choice the order is taken again from
        // the mailbox on each call.
        return SortType.fromSortOrder(mailbox.getComparator());
    }

    public void setSortingType(Container account, Account3 mailbox, SortType sortType) {
        preferences.edit().putString(sortingKey(account, mailbox), sortType.name()).apply();
    }

    private static String sortingKey(Container account, Account3 mailbox) {
        // The mailbox must not be null, since both the key and the fallback read from it. For
        // account id 7 and mailbox getId2() 3 the key is "sortingType_7_3"; a null account gives
        // "sortingType_null_3".
        return "sortingType_" + (account == null ? null : account.getId()) + "_" + mailbox.getId2();
    }

    /**
     * The action of a swipe slot ("LeftSwipe"/"RightSwipe", slot index): 0 when never set, -1 for
     * an empty slot, else a ListAction id.
     */
    public int getActionType(String side, int index) {
        // For example the key "LeftSwipe_2". The default 0 tells a slot that was never set apart
        // from one deliberately left empty with -1.
        return preferences.getInt(side + "_" + index, 0);
    }

    public void setActionType(String side, int index, int action) {
        preferences.edit().putInt(side + "_" + index, action).apply();
    }

    public int getSwipeAction(String side, int index) {
        // An alias: it reads and writes the same keys as getActionType and setActionType.
        return getActionType(side, index);
    }

    public void setSwipeAction(String side, int index, int action) {
        setActionType(side, index, action);
    }

    public boolean isShowSwipeGuide() {
        // Defaults to true, so the guide keeps showing until setShowSwipeGuide(false) is stored.
        return preferences.getBoolean("showSwipeGuide", true);
    }

    public void setShowSwipeGuide(boolean show) {
        preferences.edit().putBoolean("showSwipeGuide", show).apply();
    }

    public int getFontSizeValue() {
        // The font size value given out is the zoom setting that Preferences keeps.
        return prefs().getFontSizeZoom();
    }

    public boolean isShakeEnabled() {
        return prefs().isShakeEnabled();
    }

    public void setShakeEnabled(boolean enabled) {
        prefs().setShakeEnabled(enabled);
    }

    public int getShakeCancelCount() {
        return prefs().getShakeCancelCount();
    }

    public void setShakeCancelCount(int count) {
        prefs().setShakeCancelCount(count);
    }

    public boolean isPromptToSetAutoStart() {
        return prefs().isPromptToSetAutoStartEnabled();
    }

    public void setPromptToSetAutoStart(boolean prompt) {
        prefs().setPromptToSetAutoStartEnabled(prompt);
    }

    public boolean isPromptUploadTemplate() {
        return prefs().isUploadTemplatePromptEnabled();
    }

    public void setPromptUploadTemplate(boolean prompt) {
        prefs().setUploadTemplatePromptEnabled(prompt);
    }

    public boolean isPromoteEmailCandidate() {
        return prefs().isPromoteEmailCandidateEnabled();
    }

    public void setPromoteEmailCandidate(boolean candidate) {
        prefs().setPromoteEmailCandidateEnabled(candidate);
    }

    public long getPromoteEmailLastTime() {
        return prefs().getPromoteEmailLastTime();
    }

    public void setPromoteEmailLastTime(long time) {
        prefs().setPromoteEmailLastTime(time);
    }

    public boolean isUploadEmailCandidate() {
        return prefs().isUploadEmailCandidateEnabled();
    }

    public void setUploadEmailCandidate(boolean candidate) {
        prefs().setUploadEmailCandidateEnabled(candidate);
    }

    // ---- compose and files

    public String getAttachmentLastChosenPath() {
        return prefs().getLastChosenPath();
    }

    public void setAttachmentLastChosenPath(String path) {
        prefs().setLastChosenPath(path);
    }

    public String getAttachmentLastSavePath() {
        // Own key. It is null until a save path has been stored.
        return preferences.getString("attachmentLastSavePath", null);
    }

    public void setAttachmentLastSavePath(String path) {
        preferences.edit().putString("attachmentLastSavePath", path).apply();
    }

    /**
     * Addresses that are no longer offered when typing recipients.
     */
    public void setTypeHeadBlackList(Set<String> addresses) {
        // A copy of the given set is stored, so later changes to the caller's set do not reach the
        // stored value. A null set throws in the HashSet constructor.
        preferences.edit().putStringSet("typeHeadBlackList", new HashSet<>(addresses)).apply();
    }

    public Set<String> getTypeHeadBlackList() {
        // When nothing is stored, a fresh empty set comes back. A stored set should be copied
        // before it is changed, since SharedPreferences does not expect the returned set to be
        // modified.
        return preferences.getStringSet("typeHeadBlackList", new HashSet<String>());
    }

    // ---- widgets

    public void setAppWidgetAccountAndMailbox(int appWidgetId, long accountId, long mailboxId) {
        prefs().setAppWidgetAccountAndMailbox(appWidgetId, accountId, mailboxId);
    }

    public void setAppWidgetUnitedAccountTimestamp(int appWidgetId, long timestamp) {
        prefs().setAppWidgetUnitedAccountTimestamp(appWidgetId, timestamp);
    }

    // ---- downloaded resources and caches

    public int getEmailFilterJsonFile() {
        // An int count of files, kept by Preferences under the filter json name.
        return prefs().getEmailFilterJsonFile();
    }

    public void setEmailFilterJsonFile(int fileCount) {
        prefs().setEmailFilterJsonFile(fileCount);
    }

    public String getQqJsFileEtag() {
        // Own key. A null result means no etag has been stored yet.
        return preferences.getString("qqJsFileEtag", null);
    }

    public void setQqJsFileEtag(String etag) {
        preferences.edit().putString("qqJsFileEtag", etag).apply();
    }

    public long getMailAndAttachmentIconLastUpdateTime() {
        return prefs().getMailAndAttachmentIconLastUpdateTime();
    }

    public void setMailAndAttachmentIconLastUpdateTime(long time) {
        prefs().setMailAndAttachmentIconLastUpdateTime(time);
    }

    public long getStartPagePicLastUpdateTime() {
        return prefs().getStartPagePicLastUpdateTime();
    }

    public void setStartPagePicLastUpdateTime(long time) {
        prefs().setStartPagePicLastUpdateTime(time);
    }

    public String getStartPagePicFileName() {
        return prefs().getStartPagePicCurrentFileName();
    }

    public void setStartPagePicFileName(String fileName) {
        prefs().setStartPagePicCurrentFileName(fileName);
    }

    public long getTranslateClearCacheTime() {
        // Epoch-style time kept by Preferences for the last clearing of the translation cache.
        return prefs().getTranslateClearCacheTime();
    }

    public void setTranslateClearCacheTime(long time) {
        prefs().setTranslateClearCacheTime(time);
    }
}

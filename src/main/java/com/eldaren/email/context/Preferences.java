/*
 * Keeps the app's settings and small pieces of saved state in one private SharedPreferences file,
 * "Jademail.Main", behind a single shared instance. init must run before getInstance or the static
 * getEnableNetworkImage, which throw IllegalStateException otherwise; the two static permission
 * methods open the same file straight from a Context and need no init. Almost every accessor reads
 * one key with a hard-coded default or writes one through edit().apply(), which updates the
 * in-memory map at once and the disk later. Some keys are built per account, widget, email or host
 * by adding the id to a fixed prefix, and three notification reads first run a one-time conversion
 * of a legacy quiet flag.
 */
package com.eldaren.email.context;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldaren.email.log.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * getDeviceUid and the three widget-id set methods are synchronized on the instance, so their
 * read-then-write steps can't interleave between threads.
 */
public class Preferences {

    /**
     * Handle to the private file opened in the constructor; every instance accessor reads and
     * writes through it.
     */
    private final SharedPreferences preferences;

    /**
     * Set by the first init call and never replaced, so a later init with another Context is
     * ignored.
     */
    private static Preferences instance;

    private Preferences(Context context) {
        // The same file name is repeated in the static permission helpers, so changing it here
        // alone would split the data into two files.
        this.preferences = context.getSharedPreferences("Jademail.Main", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized with getInstance so two threads calling init at once can't build two instances.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new Preferences(context);
        }
    }

    /**
     * Throws instead of returning null when init hasn't run, so a missing init shows up at the
     * first call.
     */
    public static synchronized Preferences getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call init() firstly.");
        }
        return instance;
    }

    /**
     * Instance method, while its getter is static; both use the same key.
     */
    public void setEnableNetworkImage(int value) {
        preferences.edit().putInt("enableNetworkImage", value).apply();
    }

    /**
     * Goes through getInstance, so it throws if init hasn't run; with nothing stored it returns 1.
     */
    public static int getEnableNetworkImage() {
        return getInstance().preferences.getInt("enableNetworkImage", 1);
    }

    /**
     * Gives a stable random id for this install: the first call creates and stores it, and later
     * calls read it back. Synchronized so two first calls on different threads can't each store a
     * different UUID.
     */
    public synchronized String getDeviceUid() {
        String keyDeviceUid = "deviceUID";

        String uid = preferences.getString(keyDeviceUid, null);
        if (uid != null) {
            return uid;
        } else {
            uid = UUID.randomUUID().toString();
            // apply updates the in-memory map before it returns, so the next call finds this value
            // even before the disk write ends.
            preferences.edit().putString(keyDeviceUid, uid).apply();
            return uid;
        }
    }

    public boolean isDataPushEnabled() {
        String keyEnableDataPush = "dataPushEnabled";
        return preferences.getBoolean(keyEnableDataPush, true);
    }

    public boolean isAutoDownloadAttachmentEnabled() {
        return preferences.getBoolean("enableAutoDownloadAttachment", false);
    }

    public void setAutoDownloadAttachmentEnabled(boolean enabled) {
        preferences.edit().putBoolean("enableAutoDownloadAttachment", enabled).apply();
    }

    public boolean isWifiAutoDownloadAttachmentEnabled() {
        return preferences.getBoolean("enableWifiAutoDownloadAttachment", true);
    }

    public void setWifiAutoDownloadAttachmentEnabled(boolean enabled) {
        preferences.edit().putBoolean("enableWifiAutoDownloadAttachment", enabled).apply();
    }

    public boolean isShakeEnabled() {
        return preferences.getBoolean("enableShake", true);
    }

    public void setShakeEnabled(boolean enabled) {
        preferences.edit().putBoolean("enableShake", enabled).apply();
    }

    public int getShakeCancelCount() {
        return preferences.getInt("ShakeCancelCount", 0);
    }

    public void setShakeCancelCount(int count) {
        preferences.edit().putInt("ShakeCancelCount", count).apply();
    }

    /**
     * 0 when no update time has been stored.
     */
    public long getMailAndAttachmentIconLastUpdateTime() {
        return preferences.getLong("mailAndAttachmentIconLastUpdateTime", 0);
    }

    public void setMailAndAttachmentIconLastUpdateTime(long time) {
        preferences.edit().putLong("mailAndAttachmentIconLastUpdateTime", time).apply();
    }

    public long getStartPagePicLastUpdateTime() {
        return preferences.getLong("startPagePicLastUpdateTime", 0);
    }

    public void setStartPagePicLastUpdateTime(long time) {
        preferences.edit().putLong("startPagePicLastUpdateTime", time).apply();
    }

    public String getStartPagePicCurrentFileName() {
        // When nothing is stored, the fixed name default_name.png is returned rather than null.
        return preferences.getString("startPagePicCurrentFileName", "default_name.png");
    }

    public void setStartPagePicCurrentFileName(String fileName) {
        preferences.edit().putString("startPagePicCurrentFileName", fileName).apply();
    }

    public boolean isAutoSyncOnlyWifiEnabled() {
        return preferences.getBoolean("enableAutoSyncOnlyWifi", false);
    }

    public void setAutoSyncOnlyWifiEnabled(boolean enabled) {
        preferences.edit().putBoolean("enableAutoSyncOnlyWifi", enabled).apply();
    }

    public boolean isNotificationVibrateEnabled() {
        // Runs the legacy conversion first, so a stored quiet flag makes this read return false
        // the first time.
        migrateLegacyQuietSetting();
        return preferences.getBoolean("enableNotificationVibrate", true);
    }

    public void setNotificationVibrateEnabled(boolean enabled) {
        preferences.edit().putBoolean("enableNotificationVibrate", enabled).apply();
    }

    /**
     * Writes the type and the URI for either the VIP slot or the normal slot in one edit. A null
     * URI on putString removes that key, after which the URI getter returns its empty default.
     */
    public void setNotificationRingtone(boolean receiveVip, int ringtoneType, String ringtoneUri) {
        preferences.edit().putInt(receiveVip ? "notificationVipRingtoneType" : "notificationRingtoneType", ringtoneType)
                .putString(receiveVip ? "notificationVipRingtoneUri" : "notificationRingtoneUri", ringtoneUri)
                .apply();
    }

    /**
     * Runs the conversion before reading. The default type is 2, and after a legacy quiet flag
     * this returns 0 for normal and 1 for VIP.
     */
    public int getNotificationRingtoneType(boolean receiveVip) {
        migrateLegacyQuietSetting();
        return preferences.getInt(receiveVip ? "notificationVipRingtoneType" : "notificationRingtoneType", 2);
    }

    /**
     * Picks which stored URI key to read, then returns its value.
     */
    public String getNotificationRingtoneUri(boolean receiveVip) {
        migrateLegacyQuietSetting();
        String ringtoneUriKey;
        if (receiveVip) {
            // VIP ringtone type 1 falls back to the normal ringtone uri
            if (preferences.getInt("notificationVipRingtoneType", 2) == 1) {
                ringtoneUriKey = "notificationRingtoneUri";
            } else {
                ringtoneUriKey = "notificationVipRingtoneUri";
            }
        } else {
            ringtoneUriKey = "notificationRingtoneUri";
        }
        // Returns an empty string, not null, when the chosen key is absent. Example: after the
        // conversion the VIP type is 1, so a VIP lookup reads notificationRingtoneUri, which the
        // conversion cleared, and gets the empty default.
        return preferences.getString(ringtoneUriKey, "");
    }

    // Converts the legacy "always quiet" flag into vibrate and ringtone settings, then drops it.
    private void migrateLegacyQuietSetting() {
        // Acts only while the legacy flag is stored. The flag is removed after the new values are
        // written, so later getter calls cost one read and change nothing.
        if (preferences.getBoolean("notificationalwaysquiet", false)) {
            setNotificationVibrateEnabled(false);
            // The normal ringtone becomes type 0 with no URI. The VIP ringtone becomes type 1,
            // which makes VIP URI lookups follow the normal URI.
            setNotificationRingtone(false, 0, null);
            setNotificationRingtone(true, 1, null);
            preferences.edit().remove("notificationalwaysquiet").apply();
        }
    }

    public int getNotificationSetting() {
        String keyNotificationSetting = "notificationSetting";
        return preferences.getInt(keyNotificationSetting, 1);
    }

    public void setNotificationSetting(int setting) {
        preferences.edit().putInt("notificationSetting", setting).apply();
    }

    public boolean isNotificationQuietEnabled() {
        return preferences.getBoolean("enableNotificationQuiet", false);
    }

    public void setNotificationQuietEnabled(boolean enabled) {
        preferences.edit().putBoolean("enableNotificationQuiet", enabled).apply();
    }

    /**
     * The quiet start and end are stored as text in an "H:MM" form, with defaults "0:00" and
     * "6:00"; nothing here parses or checks them.
     */
    public String getNotificationQuietStart() {
        return preferences.getString("notificationQuietStart", "0:00");
    }

    public void setNotificationQuietStart(String start) {
        preferences.edit().putString("notificationQuietStart", start).apply();
    }

    public String getNotificationQuietEnd() {
        return preferences.getString("notificationQuietEnd", "6:00");
    }

    public void setNotificationQuietEnd(String end) {
        preferences.edit().putString("notificationQuietEnd", end).apply();
    }

    public boolean isNightModeEnabled() {
        return preferences.getBoolean("enableNightMode", false);
    }

    /**
     * -1 means no message id has been recorded yet.
     */
    public long getLastNotifyMessageId() {
        return preferences.getLong("lastNotifyMessageId", -1);
    }

    public void setLastNotifyMessageId(long messageId) {
        preferences.edit().putLong("lastNotifyMessageId", messageId).apply();
    }

    public int getLastNotifyMessageCount() {
        return preferences.getInt("lastNotifyMessageCount", 0);
    }

    public void setLastNotifyMessageCount(int count) {
        preferences.edit().putInt("lastNotifyMessageCount", count).apply();
    }

    /**
     * -1 when no account id has been stored.
     */
    public long getLastAccountUsed() {
        return preferences.getLong("lastAccountUsed", -1);
    }

    public void setLastAccountUsed(long accountId) {
        preferences.edit().putLong("lastAccountUsed", accountId).apply();
    }

    public String getLastEmailUsed() {
        // Returns the text "unknown", not null, when nothing is stored.
        return preferences.getString("lastEmailUsed", "unknown");
    }

    public void setLastEmailUsed(String email) {
        preferences.edit().putString("lastEmailUsed", email).apply();
    }

    /**
     * Private: callers compare against it only through isFavoriteAccount. With nothing stored it
     * is -1, so isFavoriteAccount(-1) returns true.
     */
    private long getFavoriteAccount() {
        String keyFavoriteAccount = "favoriteAccount";
        return preferences.getLong(keyFavoriteAccount, -1);
    }

    public boolean isFavoriteAccount(long accountId) {
        return getFavoriteAccount() == accountId;
    }

    public void setFavoriteAccount(long accountId) {
        preferences.edit().putLong("favoriteAccount", accountId).apply();
    }

    /**
     * Only stores the index; advancing it or wrapping it around is left to the caller.
     */
    public int getNextDefaultAccountIconIndex() {
        return preferences.getInt("NEXT_DEFAULT_ACCOUNT_ICON_INDEX", 0);
    }

    public void setNextDefaultAccountIconIndex(int index) {
        preferences.edit().putInt("NEXT_DEFAULT_ACCOUNT_ICON_INDEX", index).apply();
    }

    public void setFontSizeZoom(int zoom) {
        preferences.edit().putInt("fontSizeZoom", zoom).apply();
    }

    public int getFontSizeZoom() {
        return preferences.getInt("fontSizeZoom", 1);
    }

    public boolean isPromptToSetAutoStartEnabled() {
        return preferences.getBoolean("promptToSetAutoStart", true);
    }

    public void setPromptToSetAutoStartEnabled(boolean enabled) {
        preferences.edit().putBoolean("promptToSetAutoStart", enabled).apply();
    }

    public boolean isPromptPreviewDataUsageEnabled() {
        return preferences.getBoolean("promptPreviewDataUsage", true);
    }

    public void setPromptPreviewDataUsageEnabled(boolean enabled) {
        preferences.edit().putBoolean("promptPreviewDataUsage", enabled).apply();
    }

    /**
     * One key per account, made by adding the id to the prefix. For example, account 7 reads
     * accountshowautheerror_7, and the result is 0 when nothing is stored.
     */
    public long getAccountShowAuthError(long accountId) {
        return preferences.getLong("accountshowautheerror_" + String.valueOf(accountId), 0);
    }

    public void setAccountShowAuthError(long accountId, long errorTimestamp) {
        preferences.edit().putLong("accountshowautheerror_" + String.valueOf(accountId), errorTimestamp).apply();
    }

    /**
     * The prefix and the id are joined with no separator, so account 7 uses
     * ACCOUNT_SERVER_DISABLED_TIME7.
     */
    public long getAccountServerDisabledTime(long accountId) {
        return preferences.getLong("ACCOUNT_SERVER_DISABLED_TIME" + String.valueOf(accountId), 0);
    }

    public void setAccountServerDisabledTime(long accountId, long timestamp) {
        preferences.edit().putLong("ACCOUNT_SERVER_DISABLED_TIME" + String.valueOf(accountId), timestamp).apply();
    }

    /**
     * Each widget key is a prefix followed by the widget id. All three widget getters return 0 for
     * a widget with nothing stored.
     */
    public long getAppWidgetAccount(int appWidgetId) {
        return preferences.getLong("APPWIDGET_ACCOUNT" + String.valueOf(appWidgetId), 0);
    }

    public long getAppWidgetMailbox(int appWidgetId) {
        return preferences.getLong("APPWIDGET_MAILBOX" + String.valueOf(appWidgetId), 0);
    }

    public long getAppWidgetUnitedAccountTimestamp(int appWidgetId) {
        return preferences.getLong("APPWIDGET_UNITEDACCOUNT_TIMESTAMP" + String.valueOf(appWidgetId), 0);
    }

    /**
     * Writes the account key and the mailbox key for one widget, each in its own edit and apply.
     */
    public void setAppWidgetAccountAndMailbox(int appWidgetId, long account, long mailbox) {
        preferences.edit().putLong("APPWIDGET_ACCOUNT" + String.valueOf(appWidgetId), account).apply();
        preferences.edit().putLong("APPWIDGET_MAILBOX" + String.valueOf(appWidgetId), mailbox).apply();
    }

    public void setAppWidgetUnitedAccountTimestamp(int appWidgetId, long timestamp) {
        preferences.edit().putLong("APPWIDGET_UNITEDACCOUNT_TIMESTAMP" + String.valueOf(appWidgetId), timestamp).apply();
    }

    /**
     * Clears the same two keys that setAppWidgetAccountAndMailbox writes. The united-account
     * timestamp key for the widget is not touched.
     */
    public void removeAppWidgetAccountAndMailbox(int appWidgetId) {
        preferences.edit().remove("APPWIDGET_ACCOUNT" + String.valueOf(appWidgetId)).apply();
        preferences.edit().remove("APPWIDGET_MAILBOX" + String.valueOf(appWidgetId)).apply();
    }

    /**
     * Parses the stored id set into ints and skips entries that aren't valid integers. Example:
     * stored {"3","x","8"} gives a three-slot array, index stops at 2, and copyOf trims it to the
     * two parsed ids, in whatever order the set iterates.
     */
    public synchronized int[] getAppWidgetIds() {
        // The set is only read here, so no copy is taken. An absent key yields the empty default
        // and an empty array.
        Set<String> idSet = preferences.getStringSet("APPWIDGET_IDS", new HashSet<String>());
        int[] res = new int[idSet.size()];
        int index = 0;
        for (String entry : idSet) {
            try {
                res[index] = Integer.parseInt(entry);
                index++;
            } catch (Exception ignored) {
            }
        }
        // Trims only when some entry failed to parse, so unused trailing zeros never reach the
        // caller.
        if (index != idSet.size()) {
            res = Arrays.copyOf(res, index);
        }
        return res;
    }

    /**
     * Synchronized with the other id-set methods so two concurrent changes can't each copy the old
     * set and lose the other's change.
     */
    public synchronized void addAppWidgetId(int appWidgetId) {
        // copy: the set returned by SharedPreferences must not be modified in place
        Set<String> idSet = new HashSet<String>(preferences.getStringSet("APPWIDGET_IDS", new HashSet<String>()));
        // Adding an id that is already present leaves the set unchanged, so the set never holds
        // duplicates.
        idSet.add(String.valueOf(appWidgetId));
        preferences.edit().putStringSet("APPWIDGET_IDS", idSet).apply();
    }

    public synchronized void removeAppWidgetId(int appWidgetId) {
        Set<String> idSet = new HashSet<String>(preferences.getStringSet("APPWIDGET_IDS", new HashSet<String>()));
        // Removing an id that isn't stored changes nothing, but the set is still written back.
        idSet.remove(String.valueOf(appWidgetId));
        preferences.edit().putStringSet("APPWIDGET_IDS", idSet).apply();
    }

    public void setEncryptRawKey(String rawKey) {
        preferences.edit().putString("encryptRawKey", rawKey).apply();
    }

    public String getEncryptRawKey() {
        // null when no value has been stored.
        return preferences.getString("encryptRawKey", null);
    }

    public int getEmailFilterJsonFile() {
        // Holds an int, 0 when nothing is stored.
        return preferences.getInt("emailFilterJsonFile", 0);
    }

    public void setEmailFilterJsonFile(int fileCount) {
        preferences.edit().putInt("emailFilterJsonFile", fileCount).apply();
    }

    public boolean isJobWatcherEnabled() {
        return preferences.getBoolean("enableJobWatcher", false);
    }

    public void setJobWatcherEnabled(boolean enabled) {
        preferences.edit().putBoolean("enableJobWatcher", enabled).apply();
    }

    public long getReportActiveTime() {
        return preferences.getLong("reportActiveTime", 0);
    }

    public void setReportActiveTime(long time) {
        preferences.edit().putLong("reportActiveTime", time).apply();
    }

    public String getInstallChannel() {
        return preferences.getString("installChannel", "");
    }

    public void setInstallChannel(String channel) {
        preferences.edit().putString("installChannel", channel).apply();
    }

    public boolean isShowToCcIconEnabled() {
        return preferences.getBoolean("showToCcIcon", false);
    }

    public void setShowToCcIconEnabled(boolean enabled) {
        preferences.edit().putBoolean("showToCcIcon", enabled).apply();
    }

    /**
     * One-way flag: markMigrationDone sets it to true, and nothing here sets it back.
     */
    public boolean isMigrationDone() {
        return preferences.getBoolean("migrationDone", false);
    }

    public void markMigrationDone() {
        preferences.edit().putBoolean("migrationDone", true).apply();
    }

    public boolean isStaleAppUninstallHintShown() {
        return preferences.getBoolean("HINT_UNINSTALL_STALE_APP", false);
    }

    public void markStaleAppUninstallHintShown() {
        preferences.edit().putBoolean("HINT_UNINSTALL_STALE_APP", true).apply();
    }

    public boolean isSystemContactsPermissionRequested() {
        return preferences.getBoolean("requestSystemContactsPermission", false);
    }

    public void markSystemContactsPermissionRequested() {
        preferences.edit().putBoolean("requestSystemContactsPermission", true).apply();
    }

    /**
     * Rules live under "rule_" plus the caller's key. getRule returns an empty string for a key
     * with no stored rule.
     */
    public void setRule(String key, String rule) {
        preferences.edit().putString("rule_" + key, rule).apply();
    }

    public String getRule(String key) {
        return preferences.getString("rule_" + key, "");
    }

    public boolean isPromoteEmailCandidateEnabled() {
        return preferences.getBoolean("promoteEmailCandidate", true);
    }

    public void setPromoteEmailCandidateEnabled(boolean enabled) {
        preferences.edit().putBoolean("promoteEmailCandidate", enabled).apply();
    }

    public boolean isUploadEmailCandidateEnabled() {
        return preferences.getBoolean("uploadEmailCandidate", false);
    }

    public void setUploadEmailCandidateEnabled(boolean enabled) {
        preferences.edit().putBoolean("uploadEmailCandidate", enabled).apply();
    }

    public long getPromoteEmailLastTime() {
        return preferences.getLong("promoteEmailLastTime", 0);
    }

    public void setPromoteEmailLastTime(long time) {
        preferences.edit().putLong("promoteEmailLastTime", time).apply();
    }

    public int getOldVersionCode() {
        return preferences.getInt("OldVersionCode", 0);
    }

    public void setOldVersionCode(int versionCode) {
        preferences.edit().putInt("OldVersionCode", versionCode).apply();
    }

    /**
     * The list is stored as JSON array text. Each call builds a new list, which is empty when
     * nothing is stored.
     */
    public List<String> getTrustedIdentities() {
        String keyTrustedIdentity = "trustedIdentity";
        String jsonStr = preferences.getString(keyTrustedIdentity, null);
        List<String> trustedIdentities = new ArrayList<>();
        if (jsonStr != null) {
            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    trustedIdentities.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                LogUtils.error("JadeMail", e, e.getMessage());
            }
        }
        return trustedIdentities;
    }

    public void setTrustedIdentities(List<String> trustedIdentities) {
        String keyTrustedIdentity = "trustedIdentity";
        // Turns the list into JSON array text, the form getTrustedIdentities parses back. For
        // example, ["a","b"] is stored as that exact text.
        JSONArray jsonArray = new JSONArray(trustedIdentities);
        preferences.edit().putString(keyTrustedIdentity, jsonArray.toString()).apply();
    }

    /**
     * Returns 1 until clearFirstLogin stores 0; no method here sets it back to 1.
     */
    public int getFirstLogin() {
        String keyFirstLogin = "firstLogin";
        return preferences.getInt(keyFirstLogin, 1);
    }

    public void clearFirstLogin() {
        String keyFirstLogin = "firstLogin";
        preferences.edit().putInt(keyFirstLogin, 0).apply();
    }

    public String getLatestInstallVersion() {
        return preferences.getString("latestInstallVersion", "");
    }

    public void setLatestInstallVersion(String latestInstallVersion) {
        preferences.edit().putString("latestInstallVersion", latestInstallVersion).apply();
    }

    public int getDeviceAppId() {
        return preferences.getInt("deviceAppId", 0);
    }

    public void setDeviceAppId(int appId) {
        preferences.edit().putInt("deviceAppId", appId).apply();
    }

    public int getDeviceStatusCode() {
        return preferences.getInt("deviceStatusCode", 0);
    }

    public void setDeviceStatusCode(int statusCode) {
        preferences.edit().putInt("deviceStatusCode", statusCode).apply();
    }

    /**
     * The three per-account flags below use separate prefixes followed by the account id, and all
     * default to false.
     */
    public boolean isNeteaseCheckOneMonthLimited(long accountId) {
        return preferences.getBoolean("netease_check_1_month_limitation_" + String.valueOf(accountId), false);
    }

    public void setNeteaseCheckOneMonthLimited(long accountId, boolean limited) {
        preferences.edit().putBoolean("netease_check_1_month_limitation_" + String.valueOf(accountId), limited).apply();
    }

    public boolean isNeteasePromptOneMonthLimited(long accountId) {
        return preferences.getBoolean("netease_prompt_1_month_limitation_" + String.valueOf(accountId), false);
    }

    public void setNeteasePromptOneMonthLimited(long accountId, boolean limited) {
        preferences.edit().putBoolean("netease_prompt_1_month_limitation_" + String.valueOf(accountId), limited).apply();
    }

    public boolean isNeteasePromptOneMonthLimitDisabled(long accountId) {
        return preferences.getBoolean("netease_prompt_1_month_limitation_disabled_" + String.valueOf(accountId), false);
    }

    /**
     * Only ever stores true; no method here clears the flag.
     */
    public void setNeteasePromptOneMonthLimitDisabled(long accountId) {
        preferences.edit().putBoolean("netease_prompt_1_month_limitation_disabled_" + String.valueOf(accountId), true).apply();
    }

    public boolean isUploadTemplatePromptEnabled() {
        return preferences.getBoolean("prompt_upload_template", true);
    }

    public void setUploadTemplatePromptEnabled(boolean enabled) {
        preferences.edit().putBoolean("prompt_upload_template", enabled).apply();
    }

    /**
     * The primitive read is boxed into a Long. With no key stored, the default 0 is returned.
     */
    public Long getLastSyncFlagTime(Long accountIdWithHostAuthId, Long mailboxId) {
        return preferences.getLong(buildLastSyncFlagKey(accountIdWithHostAuthId, mailboxId), defaultLong);
    }

    /**
     * time is unboxed for putLong, so passing null throws NullPointerException.
     */
    public void setLastSyncFlagTime(Long accountIdWithHostAuthId, Long mailboxId, Long time) {
        preferences.edit().putLong(buildLastSyncFlagKey(accountIdWithHostAuthId, mailboxId), time).apply();
    }

    /**
     * Joins the two ids with underscores: 5 and 9 give 5_9_last_sync_flag_time. A null id turns
     * into the text null inside the key, because String.valueOf(Object) does that.
     */
    private String buildLastSyncFlagKey(Long accountIdWithHostAuthId, Long mailboxId) {
        return String.valueOf(accountIdWithHostAuthId) + "_" + String.valueOf(mailboxId) + "_last_sync_flag_time";
    }

    /**
     * Default for getLastSyncFlagTime; it is unboxed when passed to getLong.
     */
    private final static Long defaultLong = 0L;

    public void setUpdateDownloadState(String state) {
        preferences.edit().putString("update_download_state_v2", state).apply();
    }

    public String getUpdateDownloadState() {
        return preferences.getString("update_download_state_v2", "");
    }

    /**
     * Removes the key instead of storing an empty value, so the getter falls back to its ""
     * default.
     */
    public void clearUpdateDownloadState() {
        preferences.edit().remove("update_download_state_v2").apply();
    }

    /**
     * Compares the stored ignored version with the argument. When nothing is stored the default
     * "0" is compared, so a version of "0" counts as ignored and null never does.
     */
    public boolean isUpdateVersionIgnored(String version) {
        return preferences.getString("update_version_ignore", "0").equals(version);
    }

    public void setUpdateVersionIgnored(String version) {
        preferences.edit().putString("update_version_ignore", version).apply();
    }

    /**
     * Keyed by the email plus a suffix. It is only ever set to true here, so once recorded the
     * failure stays recorded.
     */
    public boolean isFolderDetectFailed(String email) {
        return preferences.getBoolean(email + "_folder_detect_failure", false);
    }

    public void setFolderDetectFailed(String email) {
        preferences.edit().putBoolean(email + "_folder_detect_failure", true).apply();
    }

    /**
     * Per-host key made by adding a suffix to the host; returns 0 when nothing is stored for that
     * host.
     */
    public long getRetryAfterTime(String host) {
        return preferences.getLong(host + "_retryAfterTime", 0);
    }

    public void setRetryAfterTime(String host, long time) {
        preferences.edit().putLong(host + "_retryAfterTime", time).apply();
    }

    public void setTranslateClearCacheTime(long clearCacheTime) {
        preferences.edit().putLong("translateClearCacheTime", clearCacheTime).apply();
    }

    public long getTranslateClearCacheTime() {
        return preferences.getLong("translateClearCacheTime", 0);
    }

    public String getLastChosenPath() {
        // Returns null when no path has been stored.
        return preferences.getString("lastChosenPath", null);
    }

    public void setLastChosenPath(String path) {
        preferences.edit().putString("lastChosenPath", path).apply();
    }

    /**
     * Static, so it works before init. It opens the file by the same name, so its
     * "permissionValue_" keys live alongside the singleton's keys.
     */
    public static boolean isPermissionValueGranted(Context context, String permission) {
        SharedPreferences preferences = context.getSharedPreferences("Jademail.Main", Context.MODE_PRIVATE);
        return preferences.getBoolean("permissionValue_" + permission, false);
    }

    /**
     * Writes straight through a fresh handle to the same file, so the singleton sees the value
     * too.
     */
    public static void setPermissionValue(Context context, String permission, boolean granted) {
        SharedPreferences preferences = context.getSharedPreferences("Jademail.Main", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("permissionValue_" + permission, granted).apply();
    }

    public void setLastActiveSyncInterval(String email, int interval) {
        preferences.edit().putInt(email + "_lastActiveSyncInterval", interval).apply();
    }

    /**
     * Returns 15 when nothing is stored for this email.
     */
    public int getLastActiveSyncInterval(String email) {
        return preferences.getInt(email + "_lastActiveSyncInterval", 15);
    }

    public int getPreInstallCertsVersion() {
        return preferences.getInt("preInstallCertsVersion", 0);
    }

    public void setPreInstallCertsVersion(int version) {
        preferences.edit().putInt("preInstallCertsVersion", version).apply();
    }

    public boolean isEncryptionWithoutCertificate(String email) {
        return preferences.getBoolean(email + "_encryptionWithoutCertificate", false);
    }

    public void setEncryptionWithoutCertificate(String email, boolean encryptionWithoutCertificate) {
        preferences.edit().putBoolean(email + "_encryptionWithoutCertificate", encryptionWithoutCertificate).apply();
    }

    /**
     * Defaults to true, so the dialog is shown for an email until it is set to false.
     */
    public boolean shouldShowNoEncryptionCertificateDialog(String email) {
        return preferences.getBoolean(email + "_showNoEncryptionCertificateDialog", true);
    }

    public void setShowNoEncryptionCertificateDialog(String email, boolean show) {
        preferences.edit().putBoolean(email + "_showNoEncryptionCertificateDialog", show).apply();
    }

    /**
     * Base URL (scheme, host and port) that stands in for the OAuth providers' hosts, or null when
     * unset and the providers' own hosts are used.
     */
    public String getOAuthServer() {
        return preferences.getString("oauthServer", null);
    }

    /**
     * Passing null removes the key, which brings back the getter's null default; the other server
     * setters below behave the same way.
     */
    public void setOAuthServer(String baseUrl) {
        preferences.edit().putString("oauthServer", baseUrl).apply();
    }

    /**
     * Base URL of the vendor's web server (update check, icons, links), or null when unset and
     * the built-in one is used.
     */
    public String getServerUrl() {
        return preferences.getString("serverUrl", null);
    }

    public void setServerUrl(String baseUrl) {
        preferences.edit().putString("serverUrl", baseUrl).apply();
    }

    /**
     * Base URL (scheme, host and port) that stands in for the host of Google's contacts feeds, or
     * null when unset and Google's own host is used.
     */
    public String getGoogleContactsServer() {
        return preferences.getString("googleContactsServer", null);
    }

    public void setGoogleContactsServer(String baseUrl) {
        preferences.edit().putString("googleContactsServer", baseUrl).apply();
    }

    /**
     * Base URL (scheme, host and port) of the vendor's cloud service (auto-config, filter files,
     * translation, feedback, log upload), or null when unset and the built-in host is used. Read
     * once, when the cloud requests are first made.
     */
    public String getCloudServer() {
        return preferences.getString("cloudServer", null);
    }

    public void setCloudServer(String baseUrl) {
        preferences.edit().putString("cloudServer", baseUrl).apply();
    }

    /**
     * "host:port" of a plain (no SSL) server that stands in for Gmail's IMAP server
     * (imap.gmail.com:993, SSL), or null when unset and Gmail's own is used.
     */
    public String getGmailImapServer() {
        return preferences.getString("gmailImapServer", null);
    }

    public void setGmailImapServer(String hostAndPort) {
        preferences.edit().putString("gmailImapServer", hostAndPort).apply();
    }

    /** "host:port" of a server that stands in for Gmail's SMTP server (smtp.gmail.com:465), or null. */
    public String getGmailSmtpServer() {
        return preferences.getString("gmailSmtpServer", null);
    }

    public void setGmailSmtpServer(String hostAndPort) {
        preferences.edit().putString("gmailSmtpServer", hostAndPort).apply();
    }

    /**
     * Base URL (scheme, host and port) that stands in for the host of Gmail's web API
     * (https://gmail.googleapis.com), or null when unset and Google's own host is used.
     */
    public String getGmailApiServer() {
        return preferences.getString("gmailApiServer", null);
    }

    public void setGmailApiServer(String baseUrl) {
        preferences.edit().putString("gmailApiServer", baseUrl).apply();
    }

    /**
     * Base URL (scheme, host and port) that stands in for the hosts of the map services (static
     * map images, geocoding) of the location attachment, or null when unset and their own are used.
     */
    public String getMapServer() {
        return preferences.getString("mapServer", null);
    }

    public void setMapServer(String baseUrl) {
        preferences.edit().putString("mapServer", baseUrl).apply();
    }

}

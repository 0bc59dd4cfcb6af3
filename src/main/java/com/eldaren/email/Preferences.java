/*
 * Keeps the app's settings in one private SharedPreferences file, reached through a single
 * process-wide instance, with a typed getter and setter for each setting. Every getter passes its
 * own default, so a key that was never written reads back as that default. Every setter writes
 * with apply(), which updates the in-memory map at once and saves to disk in the background. Most
 * keys are fixed strings; the per-account keys append the account id to a prefix. getInstance
 * needs a Context before the instance methods can be used, while the one static getter fetches its
 * context from EnvironmentUtils itself.
 */
package com.eldaren.email;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldaren.email.context.EnvironmentUtils;

import java.util.UUID;

public class Preferences {

    /**
     * Created on the first getInstance call and kept for the life of the process; later calls
     * ignore their Context argument.
     */
    private static Preferences instance;
    /**
     * Every accessor goes through this one handle, so all keys share a single preferences file and
     * its in-memory cache.
     */
    private final SharedPreferences prefs;

    private Preferences(Context context) {
        prefs = context.getSharedPreferences("Jademail.Main", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads racing on first use cannot build two instances. Only the
     * first caller's Context is used to open the file, and a null instance is never returned.
     */
    public synchronized static Preferences getInstance(Context c) {
        if (instance == null) {
            instance = new Preferences(c);
        }
        return instance;
    }


    public void setEnableNetworkImage(int value) {
        prefs.edit().putInt("enableNetworkImage", value).apply();
    }

    /**
     * Unlike the other accessors this one is static: it looks up the singleton with the context
     * from EnvironmentUtils, so it can be called without a Context in hand. It reads 1 when the
     * value was never set.
     */
    public static int getEnableNetworkImage() {
        return getInstance(EnvironmentUtils.getContext()).prefs.getInt("enableNetworkImage", 1);
    }

    /**
     * Synchronized so that concurrent first calls cannot each generate and store a different id.
     * The first call creates a random UUID string and saves it, and later calls return that same
     * stored value.
     */
    public synchronized String getDeviceUID() {
        String str = prefs.getString("deviceUID", null);
        if (str == null) {
            str = UUID.randomUUID().toString();
            prefs.edit().putString("deviceUID", str).apply();
        }
        return str;
    }

    public boolean isDataPushEnabled() {
        return prefs.getBoolean("dataPushEnabled", true);
    }

    public boolean isAutoDownloadAttachment() {
        return prefs.getBoolean("enableAutoDownloadAttachment", false);
    }

    public void setAutoDownloadAttachment(boolean value) {
        prefs.edit().putBoolean("enableAutoDownloadAttachment", value).apply();
    }

    public boolean isShakeEnabled() {
        return prefs.getBoolean("enableShake", true);
    }

    public long getMailAndAttachmentIconLastUpdateTime() {
        return prefs.getLong("mailAndAttachmentIconLastUpdateTime", 0);
    }

    public void setMailAndAttachmentIconLastUpdateTime(long v) {
        prefs.edit().putLong("mailAndAttachmentIconLastUpdateTime", v).apply();
    }

    public long getStartPagePicLastUpdateTime() {
        return prefs.getLong("startPagePicLastUpdateTime", 0);
    }

    public void setStartPagePicLastUpdateTime(long v) {
        prefs.edit().putLong("startPagePicLastUpdateTime", v).apply();
    }

    public String getStartPagePicCurrentFileName() {
        return prefs.getString("startPagePicCurrentFileName", "default_name.png");
    }

    public void setStartPagePicCurrentFileName(String v) {
        prefs.edit().putString("startPagePicCurrentFileName", v).apply();
    }

    public boolean isAutoSyncOnlyWifi() {
        return prefs.getBoolean("enableAutoSyncOnlyWifi", false);
    }

    public void setAutoSyncOnlyWifi(boolean autoSyncOnlyWifi) {
        prefs.edit().putBoolean("enableAutoSyncOnlyWifi", autoSyncOnlyWifi).apply();
    }

    public int getNotificationSetting() {
        return prefs.getInt("notificationSetting", 1);
    }

    public boolean isOutputLogFile() {
        return prefs.getBoolean("outputLogFile", false);
    }

    public void setOutputLogFile(boolean outputLogFile) {
        prefs.edit().putBoolean("outputLogFile", outputLogFile).apply();
    }

    public void setNotificationSetting(int value) {
        prefs.edit().putInt("notificationSetting", value).apply();
    }

    public boolean isNotificationAlwaysQuiet() {
        return prefs.getBoolean("notificationalwaysquiet", false);
    }

    public void setNotificationAlwaysQuiet(boolean v) {
        prefs.edit().putBoolean("notificationalwaysquiet", v).apply();
    }

    public boolean isNotificationQuietEnabled() {
        return prefs.getBoolean("enableNotificationQuiet", false);
    }

    public void setNotificationQuietEnabled(boolean v) {
        prefs.edit().putBoolean("enableNotificationQuiet", v).apply();
    }

    /**
     * The start and end times are kept as plain strings, "0:00" and "6:00" by default, and are not
     * parsed or checked here; whatever the setter received comes back as is.
     */
    public String getNotificationQuietStart() {
        return prefs.getString("notificationQuietStart", "0:00");
    }

    public void setNotificationQuietStart(String v) {
        prefs.edit().putString("notificationQuietStart", v).apply();
    }

    public String getNotificationQuietEnd() {
        return prefs.getString("notificationQuietEnd", "6:00");
    }

    public void setNotificationQuietEnd(String v) {
        prefs.edit().putString("notificationQuietEnd", v).apply();
    }

    public boolean isNightMode() {
        return prefs.getBoolean("enableNightMode", false);
    }

    public long getLastNotifyMessageId() {
        return prefs.getLong("lastNotifyMessageId", -1L);
    }

    public void setLastNotifyMessageId(long value) {
        prefs.edit().putLong("lastNotifyMessageId", value).apply();
    }

    public int getLastNotifyMessageCount() {
        return prefs.getInt("lastNotifyMessageCount", 0);
    }

    public void setLastNotifyMessageCount(int value) {
        prefs.edit().putInt("lastNotifyMessageCount", value).apply();
    }

    public long getLastAccountUsed() {
        return prefs.getLong("lastAccountUsed", -1L);
    }

    public void setLastAccountUsed(long value) {
        prefs.edit().putLong("lastAccountUsed", value).apply();
    }

    private long getFavoriteAccountId() {
        return prefs.getLong("favoriteAccount", -1L);
    }

    /**
     * Compares the stored id with the argument. When nothing is stored the stored value is -1, so
     * isFavoriteAccount(-1) returns true and every other id returns false.
     */
    public boolean isFavoriteAccount(long accountId) {
        return getFavoriteAccountId() == accountId ? true : false;
    }

    public void setFavoriteAccount(long accountId) {
        prefs.edit().putLong("favoriteAccount", accountId).apply();
    }

    public int getNextDefaultAccountIconIndex() {
        return prefs.getInt("NEXT_DEFAULT_ACCOUNT_ICON_INDEX", 0);
    }

    public void setNextDefaultAccountIconIndex(int value) {
        prefs.edit().putInt("NEXT_DEFAULT_ACCOUNT_ICON_INDEX", value).apply();
    }

    public void setFontSizeZoom(int value) {
        prefs.edit().putInt("fontSizeZoom", value).apply();
    }

    public int getFontSizeZoom() {
        return prefs.getInt("fontSizeZoom", 1);
    }

    public boolean isPromptToSetAutoStart() {
        return prefs.getBoolean("promptToSetAutoStart", true);
    }

    public void setPromptToSetAutoStart(boolean value) {
        prefs.edit().putBoolean("promptToSetAutoStart", value).apply();
    }

    public boolean isPromptPreviewDataUsage() {
        return prefs.getBoolean("promptPreviewDataUsage", true);
    }

    public void setPromptPreviewDataUsage(boolean value) {
        prefs.edit().putBoolean("promptPreviewDataUsage", value).apply();
    }

    /**
     * Each account gets its own key: for account 42 the key is "accountshowautheerror_42". The
     * getter reads 0 when nothing is stored for that account.
     */
    public long getAccountShowAuthError(long accountId) {
        return prefs.getLong("accountshowautheerror_" + Long.toString(accountId), 0L);
    }

    public void setAccountShowAuthError(long accountId, long time) {
        prefs.edit().putLong("accountshowautheerror_" + Long.toString(accountId), time).apply();
    }

    /**
     * This prefix has no separator before the id, so account 42 maps to
     * "ACCOUNT_SERVER_DISABLED_TIME42". The getter reads 0 when no time is stored.
     */
    public long getAccountServerDisabledTime(long accountId) {
        return prefs.getLong("ACCOUNT_SERVER_DISABLED_TIME" + Long.toString(accountId), 0L);
    }

    public void setAccountServerDisabledTime(long accountId, long time) {
        prefs.edit().putLong("ACCOUNT_SERVER_DISABLED_TIME" + Long.toString(accountId), time).apply();
    }

    public void setEncryptRawKey(String key) {
        prefs.edit().putString("encryptRawKey", key).apply();
    }

    /**
     * Returns null, not an empty string, when no key has been stored, so callers must check for
     * null.
     */
    public String getEncryptRawKey() {
        return prefs.getString("encryptRawKey", null);
    }

    public int getEmailFilterJsonFile() {
        return prefs.getInt("emailFilterJsonFile", 0);
    }

    public void setEmailFilterJsonFile(int number) {
        prefs.edit().putInt("emailFilterJsonFile", number).apply();
    }

    /**
     * The setter and the getter share this exact key string; renaming it in only one of them would
     * make the getter read its default of 0.
     */
    public void setLastTimeToCleanInvalidAttachment(long time) {
        prefs.edit().putLong("lastTimeToCleanInvalidAttachmwent", time).apply();
    }

    public long getLastTimeToCleanInvalidAttachment() {
        return prefs.getLong("lastTimeToCleanInvalidAttachmwent", 0L);
    }

    public boolean isJobWatcherEnabled() {
        return prefs.getBoolean("enableJobWatcher", false);
    }

    public void setJobWatcherEnabled(boolean enabled) {
        prefs.edit().putBoolean("enableJobWatcher", enabled).apply();
    }

    public long getReportActiveTime() {
        return prefs.getLong("reportActiveTime", 0L);
    }

    public void setReportActiveTime(long time) {
        prefs.edit().putLong("reportActiveTime", time).apply();
    }

    public boolean isMigrationDone() {
        return prefs.getBoolean("migrationDone", false);
    }

    /**
     * A one-way flag: this class can set it to true but has no way to clear it.
     */
    public void setMigrationDone() {
        prefs.edit().putBoolean("migrationDone", true).apply();
    }

    public boolean isStaleAppUninstallHintShown() {
        return prefs.getBoolean("HINT_UNINSTALL_STALE_APP", false);
    }

    public void setStaleAppUninstallHintShown() {
        prefs.edit().putBoolean("HINT_UNINSTALL_STALE_APP", true).apply();
    }

    /**
     * There is no separate setter for this key; it becomes true only as a side effect of
     * setUserGrantedSystemContactPermission.
     */
    public boolean isRequestSystemContactsPermission() {
        return prefs.getBoolean("requestSystemContactsPermission", false);
    }

    public boolean isUserGrantedSystemContactPermission() {
        return prefs.getBoolean("userGrantedSystemContactPermission", false);
    }

    public void setUserGrantedSystemContactPermission(boolean userGranted) {
        // Both keys go into one editor and one apply(), so they are stored together. The granted
        // flag takes the argument, while the requested flag is set to true either way.
        prefs.edit().putBoolean("userGrantedSystemContactPermission", userGranted).putBoolean
                ("requestSystemContactsPermission", true).apply();
    }
}

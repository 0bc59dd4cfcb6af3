/*
 * Implements IPreferences by forwarding each call to the Preferences singleton, fetched afresh on
 * every call, so each interface method maps onto one Preferences setting. Writes and reads pair up
 * on the same underlying setting: putString/getString use the rule store, and
 * putRange/getLongWithDefault use the last sync flag time keyed by a Long. remove/hasKey use the
 * folder-detect-failed flag, and putLong/getLong the retry-after time.
 */
package com.eldaren.email.platform.configuration;

import com.eldaren.email.context.Preferences;
import com.eldaren.email.platform.environment.IPreferences;

/**
 * Delegate for {@link Preferences}.
 */
public class PreferencesDelegate implements IPreferences {
    @Override
    public boolean isEnabled() {
        // Each boolean getter reads its flag at call time, so a change made through Preferences
        // shows on the next call.
        return Preferences.getInstance().isDataPushEnabled();
    }

    @Override
    public boolean isLocked() {
        return Preferences.getInstance().isAutoDownloadAttachmentEnabled();
    }

    @Override
    public boolean isDirty() {
        return Preferences.getInstance().isWifiAutoDownloadAttachmentEnabled();
    }

    @Override
    public boolean isLoggedIn() {
        return Preferences.getInstance().isAutoSyncOnlyWifiEnabled();
    }

    @Override
    public String getUserId() {
        return Preferences.getInstance().getDeviceUid();
    }

    @Override
    public boolean isExpired(long accountId) {
        return Preferences.getInstance().isFavoriteAccount(accountId);
    }

    @Override
    public void putString(String key, String value) {
        Preferences.getInstance().setRule(key, value);
    }

    @Override
    public String getString(String key) {
        return Preferences.getInstance().getRule(key);
    }

    @Override
    public Long getLongWithDefault(Long key, Long defaultValue) {
        return Preferences.getInstance().getLastSyncFlagTime(key, defaultValue);
    }

    @Override
    public void putRange(Long key, Long startTime, Long endTime) {
        Preferences.getInstance().setLastSyncFlagTime(key, startTime, endTime);
    }

    @Override
    public boolean hasKey(String key) {
        return Preferences.getInstance().isFolderDetectFailed(key);
    }

    @Override
    public void remove(String key) {
        Preferences.getInstance().setFolderDetectFailed(key);
    }

    @Override
    public long getLong(String key) {
        return Preferences.getInstance().getRetryAfterTime(key);
    }

    @Override
    public void putLong(String key, long value) {
        Preferences.getInstance().setRetryAfterTime(key, value);
    }
}

/*
 * Declares the app settings the sync code depends on: push and Wi-Fi-only switches, attachment
 * auto-download, the device uid, and per-key stored values such as rules, last flag-sync times,
 * folder detection failures and retry-after times.
 */
package com.eldaren.email.platform.api;

/**
 * The app settings that the sync code reads and writes; AndroidAppSettings is the implementation.
 */
public interface Preferences {
    boolean isDataPushEnabled();

    boolean isAutoDownloadAttachment();

    boolean isWifiAutoDownloadAttachment();

    boolean isAutoSyncOnlyWifi();

    String getDeviceUid();

    boolean isFavoriteAccount(long mailbox);

    void setRule(String id, String serverName);

    String getRule(String rule);

    Long getLastSyncFlagTime(Long mailboxId, Long folderId);

    void setLastSyncFlagTime(Long time, Long mailboxId, Long folderId);

    boolean isFolderDetectFailure(String id);

    void setFolderDetectFailure(String id);

    long getRetryAfterTime(String key);

    void setRetryAfterTime(String key, long time);
}

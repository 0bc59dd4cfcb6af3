/*
 * Adapts the app-wide AppSettings store to the Preferences interface used by platform-neutral
 * code. Every method forwards its arguments unchanged to AppSettings.getInstance() and returns
 * that result as-is. The singleton is fetched on each call rather than kept in a field, so this
 * class holds no state and any number of instances see the same settings.
 */
package com.eldaren.email.platform.android;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.platform.api.Preferences;

public class AndroidAppSettings implements Preferences {

    @Override
    public boolean isDataPushEnabled() {
        return AppSettings.getInstance().isDataPushEnabled();
    }

    @Override
    public boolean isAutoDownloadAttachment() {
        return AppSettings.getInstance().isAutoDownloadAttachment();
    }

    @Override
    public boolean isWifiAutoDownloadAttachment() {
        return AppSettings.getInstance().isWifiAutoDownloadAttachment();
    }

    @Override
    public boolean isAutoSyncOnlyWifi() {
        return AppSettings.getInstance().isAutoSyncOnlyWifi();
    }

    @Override
    public String getDeviceUid() {
        return AppSettings.getInstance().getDeviceUid();
    }

    @Override
    public boolean isFavoriteAccount(long mailbox) {
        return AppSettings.getInstance().isFavoriteAccount(mailbox);
    }

    @Override
    public void setRule(String id, String serverName) {
        AppSettings.getInstance().setRule(id, serverName);
    }

    @Override
    public String getRule(String rule) {
        return AppSettings.getInstance().getRule(rule);
    }

    /**
     * Ids and result stay boxed Longs end to end, so a null mailbox or folder id is handed to
     * AppSettings without being unboxed here.
     */
    @Override
    public Long getLastSyncFlagTime(Long mailboxId, Long folderId) {
        return AppSettings.getInstance().getLastSyncFlagTime(mailboxId, folderId);
    }

    /**
     * The new time is the first argument and the two ids that key it follow, in the same order
     * AppSettings takes them.
     */
    @Override
    public void setLastSyncFlagTime(Long time, Long mailboxId, Long folderId) {
        AppSettings.getInstance().setLastSyncFlagTime(time, mailboxId, folderId);
    }

    @Override
    public boolean isFolderDetectFailure(String id) {
        return AppSettings.getInstance().isFolderDetectFailure(id);
    }

    @Override
    public void setFolderDetectFailure(String id) {
        AppSettings.getInstance().setFolderDetectFailure(id);
    }

    @Override
    public long getRetryAfterTime(String key) {
        return AppSettings.getInstance().getRetryAfterTime(key);
    }

    @Override
    public void setRetryAfterTime(String key, long time) {
        AppSettings.getInstance().setRetryAfterTime(key, time);
    }
}

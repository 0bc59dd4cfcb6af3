package com.eldaren.email.platform.api;

import com.eldaren.email.oauth.OAuthSession;
import com.eldaren.email.sync.model.DownloadSizeLimit;
import com.eldaren.email.sync.model.Folder;

import java.io.FileNotFoundException;

/**
 * What the sync and protocol code asks of the device: threads, wake locks, device identity,
 * network kind, protocol limits and the per-account system sync flags. AndroidPlatform is the
 * implementation.
 */
public interface PlatformInfo {
    /**
     * A wake lock taken for a limited time: start begins the timeout, renew restarts it with a new
     * delay, releaseNow gives the lock back at once. Releasing more than once does nothing.
     */
    interface WakeLock {
        void start();

        void renew(long delay);

        void releaseNow();
    }

    boolean isMainThread();

    void runOnMainThread(Runnable runnable);

    void postToMainThread(Runnable runnable);

    WakeLock acquireWakeLock(long timeoutInMillis);

    String getHashedDeviceName() throws FileNotFoundException;

    String getRawDeviceName() throws FileNotFoundException;

    boolean isStorageEncrypted();

    boolean isMiui();

    String getMimeType(String ext);

    String getUserAgent(String appVersion);

    String getDeviceModel();

    String getDeviceBuildId();

    String getOsVersion();

    String getPlatformName();

    boolean isImageMimeType(String mimeType);

    int getAccountScopes(String accountName);

    long hashToLong(String key);

    int getRetryCount();

    int getTimeoutSeconds();

    int getMaxHeaderSize();

    DownloadSizeLimit getDownloadSizeLimit();

    int getUnsetPort();

    String getAppVersion();

    boolean shouldUseLegacyMode();

    boolean shouldSkipCertCheck();

    long getMaxAttachmentSize();

    boolean isCalendarSyncEnabled(Folder folder);

    void setCalendarSyncEnabled(Folder folder, boolean enabled);

    void setCalendarSyncInterval(Folder folder, long interval);

    boolean isContactSyncEnabled(Folder folder);

    void setContactSyncInterval(Folder folder, long interval);

    boolean isAppSyncEnabled(Folder folder);

    void setAppSyncInterval(Folder folder, long interval);

    boolean supportsFolderSync(Folder folder);

    void setFolderSyncInterval(Folder folder, long interval);

    OAuthSession getOAuthSession();

    void addPlaceholder(String host);

    void removePlaceholder(String host);

    void addTrustedHost(String host, String spkpHash);

    /**
     * True when the active network is a mobile (cellular) one.
     */
    boolean isCellular();

    /**
     * True when the active network is roaming.
     */
    boolean isRoaming();
}

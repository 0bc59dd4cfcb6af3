/*
 * Configurations forwards to this interface for threading, power locks, storage paths, settings
 * lookups, key hashing and device details, so its behaviour is set by the implementation given to
 * Configurations.init. DummyPlatform runs tasks inline and returns defaults.
 */
package com.eldaren.email.platform.environment;

import com.eldaren.email.sync.model.Folder;

import java.io.FileNotFoundException;

/**
 * Abstract layer for all platform services.
 */
public interface IPlatform {
    /**
     * With DummyPlatform the result is null for every timeout, so no renew or release is possible
     * through it.
     */
    IPowerAutoReleaseHandler acquirePowerLock(long timeoutMills);

    String getSetting(String name);

    boolean trySetSetting(String key, String value);

    boolean isLowPower();

    String getCachePath() throws FileNotFoundException;

    String getFilesPath() throws FileNotFoundException;

    boolean isConnected();

    boolean isFeatureEnabled(String feature);

    int getIntSetting(String key);

    String getSecret(String key);

    long hashKey(String str);

    /**
     * Nothing here says whether the task runs now or later; DummyPlatform runs it before
     * returning.
     */
    void runOnMainThread(Runnable task);

    void runInBackground(Runnable task);

    boolean isRequired(String key);

    boolean isDebugOnly(String key);

    boolean isSecure(String key);

    String getDeviceId();

    String getDeviceModel();

    String getOsVersion();

    /**
     * Configurations.onAccountChanged passes its Folder here unchanged, and DummyPlatform does
     * nothing with it.
     */
    void onAccountChanged(Folder account);

    /**
     * Power lock in diverses platforms.
     */
    interface IPowerAutoReleaseHandler {
        /**
         * Renew the power lock.
         */
        public void renew();

        /**
         * Release the power lock.
         */
        public void release();
    }
}

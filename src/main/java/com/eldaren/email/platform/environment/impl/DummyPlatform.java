package com.eldaren.email.platform.environment.impl;

import com.google.common.hash.Hashing;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.platform.environment.IPlatform;
import com.eldaren.email.platform.environment.IPlatform.IPowerAutoReleaseHandler;

public class DummyPlatform implements IPlatform {
    @Override
    public boolean isLowPower() {
        return false;
    }

    @Override
    public void runOnMainThread(Runnable task) {
        // Runs synchronously, so the task is done when this returns and any exception it throws
        // reaches the caller.
        task.run();
    }

    @Override
    public void runInBackground(Runnable task) {
        // Also synchronous and on the caller's thread, so background work blocks the caller and
        // keeps call order.
        task.run();
    }

    @Override
    public IPowerAutoReleaseHandler acquirePowerLock(long timeoutMills) {
        // Null, so callers get no handler to renew or release.
        return null;
    }

    @Override
    public String getCachePath() {
        return null;
    }

    @Override
    public String getFilesPath() {
        return null;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public String getSetting(String name) {
        // Every setting reads as null, which callers must treat as unset.
        return null;
    }

    @Override
    public String getSecret(String key) {
        return null;
    }

    @Override
    public String getDeviceId() {
        return null;
    }

    @Override
    public String getDeviceModel() {
        return null;
    }

    @Override
    public String getOsVersion() {
        return null;
    }

    @Override
    public boolean trySetSetting(String key, String value) {
        return false;
    }

    @Override
    public boolean isFeatureEnabled(String feature) {
        return false;
    }

    @Override
    public int getIntSetting(String key) {
        // Every int setting reads as 0.
        return 0;
    }

    @Override
    public long hashKey(String str) {
        // Hashes the key's bytes in the platform's default charset with MD5 and keeps the first
        // eight of the sixteen digest bytes as a little-endian long; a null key throws
        // NullPointerException, and equal strings always give equal values.
        return Hashing.md5().hashBytes(str.getBytes()).padToLong();
    }

    @Override
    public boolean isSecure(String key) {
        return false;
    }

    @Override
    public boolean isDebugOnly(String key) {
        return false;
    }

    @Override
    public boolean isRequired(String key) {
        return false;
    }

    @Override
    public void onAccountChanged(Folder account) {
    }
}

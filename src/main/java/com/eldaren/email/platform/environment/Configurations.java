/*
 * Process-wide holder for the five platform abstractions (preferences, platform, resources,
 * connectivity and alarm), created once by init and then reached through getInstance. Apart from
 * getPreferences, which hands back the IPreferences object itself, each public method forwards to
 * one of the other four and returns its result unchanged. So behaviour depends wholly on the
 * implementations passed to init; with DummyPlatform, for example, runInBackground runs its task
 * inline. init must come before the first getInstance, or getInstance throws.
 */
package com.eldaren.email.platform.environment;

import com.eldaren.email.sync.model.Folder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Configurations {
    /**
     * Set at most once, by the first init call; guarded by the class lock through the synchronized
     * init and getInstance.
     */
    private static Configurations instance;

    /**
     * Returned as is by getPreferences; the other four fields are only used to forward calls.
     */
    private IPreferences preferences;
    private IPlatform platform;
    private IResources resources;
    private IConnectivity connectivity;
    private IRunnableAlarm alarm;

    private Configurations(IPreferences preferences, IPlatform platform, IResources resources, IConnectivity connectivity, IRunnableAlarm alarm) {
        this.preferences = preferences;
        this.platform = platform;
        this.resources = resources;
        this.connectivity = connectivity;
        this.alarm = alarm;
    }

    /**
     * Only the first call builds the instance; every later call, whatever its arguments, changes
     * nothing. Nulls are stored as given, so a null platform passed here surfaces only as a
     * NullPointerException in the first method that forwards to it.
     */
    public static synchronized void init(
            IPreferences preferences, IPlatform platform, IResources resources, IConnectivity connectivity, IRunnableAlarm alarm) {
        if (instance == null) {
            instance = new Configurations(preferences, platform, resources, connectivity, alarm);
        }
    }

    /**
     * Throws IllegalStateException until init has run, so callers that may run first must not rely
     * on catching a null result.
     */
    public static synchronized Configurations getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call init() firstly.");
        }
        return instance;
    }

    public IPreferences getPreferences() {
        return preferences;
    }

    public boolean isLowPower() {
        return platform.isLowPower();
    }

    /**
     * Whether the task runs later or on the caller's thread depends on the platform; DummyPlatform
     * runs it at once on the caller's thread before returning.
     */
    public void runOnMainThread(Runnable runnable) {
        platform.runOnMainThread(runnable);
    }

    public void runInBackground(Runnable runnable) {
        platform.runInBackground(runnable);
    }

    /**
     * The handler comes straight from the platform and may be null, as with DummyPlatform, which
     * returns null for any timeout.
     */
    public IPlatform.IPowerAutoReleaseHandler acquirePowerLock(long timeoutMills) {
        return platform.acquirePowerLock(timeoutMills);
    }

    /**
     * May throw FileNotFoundException if the platform declares one; DummyPlatform returns null
     * instead of throwing.
     */
    public String getCachePath() throws FileNotFoundException {
        return platform.getCachePath();
    }

    public String getFilesPath() throws FileNotFoundException {
        return platform.getFilesPath();
    }

    public boolean isConnected() {
        return platform.isConnected();
    }

    public String getSetting(String key) {
        return platform.getSetting(key);
    }

    public String getSecret(String key) {
        return platform.getSecret(key);
    }

    public String getDeviceId() {
        return platform.getDeviceId();
    }

    public String getDeviceModel() {
        return platform.getDeviceModel();
    }

    public String getOsVersion() {
        return platform.getOsVersion();
    }

    public boolean trySetSetting(String key, String value) {
        return platform.trySetSetting(key, value);
    }

    public boolean isFeatureEnabled(String feature) {
        return platform.isFeatureEnabled(feature);
    }

    public int getIntSetting(String key) {
        return platform.getIntSetting(key);
    }

    /**
     * The hash comes from the platform; with DummyPlatform it is the first eight bytes of the
     * key's MD5 digest, and a null key throws.
     */
    public long hashKey(String key) {
        return platform.hashKey(key);
    }

    public boolean isRequired(String key) {
        return platform.isRequired(key);
    }

    public boolean isDebugOnly(String key) {
        return platform.isDebugOnly(key);
    }

    public boolean isSecure(String key) {
        return platform.isSecure(key);
    }

    public void onAccountChanged(Folder account) {
        platform.onAccountChanged(account);
    }

    public String getLocalizedString(String name) {
        return resources.getLocalizedString(name);
    }

    public String getFormatString(String name) {
        return resources.getFormatString(name);
    }

    public String getMenuName(String id) {
        return resources.getMenuName(id);
    }

    public String getAnimName(String id) {
        return resources.getAnimName(id);
    }

    public String getDescription(String id) {
        return resources.getRawString(id);
    }

    public String getRawString(String id) {
        return resources.getRawString(id);
    }

    public String getColorName(String id) {
        return resources.getColorName(id);
    }

    public String getDimenName(String id) {
        return resources.getDimenName(id);
    }

    public String getIconPath(String id) {
        return resources.getIconPath(id);
    }

    public String getStyleName(String id) {
        return resources.getStyleName(id);
    }

    public String getLayoutName(String id) {
        return resources.getLayoutName(id);
    }

    public String getPluralString(String id) {
        return resources.getPluralString(id);
    }

    public InputStream openAsset(String assetName) throws IOException {
        return resources.openAsset(assetName);
    }

    public InputStream openRawResource(String resName) throws FileNotFoundException {
        return resources.openRawResource(resName);
    }

    public String[] getLocales() {
        return resources.getLocales();
    }

    public String getLanguage() {
        return resources.getLanguage();
    }

    public String getCountry() {
        return resources.getCountry();
    }

    public String getTimeZone() {
        return resources.getTimeZone();
    }

    public String getStringById(int resId) {
        return resources.getStringById(resId);
    }

    public String getAppVersion() {
        return resources.getAppVersion();
    }

    public String getBuildNumber() {
        return resources.getBuildNumber();
    }

    public boolean isNetworkAvailable() {
        return connectivity.isNetworkAvailable();
    }

    public boolean isWifiConnected() {
        return connectivity.isWifiConnected();
    }

    public boolean isMobileConnected() {
        return connectivity.isMobileConnected();
    }

    public boolean isRoaming() {
        return connectivity.isRoaming();
    }

    public boolean isVpnActive() {
        return connectivity.isVpnActive();
    }

    public boolean isMetered() {
        return connectivity.isMetered();
    }

    public boolean isBackgroundRestricted() {
        return connectivity.isBackgroundRestricted();
    }

    /**
     * Delegates to IRunnableAlarm.schedule; the returned handle is the only way to cancel the
     * task, so callers that may need to stop it must keep it.
     */
    public IRunnableAlarm.IScheduledRunnable scheduleAlarm(Runnable runnable, long delayMs) {
        return alarm.schedule(runnable, delayMs);
    }

    /**
     * initialDelayMs and intervalMs go unchanged to the alarm's initialDelay and period;
     * cancelling the returned handle is the way to stop further runs.
     */
    public IRunnableAlarm.IScheduledRunnable scheduleRepeating(Runnable runnable, long initialDelayMs, long intervalMs) {
        return alarm.scheduleRepeating(runnable, initialDelayMs, intervalMs);
    }
}

package com.eldaren.email.platform.service;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.Settings;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.accountsetup.Permissions;
import com.eldaren.email.accountsetup.SyncSettings;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.oauth.OAuthSession;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.platform.android.AndroidResources;
import com.eldaren.email.platform.api.PlatformInfo;
import com.eldaren.email.platform.service.schedule.Cancellable;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.worker.RunnableAlarm;
import com.eldaren.email.worker.WakeLockManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide access to what the mail code needs from the device: threads and alarms, wake
 * locks, network state, assets, resources, the app's stored settings and the sync policy that
 * follows from them. It reads the application context from AppRuntime, so Email.onCreate must
 * have run first.
 */
public class PlatformServices {
    /**
     * EAS Ping heartbeat limits in seconds, the range the protocol allows.
     */
    private static final long MIN_HEARTBEAT = 60;
    private static final long MAX_HEARTBEAT = 3540;
    /**
     * Below this much free space (bytes) in the attachment directory no more mail is stored.
     */
    private static final long MIN_FREE_SPACE = 10L * 1024 * 1024;
    /**
     * Apps with at least this memory class (MB) count as having large memory.
     */
    private static final int LARGE_MEMORY_CLASS = 128;
    private static final String PREFS_NAME = "platform_services";

    private static PlatformServices instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Set<String>> pendingDomainHosts = new HashMap<>();
    private final Preferences preferences = new Preferences();
    private final SyncTimeStore syncTimeStore = new SyncTimeStore();
    private final RetryStore retryStore = new RetryStore();
    private final Storage storage = new Storage();
    private final DownloadSettings settings = new DownloadSettings();
    private final SyncPreferences syncPreferences = new SyncPreferences();
    private final NetworkState networkState = new NetworkState();
    private final Capabilities capabilities = new Capabilities();
    private final DeviceInfo deviceInfo = new DeviceInfo();
    private final WakeLocks wakeLocks = new WakeLocks();

    private PlatformServices(Context context) {
        this.context = context;
    }

    public static synchronized PlatformServices getInstance() {
        if (instance == null) {
            Context context = AppRuntime.getContext();
            if (context == null) {
                throw new IllegalStateException("Application context is null");
            }
            instance = new PlatformServices(context.getApplicationContext());
        }
        return instance;
    }

    // ---- threads and alarms

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Runs the runnable at once on the main thread, or queues it there from any other thread.
     */
    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Runs the runnable once after delayMillis, also if the device sleeps by then.
     */
    public Cancellable schedule(Runnable runnable, long delayMillis) {
        return RunnableAlarm.getInstance().postDelayed(runnable, delayMillis);
    }

    public Cancellable scheduleRepeating(Runnable runnable, long delayMillis, long periodMillis) {
        return RunnableAlarm.getInstance().schedule(runnable, delayMillis, periodMillis);
    }

    public PlatformInfo.WakeLock acquireWakeLock(long timeoutMillis) {
        return WakeLockManager.acquireWithTimeout(timeoutMillis);
    }

    public WakeLocks getWakeLock() {
        return wakeLocks;
    }

    // ---- platform and device

    public PlatformInfo getPlatformInfo() {
        AndroidPlatform.init(context);
        return AndroidPlatform.getInstance();
    }

    public String getMimeType(String extension) {
        return getPlatformInfo().getMimeType(extension);
    }

    public String getMimeTypeForExtension(String extension) {
        return getMimeType(extension);
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The app's device uid; the same for every host.
     */
    public String getDeviceId(String host) {
        return AppSettings.getInstance().getDeviceUid();
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public boolean isTablet() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean hasLargeMemory() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.getMemoryClass() >= LARGE_MEMORY_CLASS;
    }

    /**
     * Lollipop and later, where whole MIME bodies are fetched for messages without attachments.
     */
    public boolean isNewPlatform() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public boolean supportsStorageEncryption() {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return manager != null
                && manager.getStorageEncryptionStatus() != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
    }

    /**
     * Exchange security policies need the device-admin feature.
     */
    public boolean isSecurityPolicySupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN);
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    /**
     * Whether the app may read and write the phone's contacts, which contact sync fills.
     */
    public boolean hasContactsAccess() {
        return Permissions.hasContactsPermissions(context);
    }

    public boolean isGoogleApiAvailable() {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isAppForeground() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || manager.getRunningAppProcesses() == null) {
            return false;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public boolean isPowerConnected() {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * The phone's contacts can be read and written.
     */
    public boolean isAvailable() {
        return hasPermission(android.Manifest.permission.READ_CONTACTS)
                && hasPermission(android.Manifest.permission.WRITE_CONTACTS);
    }

    // ---- network

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    public boolean isNetworkReady() {
        return isNetworkAvailable();
    }

    public boolean hasNetwork() {
        return isNetworkAvailable();
    }

    public boolean isOnWifi() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isCellularOnly() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Connected over a network that is not charged by volume.
     */
    public boolean isNetworkFree() {
        return isNetworkAvailable() && !networkState.isMetered();
    }

    public boolean isRoaming() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isRoaming();
    }

    public NetworkState getNetworkState() {
        return networkState;
    }

    public NetworkState getConnectivity() {
        return networkState;
    }

    // ---- sync policy

    /**
     * The system-wide auto-sync switch.
     */
    public boolean isBackgroundSyncEnabled() {
        return ContentResolver.getMasterSyncAutomatically();
    }

    /**
     * Off when the user limited automatic sync to Wi-Fi.
     */
    public boolean isMeteredSyncAllowed() {
        return !AppSettings.getInstance().isAutoSyncOnlyWifi();
    }

    /**
     * The current network may be used for automatic sync: Wi-Fi, or any network unless sync is
     * limited to Wi-Fi.
     */
    public boolean isWifiAllowed(Folder account) {
        return isOnWifi() || isMeteredSyncAllowed();
    }

    public boolean isNetworkAllowed(Folder account) {
        return isNetworkAvailable() && isWifiAllowed(account);
    }

    /**
     * Roaming blocks automatic sync unless the network may be used anyway (Wi-Fi while roaming).
     */
    public boolean isRoamingAllowed(Folder account) {
        return !isRoaming() || isOnWifi();
    }

    public boolean isBackgroundAllowed(Folder account) {
        return isBackgroundSyncEnabled() && isNetworkAllowed(account);
    }

    public boolean isBackgroundSyncAllowed(Folder account) {
        return isBackgroundAllowed(account);
    }

    public boolean canSyncAccount(Folder account) {
        return isBackgroundAllowed(account);
    }

    public boolean isCalendarSyncAllowed(Folder account) {
        return getPlatformInfo().isCalendarSyncEnabled(account);
    }

    public void setCalendarSync(Folder account, boolean enabled) {
        getPlatformInfo().setCalendarSyncEnabled(account, enabled);
    }

    public boolean isContactsSyncAllowed(Folder account) {
        return getPlatformInfo().isContactSyncEnabled(account);
    }

    public boolean isTaskSyncAllowed(Folder account) {
        return SyncSettings.isTaskAutoSync(context, account.getRemoteId());
    }

    /**
     * Records when the account's next automatic sync is due (now plus the interval; 0 seconds
     * means no automatic sync) and gives the interval to the system's periodic sync.
     */
    public void setSyncAlarm(Folder account, Long intervalSeconds) {
        syncPreferences.setNextTime("sync", account.getRemoteId(), intervalSeconds);
        if (intervalSeconds > 0) {
            getPlatformInfo().setAppSyncInterval(account, intervalSeconds);
        }
    }

    public void setPushAlarm(Folder account, Long intervalSeconds) {
        syncPreferences.setNextTime("push", account.getRemoteId(), intervalSeconds);
    }

    public void setPollAlarm(Folder account, Long intervalSeconds) {
        syncPreferences.setNextTime("poll", account.getRemoteId(), intervalSeconds);
    }

    public void setIdleAlarm(Folder account, Long intervalSeconds) {
        syncPreferences.setNextTime("idle", account.getRemoteId(), intervalSeconds);
    }

    public SyncPreferences getSyncPreferences() {
        return syncPreferences;
    }

    /**
     * The 5 and 10 minute intervals are offered only where background work is not restricted by
     * the system (before Android O).
     */
    public boolean isShortIntervalRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public long getMinHeartbeat() {
        return MIN_HEARTBEAT;
    }

    public long getMaxHeartbeat() {
        return MAX_HEARTBEAT;
    }

    public long getMinFreeSpace() {
        return MIN_FREE_SPACE;
    }

    // ---- retries (sending and up-sync)

    /**
     * Sends are retried quickly while a network is there.
     */
    public boolean isFastRetry() {
        return isNetworkAvailable();
    }

    /**
     * More send retries on a network that costs nothing.
     */
    public boolean isAggressiveRetry() {
        return isNetworkFree();
    }

    /**
     * Failures count against the retry limit only when a network was there to send over.
     */
    public boolean shouldCountFailure() {
        return isNetworkAvailable();
    }

    /**
     * Failed changes are sent again automatically only on a network that costs nothing.
     */
    public boolean isRetryEnabled() {
        return isNetworkFree();
    }

    // ---- stored values

    public Preferences getPreferences() {
        return preferences;
    }

    public SyncTimeStore getSyncTimeStore() {
        return syncTimeStore;
    }

    public RetryStore getRetryStore() {
        return retryStore;
    }

    public Storage getStorage() {
        return storage;
    }

    public DownloadSettings getSettings() {
        return settings;
    }

    // ---- assets, files and strings (AndroidResources)

    public InputStream openAsset(String name) throws IOException {
        return AndroidResources.getInstance().openAsset(name);
    }

    /**
     * A downloaded (encrypted) file in the app's private files; the caller decrypts it.
     */
    public InputStream openEncryptedAsset(String name) throws IOException {
        return AndroidResources.getInstance().openFile(name);
    }

    public InputStream openFile(String name) throws FileNotFoundException {
        return AndroidResources.getInstance().openFile(name);
    }

    /**
     * The display names of the mailbox types, indexed by type.
     */
    public String[] getStrings() {
        return AndroidResources.getInstance().getMailboxDisplayNames();
    }

    /**
     * Name of the node with id -2, the combined view of all accounts.
     */
    public String getSelfName() {
        return AndroidResources.getInstance().getInboxSummary();
    }

    public String getDefaultName() {
        return AndroidResources.getInstance().getInboxSummary();
    }

    public String getYesterdayLabel() {
        return AndroidResources.getInstance().getYesterday();
    }

    public String getJustNowLabel() {
        return AndroidResources.getInstance().getSecondsAgo();
    }

    public String getMinutesAgoLabel(int minutes) {
        return AndroidResources.getInstance().getMinutesAgo(minutes);
    }

    public String getPrimaryLoginHint() {
        return AndroidResources.getInstance().getYahooSecondChallengeMessage();
    }

    public String getSecondaryLoginHint() {
        return AndroidResources.getInstance().getYahooSecurityMessage();
    }

    public boolean supportsUniteInbox() {
        return true;
    }

    /**
     * Coolpad devices sold by AT&T sign mail with the carrier's signature.
     */
    public boolean useCarrierSignature() {
        return "coolpad".equalsIgnoreCase(Build.MANUFACTURER)
                && Build.MODEL != null && Build.MODEL.toUpperCase().contains("ATT");
    }

    public long hashKey(String key) {
        return getPlatformInfo().hashToLong(key);
    }

    /**
     * The sync window of a new account (Defaults.DEFAULT_SYNC_WINDOW): -2, "auto", the account
     * follows its inbox's window (Account2.getSyncWindow), as the older Account.createAccount set it.
     */
    public Integer getPrimaryPort() {
        return -2;
    }

    /**
     * The polling interval of a new account in minutes (Defaults.DEFAULT_SYNC_FREQUENCY): 15, which
     * every account's check-frequency list offers (SyncIntervals); push (-2) is not offered to all.
     */
    public Integer getSecondaryPort() {
        return 15;
    }

    // ---- contacts

    /**
     * Bit 1: the phone's contacts may be read; bit 2: they may be written. -1 when the address is
     * empty.
     */
    public int getContactsFlags(String emailAddress) {
        if (emailAddress == null || emailAddress.isEmpty()) {
            return -1;
        }
        int flags = 0;
        if (hasPermission(android.Manifest.permission.READ_CONTACTS)) {
            flags |= 1;
        }
        if (hasPermission(android.Manifest.permission.WRITE_CONTACTS)) {
            flags |= 2;
        }
        return flags;
    }

    /**
     * The contact's display name for the address, or null.
     */
    public String getContactName(String address) {
        return AndroidResources.getInstance().getContactDisplayName(address);
    }

    private boolean hasPermission(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    // ---- OAuth hosts

    public OAuthSession getOAuthSession() {
        return getPlatformInfo().getOAuthSession();
    }

    /**
     * Starts collecting the hosts of a sign-in domain; commitDomain then trusts them.
     */
    public synchronized void registerDomain(String domain) {
        pendingDomainHosts.put(domain, new HashSet<String>());
    }

    public synchronized void addDomainHost(String host, String domain) {
        Set<String> hosts = pendingDomainHosts.get(domain);
        if (hosts == null) {
            hosts = new HashSet<>();
            pendingDomainHosts.put(domain, hosts);
        }
        hosts.add(host);
    }

    /**
     * Marks each collected host of the domain as a known host (a placeholder in the app's key
     * store, so its certificate is checked against the sign-in session) and forgets the list.
     */
    public synchronized void commitDomain(String domain) {
        Set<String> hosts = pendingDomainHosts.remove(domain);
        if (hosts != null) {
            for (String host : hosts) {
                getPlatformInfo().addPlaceholder(host);
            }
        }
    }

    // ---- nested views

    public class NetworkState {
        public boolean isConnected() {
            return isNetworkAvailable();
        }

        public boolean isWifi() {
            return isOnWifi();
        }

        public boolean isMobile() {
            return isCellularOnly();
        }

        public boolean isMetered() {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager != null && manager.isActiveNetworkMetered();
        }
    }

    public class Capabilities {
        /**
         * A calendar provider is installed.
         */
        public boolean canSyncCalendar() {
            return context.getPackageManager().resolveContentProvider(CalendarContract.AUTHORITY, 0) != null;
        }

        /**
         * The public CalendarContract API (Android 4.0 and later) is there as well.
         */
        public boolean canSyncCalendarV2() {
            return canSyncCalendar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        }
    }

    public class DeviceInfo {
        public String getUniqueId() {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : Build.MODEL;
        }
    }

    public class WakeLocks {
        /**
         * Holds the device awake for timeoutMillis; 0 or less takes the default timeout.
         */
        public PlatformInfo.WakeLock acquire(String tag, long timeoutMillis) {
            return WakeLockManager.acquireWithTimeout(timeoutMillis);
        }
    }

    public class Preferences {
        public boolean isFolderDetectFailReported(String account) {
            return AppSettings.getInstance().isFolderDetectFailure(account);
        }

        public void setFolderDetectFailReported(String account) {
            AppSettings.getInstance().setFolderDetectFailure(account);
        }

        public boolean isDefaultAccount(long accountId) {
            return AppSettings.getInstance().isFavoriteAccount(accountId);
        }

        /**
         * Epoch milliseconds before which the server asked not to be contacted again.
         */
        public long getBackoffUntil(String key) {
            return AppSettings.getInstance().getRetryAfterTime(key);
        }
    }

    public class SyncTimeStore {
        public Long getLastSyncTime(long accountId, long mailboxId) {
            return AppSettings.getInstance().getLastSyncFlagTime(accountId, mailboxId);
        }

        public void setLastSyncTime(long accountId, long mailboxId, long time) {
            AppSettings.getInstance().setLastSyncFlagTime(time, accountId, mailboxId);
        }
    }

    public class RetryStore {
        public long getRetryTime(String key) {
            return AppSettings.getInstance().getRetryAfterTime(key);
        }

        public void setRetryTime(String key, long time) {
            AppSettings.getInstance().setRetryAfterTime(key, time);
        }
    }

    /**
     * JSON documents stored by key (the rule lists of the accounts).
     */
    public class Storage {
        public String load(String key) {
            return AppSettings.getInstance().getRule(key);
        }

        public void store(String key, String json) {
            AppSettings.getInstance().setRule(key, json);
        }
    }

    public class DownloadSettings {
        public boolean isAutoDownloadOnWifi() {
            return AppSettings.getInstance().isWifiAutoDownloadAttachment();
        }

        public boolean isAutoDownloadOnMobile() {
            return AppSettings.getInstance().isAutoDownloadAttachment();
        }
    }

    /**
     * When each account's next automatic sync (and push, poll and idle check) is due.
     */
    public class SyncPreferences {
        private SharedPreferences prefs() {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        /**
         * 0 when no time was set or automatic sync is off.
         */
        public long getNextSyncTime(String account) {
            return prefs().getLong("next_sync_" + account, 0);
        }

        void setNextTime(String kind, String account, Long intervalSeconds) {
            long next = intervalSeconds > 0 ? System.currentTimeMillis() + intervalSeconds * 1000 : 0;
            prefs().edit().putLong("next_" + kind + "_" + account, next).apply();
        }
    }
}

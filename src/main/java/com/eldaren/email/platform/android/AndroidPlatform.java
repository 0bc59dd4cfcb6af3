/*
 * Provides the Android side of PlatformInfo: main-thread scheduling through a Handler, device and
 * build facts, network state, MIME lookups, a User-Agent string, per-folder sync settings and
 * fixed tuning values. init(Context) creates one shared instance and getInstance() returns it,
 * throwing until init has run. Most other methods either read Android system services through the
 * stored context or forward to helpers such as DeviceUtils, SyncSettings and AppKeyStoreManager.
 * getUserAgent gathers build and carrier fields and passes them to buildUserAgent, which cleans
 * each one before assembling quoted name/value pairs.
 */
package com.eldaren.email.platform.android;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.device.DeviceUtils;
import com.eldaren.email.platform.api.PlatformInfo;
import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.proxy.GoogleProxyHelper;
import com.eldaren.email.sync.model.DownloadSizeLimit;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.oauth.OAuthSession;
import com.eldaren.email.accountsetup.AccountHelper;
import com.eldaren.email.accountsetup.SyncSettings;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.worker.WakeLockManager;

import java.io.FileNotFoundException;
import java.util.regex.Pattern;

public class AndroidPlatform implements PlatformInfo {
    /**
     * Written only inside the synchronized init and read by the synchronized getInstance.
     */
    private static AndroidPlatform instance;
    private Context context;
    private Handler handler;
    /**
     * Built once in the constructor and reused for every hashToLong call.
     */
    private final HashFunction hashFunction;

    private AndroidPlatform(Context context) {
        this.context = context;
        // The no-argument Handler binds to the looper of the thread running the constructor, so
        // init must be called on the main thread for the posting methods below to deliver there.
        handler = new Handler();
        hashFunction = Hashing.md5();
    }

    /**
     * Only the first call creates the instance; later calls, even with another Context, are
     * ignored and keep the first one.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AndroidPlatform(context);
        }
    }

    public static synchronized AndroidPlatform getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call init() firstly.");
        }
        return instance;
    }

    @Override
    public boolean isMainThread() {
        // A thread with no looper gets null from myLooper, which never equals the main looper, so
        // such threads read as not main.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    @Override
    public void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs synchronously before this returns; elsewhere it is
        // only queued, so callers cannot assume it has finished.
        if (isMainThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        // Always queues, even from the main thread, so the runnable runs after the current message
        // instead of inline as runOnMainThread would run it.
        handler.post(runnable);
    }

    /**
     * post and postOnUiThread are aliases of postToMainThread, and runOnUiThread and isUiThread
     * are aliases of their main-thread counterparts; none adds behavior.
     */
    public void post(Runnable runnable) {
        postToMainThread(runnable);
    }

    public void postOnUiThread(Runnable runnable) {
        postToMainThread(runnable);
    }

    public void runOnUiThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public boolean isUiThread() {
        return isMainThread();
    }

    /**
     * The runnable waits at least delayMillis on the handler's queue; a zero or negative delay
     * behaves like a plain post.
     */
    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Queues the runnable on the main thread, to run after the current message finishes.
     */
    public void postDelayed(Runnable runnable) {
        postToMainThread(runnable);
    }

    public void removeCallbacks(Runnable runnable) {
        // Drops every pending copy of this same Runnable instance from the handler's queue,
        // whichever post method queued it; a copy already running or finished is unaffected.
        handler.removeCallbacks(runnable);
    }

    @Override
    public PlatformInfo.WakeLock acquireWakeLock(long timeoutInMillis) {
        return WakeLockManager.acquireWithTimeout(timeoutInMillis);
    }

    @Override
    public String getHashedDeviceName() throws FileNotFoundException {
        return DeviceUtils.getHashedDeviceName();
    }

    @Override
    public String getRawDeviceName() throws FileNotFoundException {
        return DeviceUtils.getRawDeviceName();
    }

    @Override
    public boolean isStorageEncrypted() {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Only the active statuses count as encrypted; inactive, activating and unsupported do not.
        int status = manager.getStorageEncryptionStatus();
        return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY
                || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER;
    }

    @Override
    public boolean isMiui() {
        return DeviceUtils.isMiui();
    }

    @Override
    public String getMimeType(String ext) {
        // These case-insensitive overrides are checked before MimeTypeMap, so the listed
        // extensions get fixed types whatever the system table holds; any other extension goes to
        // MimeTypeMap, which returns null when it has no type for it.
        if ("3gpp".equalsIgnoreCase(ext)) {
            return "video/3gpp";
        }

        if ("webp".equalsIgnoreCase(ext)) {
            return "image/webp";
        }

        if ("dwg".equalsIgnoreCase(ext) || "dxf".equalsIgnoreCase(ext)) {
            return "application/x-autocad";
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    @Override
    public String getUserAgent(String appVersion) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String mobileNetOperator = telephonyManager.getNetworkOperatorName();

        // A null operator name becomes empty, which buildUserAgent treats as absent, so the
        // operator field is left out.
        if (mobileNetOperator == null) {
            mobileNetOperator = "";
        }

        return buildUserAgent(context.getPackageName(),
                Build.VERSION.RELEASE,
                Build.VERSION.CODENAME,
                Build.MODEL,
                Build.ID,
                Build.MANUFACTURER,
                mobileNetOperator);
    }

    private static String buildUserAgent(String appName,
                                         String androidVersion,
                                         String codename,
                                         String model,
                                         String id,
                                         String manufacturer,
                                         String mobileNetOperator) {
        // Strip every character that is not allowed inside the quoted values
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9-_\\+=;:\\.,/ ]");

        // Removing double quotes and the other disallowed characters keeps a value from closing
        // its quoted field early; for example, a manufacturer of Acme "X" becomes Acme X.
        appName = pattern.matcher(appName).replaceAll("");
        androidVersion = pattern.matcher(androidVersion).replaceAll("");
        codename = pattern.matcher(codename).replaceAll("");
        model = pattern.matcher(model).replaceAll("");
        id = pattern.matcher(id).replaceAll("");
        manufacturer = pattern.matcher(manufacturer).replaceAll("");
        mobileNetOperator = pattern.matcher(mobileNetOperator).replaceAll("");

        StringBuilder builder = new StringBuilder();
        builder.append("\"name\" \"");
        builder.append(appName);
        builder.append("\"");

        builder.append(" \"os\" \"android\"");

        builder.append(" \"os-version\" \"");
        // An empty version falls back to 1.0, and a non-empty build id is appended after a
        // semicolon inside the same quoted value, giving "os-version" "13; ABC1", or "os-version"
        // "1.0" when both are empty.
        if (androidVersion.length() > 0) {
            builder.append(androidVersion);
        } else {
            builder.append("1.0");
        }

        if (id.length() > 0) {
            builder.append("; ").append(id);
        }
        builder.append("\"");

        // Vendor, device model and operator fields appear only when their cleaned value is
        // non-empty, so a field whose characters were all stripped is omitted.
        if (manufacturer.length() > 0) {
            builder.append(" \"vendor\" \"");
            builder.append(manufacturer);
            builder.append("\"");
        }

        // The model is reported only on builds whose codename is REL, the value Android uses for
        // release builds.
        if ("REL".equals(codename) && model.length() > 0) {
            builder.append(" \"x-android-device-model\" \"");
            builder.append(model);
            builder.append("\"");
        }

        if (mobileNetOperator.length() > 0) {
            builder.append(" \"x-android-mobile-net-operator\" \"");
            builder.append(mobileNetOperator);
            builder.append("\"");
        }

        return builder.toString();
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getDeviceBuildId() {
        return Build.ID;
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getPlatformName() {
        return "Android";
    }

    @Override
    public boolean isImageMimeType(String mimeType) {
        // The emptiness check runs first, so toLowerCase is reached only for a non-empty value,
        // and lowercasing before the lookup means IMAGE/PNG matches only when image/png is in the
        // set.
        return !TextUtils2.isEmpty(mimeType) && AttachmentUtils.IMAGE_MIME_TYPES.contains(mimeType.toLowerCase());
    }

    @Override
    public int getAccountScopes(String accountName) {
        return AccountHelper.getAccountScopes(context, accountName);
    }

    @Override
    public long hashToLong(String key) {
        // MD5 of the key's bytes in the platform default charset; padToLong on the 16-byte hash
        // takes its first eight bytes as a little-endian long, so distinct keys can share a value.
        return hashFunction.hashBytes(key.getBytes()).padToLong();
    }

    @Override
    public int getRetryCount() {
        return 15;
    }

    @Override
    public int getTimeoutSeconds() {
        return 300;
    }

    @Override
    public int getMaxHeaderSize() {
        return 1020;
    }

    @Override
    public DownloadSizeLimit getDownloadSizeLimit() {
        return DownloadSizeLimit.NOT_SET;
    }

    @Override
    public int getUnsetPort() {
        return -2;
    }

    @Override
    public String getAppVersion() {
        return "1.6.6.2";
    }

    @Override
    public boolean shouldUseLegacyMode() {
        return false;
    }

    @Override
    public boolean shouldSkipCertCheck() {
        return false;
    }

    @Override
    public long getMaxAttachmentSize() {
        // The product, 104,857,600 bytes, is computed in int, which it fits, and then widened to
        // long.
        return 100 * 1024 * 1024;
    }

    @Override
    public boolean isCalendarSyncEnabled(Folder folder) {
        return SyncSettings.isCalendarAutoSync(context, folder.getRemoteId());
    }

    @Override
    public void setCalendarSyncEnabled(Folder folder, boolean enabled) {
        SyncSettings.setCalendarAutoSync(context, folder.getRemoteId(), enabled);
    }

    @Override
    public void setCalendarSyncInterval(Folder folder, long interval) {
        // The interval is stored only for folders whose calendar auto-sync is on; for other
        // folders the call silently does nothing, so sync must be enabled first.
        if (!isCalendarSyncEnabled(folder)) {
            return;
        }

        SyncSettings.setCalendarPeriodicSync(context, folder.getRemoteId(), interval);
    }

    @Override
    public boolean isContactSyncEnabled(Folder folder) {
        return SyncSettings.isContactAutoSync(context, folder.getRemoteId());
    }

    @Override
    public void setContactSyncInterval(Folder folder, long interval) {
        // Same rule as the calendar setter: ignored unless contact auto-sync is on for the folder.
        if (!isContactSyncEnabled(folder)) {
            return;
        }

        SyncSettings.setContactPeriodicSync(context, folder.getRemoteId(), interval);
    }

    @Override
    public boolean isAppSyncEnabled(Folder folder) {
        return SyncSettings.isAppAutoSyncEnabled(context, folder.getRemoteId());
    }

    @Override
    public void setAppSyncInterval(Folder folder, long interval) {
        // Same rule for app sync: the interval is applied only while app auto-sync is enabled for
        // the folder.
        if (!isAppSyncEnabled(folder)) {
            return;
        }

        SyncSettings.setAppPeriodicSync(context, folder.getRemoteId(), interval);
    }

    @Override
    public boolean supportsFolderSync(Folder folder) {
        return true;
    }

    @Override
    public void setFolderSyncInterval(Folder folder, long interval) {

    }

    @Override
    public OAuthSession getOAuthSession() {
        return GoogleProxyHelper.getInstance();
    }

    @Override
    public void addPlaceholder(String host) {
        AppKeyStoreManager.addPlaceholder(host);
    }

    @Override
    public void removePlaceholder(String host) {
        AppKeyStoreManager.getInstance().removePlaceholder(host);
    }

    @Override
    public void addTrustedHost(String host, String spkpHash) {
        AppKeyStoreManager.getInstance().addTrustedHost(host, spkpHash);
    }

    @Override
    public boolean isCellular() {
        NetworkInfo info = getActiveNetworkInfo();
        // Requires an active network that is both connected and of mobile type; a missing
        // connectivity service or no active network reads as false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    @Override
    public boolean isRoaming() {
        NetworkInfo info = getActiveNetworkInfo();
        // Unlike isCellular, this does not require the network to be connected, only present and
        // reporting roaming.
        return info != null && info.isRoaming();
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when the service or an active network is unavailable; both callers check
        // for null before use.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}

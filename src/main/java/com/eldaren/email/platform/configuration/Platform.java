/*
 * Supplies threading, wake-lock, MIME, hashing and device details to the rest of the program from
 * one process-wide instance; init must run with an Android Context before getInstance. The stored
 * context serves telephony, package-manager and resource lookups. The handler made at construction
 * carries posted work. getSecret gathers build and carrier fields for buildUserAgent to clean and
 * format. Per-account sync checks and account reconciliation go to SyncAdapterUtils.
 */
package com.eldaren.email.platform.configuration;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import android.text.TextUtils;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.context.Device;
import com.eldaren.email.platform.environment.IPlatform;
import com.eldaren.email.utils.android.SyncAdapterUtils;
import com.eldaren.email.utils.android.SystemAccountUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.utils.protocol.AttachmentInfoUtils;
import com.eldaren.email.platform.api.PlatformInfo;
import com.eldaren.email.worker.WakeLockManager;

import java.io.FileNotFoundException;
import java.util.regex.Pattern;

public class Platform implements IPlatform {
    /**
     * buildUserAgent deletes every character this matches, which is anything other than letters,
     * digits, space and the few listed punctuation marks, so a double quote in a field can never
     * break the quoted pairs.
     */
    private final static String CHARS_DISALLOWED_IN_USER_AGENT = "[^a-zA-Z0-9-_\\+=;:\\.,/ ]";
    private static Platform instance;
    private Context context;
    private Handler handler;
    private HashFunction hashFunction;

    private Platform(Context context_) {
        context = context_;
        // Handler() binds to the looper of the thread calling init and throws if that thread has
        // none.
        handler = new Handler();
        hashFunction = Hashing.md5();
    }

    /**
     * Only the first call creates the instance; later calls are ignored, even with another
     * context.
     */
    public synchronized static void init(Context context_) {
        if (instance == null) {
            instance = new Platform(context_);
        }
    }

    public synchronized static Platform getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call init() firstly.");
        }

        return instance;
    }

    /**
     * Example: name "a.b", version "13", codeName "REL", model "X(1)" and all other fields empty
     * gives "name" "a.b" "os" "android" "os-version" "13" "x-android-device-model" "X1". The
     * vendor and carrier pairs appear only when non-empty.
     */
    private static String buildUserAgent(String packageName, String version, String codeName, String phoneModel, String buildId, String manufacturer, String carrier) {
        Pattern disallowedAgentCharacters = Pattern.compile(CHARS_DISALLOWED_IN_USER_AGENT);
        packageName = disallowedAgentCharacters.matcher(packageName).replaceAll("");
        version = disallowedAgentCharacters.matcher(version).replaceAll("");
        codeName = disallowedAgentCharacters.matcher(codeName).replaceAll("");
        phoneModel = disallowedAgentCharacters.matcher(phoneModel).replaceAll("");
        buildId = disallowedAgentCharacters.matcher(buildId).replaceAll("");
        manufacturer = disallowedAgentCharacters.matcher(manufacturer).replaceAll("");
        carrier = disallowedAgentCharacters.matcher(carrier).replaceAll("");

        StringBuilder builder = new StringBuilder();
        builder.append("\"name\" \"");
        builder.append(packageName);
        builder.append("\"");

        builder.append(" \"os\" \"android\"");
        builder.append(" \"os-version\" \"");

        // An empty version becomes 1.0; with buildId "ABC" the field reads "1.0; ABC".
        if (version.length() > 0) {
            builder.append(version);
        }else {
            builder.append("1.0");
        }

        if (buildId.length() > 0) {
            builder.append("; ");
            builder.append(buildId);
        }

        builder.append("\"");

        if (manufacturer.length() > 0) {
            builder.append(" \"vendor\" \"");
            builder.append(manufacturer);
            builder.append("\"");
        }

        // Only release builds (codename "REL") carry the model pair.
        if ("REL".equals(codeName) && phoneModel.length() > 0) {
            builder.append(" \"x-android-device-model\" \"");
            builder.append(phoneModel);
            builder.append("\"");
        }

        if (carrier.length() > 0) {
            builder.append(" \"x-android-mobile-net-operator\" \"");
            builder.append(carrier);
            builder.append("\"");
        }

        return builder.toString();
    }

    @Override
    public boolean isLowPower() {
        // True exactly when called on the main thread; myLooper is null on threads without a
        // looper, which also gives false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    @Override
    public void runOnMainThread(Runnable action) {
        // On the main thread the action runs at once; otherwise it is queued on the handler's
        // looper thread and runs later.
        if(isLowPower()){
            action.run();
        }else {
            handler.post(action);
        }
    }

    @Override
    public void runInBackground(Runnable action) {
        handler.post(action);
    }

    @Override
    public IPowerAutoReleaseHandler acquirePowerLock(final long durationInMillis) {
        // The handle captures this lock and duration: each renew extends the lock by the original
        // durationInMillis, and release frees it at once.
        final PlatformInfo.WakeLock wakeLock = WakeLockManager.acquireWithTimeout(durationInMillis);
        return new IPowerAutoReleaseHandler() {
            @Override
            public void renew() {
                wakeLock.renew(durationInMillis);
            }

            @Override
            public void release() {
                wakeLock.releaseNow();
            }
        };
    }

    @Override
    public String getCachePath() throws FileNotFoundException {
        return Device.getShortDeviceName();
    }

    @Override
    public String getFilesPath() throws FileNotFoundException {
        return Device.getDeviceId();
    }

    @Override
    public boolean isConnected() {
        return Device.isMiui();
    }

    @Override
    public String getSetting(String extension) {
        // Case-insensitive overrides come first; other extensions go to MimeTypeMap, which returns
        // null for unknown ones.
        if("3gpp".equalsIgnoreCase(extension)){
            return "video/3gpp";
        }else if("webp".equalsIgnoreCase(extension)){
            return "image/webp";
        }else if("dwg".equalsIgnoreCase(extension) || "dxf".equalsIgnoreCase(extension)){
            return "application/x-autocad";
        }

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    @Override
    public String getSecret(String userAgent) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null operator name becomes empty, so buildUserAgent leaves out the carrier pair.
        String carrier = telephonyManager.getNetworkOperatorName();
        if (carrier == null) {
            carrier = "";
        }
        return Platform.buildUserAgent(context.getPackageName(), Build.VERSION.RELEASE, Build.VERSION.CODENAME, Build.MODEL, Build.ID, Build.MANUFACTURER, carrier);
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getDeviceId() {
        return "Android";
    }

    @Override
    public boolean trySetSetting(String path, String filename) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(context.getCacheDir()), AttachmentInfoUtils.resolveMimeType(path, filename));
        intent.addFlags(1);
        // True when at least one activity accepts a VIEW intent for the type resolved from path
        // and filename.
        return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    @Override
    public boolean isFeatureEnabled(String contentType) {
        String mimeType = contentType;
        // Null or empty input returns false; anything else is lowercased before the
        // IMAGE_MIME_TYPES lookup.
        if (!TextUtils.isEmpty(contentType)){
            mimeType = mimeType.toLowerCase();
        }
        return !TextUtils.isEmpty(mimeType) && AttachmentUtils.IMAGE_MIME_TYPES.contains(mimeType);
    }

    @Override
    public int getIntSetting(String wmlSetting) {
        return SystemAccountUtils.getOAuthScopes(context, wmlSetting);
    }

    @Override
    public long hashKey(String key) {
        // Takes the MD5 of the key's default-charset bytes and reduces it to a long from its first
        // eight bytes, read little-endian. Equal keys give equal values, and a null key throws
        // NullPointerException.
        return hashFunction.hashBytes(key.getBytes()).padToLong();
    }

    @Override
    public boolean isRequired(String accountName) {
        // This and the next two checks use UIEnvironmentUtils' context, not the stored one, and
        // each reads one sync setting for the account.
        return SyncAdapterUtils.isCalendarSyncEnabled(UIEnvironmentUtils.getContext(), accountName);
    }

    @Override
    public boolean isDebugOnly(String accountName) {
        return SyncAdapterUtils.isContactsSyncEnabled(UIEnvironmentUtils.getContext(), accountName);
    }

    @Override
    public boolean isSecure(String accountName) {
        return SyncAdapterUtils.isAutoSyncEnabled(UIEnvironmentUtils.getContext(), accountName);
    }

    @Override
    public void onAccountChanged(Folder account) {
        SyncAdapterUtils.reconcileAutoSync(account);
    }
}

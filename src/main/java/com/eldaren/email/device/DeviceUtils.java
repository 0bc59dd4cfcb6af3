/*
 * Collects device facts for the app: storage totals under the app's data directory, manufacturer
 * and vendor-UI checks, an auto-start check with a matching settings intent, and a persistent
 * device identifier. The vendor-UI flags come from one scan of getprop output and are cached in
 * static fields, and the auto-start answer builds on them. The identifier is loaded lazily from a
 * "deviceName" file in the app's files directory. loadDeviceName parses that file and, when it is
 * missing, damaged or in the older one-line format, regenerates or rewrites it through
 * saveDeviceName. Many lookups swallow errors and fall back to 0, an empty string or true.
 */
package com.eldaren.email.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.accountsetup.Permissions;
import com.eldaren.email.utils.common.HashUtility;
import com.eldaren.email.log.Logger2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class DeviceUtils {
    /**
     * Null until initMiuiFlags runs, then holds the cached result, so getprop is normally scanned
     * only once.
     */
    private static Boolean miuiDetected = null;
    private static Boolean miuiV6OrV7 = null;
    /**
     * Cached by canAutoStart only when isMiui is true; on other devices it is reset to true on
     * every call.
     */
    private static Boolean opsAllowed = null;

    /**
     * Both identifiers are filled together by loadDeviceName or saveDeviceName and then served
     * from memory.
     */
    private static String hashedDeviceName = null;
    private static String rawDeviceName = null;

    /**
     * Builds <data directory>/data/<package name> and returns null if the context or package
     * lookup throws, which callers turn into 0.
     */
    private static File getAppDataDir() {
        try {
            return new File(Environment.getDataDirectory() + "/data", AppRuntime.getContext().getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sums file lengths recursively, or returns dir's own length if it is a file; null or missing
     * paths and directories that cannot be listed count as 0. E.g. a directory with files of 10
     * and 20 bytes plus a subdirectory holding one 5-byte file gives 35.
     */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        if (dir.isDirectory()) {
            long dirSize = 0;
            File[] files = dir.listFiles();
            if (files == null) {
                return 0;
            }
            for (File file : files) {
                dirSize += getDirSize(file);
            }
            return dirSize;
        }
        return 0;
    }

    /**
     * Size in bytes of the whole partition holding the app data directory, not of the directory
     * itself.
     */
    public static long getTotalStorage() {
        File file = getAppDataDir();
        if (file == null) {
            return 0;
        }

        return file.getTotalSpace();
    }

    /**
     * Bytes this process can still use on that partition, as reported by File.getUsableSpace.
     */
    public static long getAvailableStorage() {
        File file = getAppDataDir();
        if (file == null) {
            return 0;
        }

        return file.getUsableSpace();
    }

    /**
     * Recursive size of the app's databases subdirectory; any exception yields 0.
     */
    public static long getDatabasesSize() {
        try {
            File file = getAppDataDir();
            if (file == null) {
                return 0;
            }

            return getDirSize(new File(file, "databases"));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Fills both flags from one getprop scan. getSystemProperty returns the whole matching line,
     * so a line like "[ro.miui.ui.version.name]: [V7]" lowercases to text containing "v7" and both
     * flags become true; an empty result makes both false.
     */
    private static void initMiuiFlags() {
        if (miuiDetected == null || miuiV6OrV7 == null) {
            String name = getSystemProperty("ro.miui.ui.version.name").toLowerCase();
            miuiDetected = !TextUtils.isEmpty(name);
            miuiV6OrV7 = miuiDetected && (name.contains("v6") || name.contains("v7"));
        }
    }

    /**
     * Compares the whole model string, ignoring case, so a model name with extra text does not
     * match.
     */
    private static boolean isMiPad() {
        return "mi pad".equalsIgnoreCase(Build.MODEL);
    }

    /**
     * Each manufacturer check below compares Build.MANUFACTURER to one fixed name, ignoring case.
     */
    public static boolean isZuk() {
        return "ZUK".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isOppo() {
        return "OPPO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isVivo() {
        return "VIVO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMeizu() {
        return "MEIZU".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsung() {
        return "SAMSUNG".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHuawei() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isCoolpad() {
        return "COOLPAD".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Both getters run initMiuiFlags first, so either can be called first.
     */
    public static boolean isMiui() {
        initMiuiFlags();
        return miuiDetected;
    }

    public static boolean isMiuiV6V7() {
        initMiuiFlags();
        return miuiV6OrV7;
    }

    // Returns the whole "getprop" output line containing the property name, or "" if none.
    private static String getSystemProperty(String propName) {
        if (TextUtils.isEmpty(propName)) {
            return "";
        }

        BufferedReader bufferedReader = null;
        Process process = null;
        try {
            String line;
            // Reads the full getprop listing and returns the first line containing propName
            // anywhere. A name that is a substring of another property can therefore match that
            // other line. Failing to start the process or to read its output leaves the result
            // empty.
            process = Runtime.getRuntime().exec("getprop");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains(propName)) {
                    return line;
                }
            }
        } catch (Exception e) {
            // fall through to the empty result
        } finally {
            // Closes the reader and destroys the child process on every path, including the early
            // return from inside the loop.
            IOUtils.closeQuietly(bufferedReader);
            if (process != null) {
                process.destroy();
            }
        }
        return "";
    }

    @TargetApi(19)
    private static boolean checkAppOps() {
        // Starts as true, so a missing service or any reflection failure counts as allowed.
        boolean allowed = true;
        AppOpsManager appOpsManager = (AppOpsManager) AppRuntime.getContext().getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager != null) {
            try {
                int opType = 50;
                // checkOp(int, int, String) is found by reflection and called with opType, this
                // app's uid and its package; only MODE_ALLOWED counts as allowed.
                Method opsMethod = AppOpsManager.class.getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
                Object result = opsMethod.invoke(appOpsManager, opType, AppRuntime.getUid(), AppRuntime.getPackageName());
                allowed = (Integer) result == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                // keep the default
            }
        }
        return allowed;
    }

    /**
     * Devices without the vendor UI always get true. Otherwise the first answer is cached:
     * versions 6 and 7 ask AppOpsManager, and other versions test one ApplicationInfo.flags bit
     * chosen by API level, where a clear bit means allowed.
     */
    public static boolean canAutoStart() {
        if (!isMiui()) {
            opsAllowed = true;
        } else {
            if (opsAllowed == null) {
                if (isMiuiV6V7()) {
                    opsAllowed = checkAppOps();
                } else {
                    int flags = AppRuntime.getContext().getApplicationInfo().flags;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // KITKAT and later test mask 0x4000000, earlier releases test 0x40000000;
                        // e.g. flags 0x4000004 on KITKAT give a nonzero AND and so false.
                        opsAllowed = (flags & 0x4000000) == 0;
                    } else {
                        opsAllowed = (flags & 0x40000000) == 0;
                    }
                }
            }
        }
        return opsAllowed;
    }

    /**
     * Picks the settings target by device: the model check first, then the vendor UI version, and
     * otherwise a permissions editor that receives this app's uid as extra_package_uid. The Intent
     * is only built here; the caller must start it.
     */
    public static Intent getPermissionSettingsIntent() {
        Intent intent = new Intent();
        if (isMiPad()) {
            ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.MiuiSettings");
            intent.setComponent(componentName);
            intent.putExtra("com.android.settings.FRAGMENT_CLASS", "com.android.settings.Autostar.AutoMangement");
        } else if (isMiuiV6V7()) {
            ComponentName componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.MainAcitivty");
            intent.setAction("miui.intent.action.LICENSE_MANAGER");
            intent.setComponent(componentName);
        } else {
            int uid = AppRuntime.getUid();
            ComponentName componentName = new ComponentName("com.android.settings", "com.miui.securitycenter.permission.AppPermissionsEditor");
            intent.setComponent(componentName);
            intent.putExtra("extra_package_uid", uid);
        }
        return intent;
    }

    /**
     * The first call loads the file, and that load fills both fields, so the other getter then
     * returns without loading again.
     */
    public static String getHashedDeviceName() throws FileNotFoundException {
        if (hashedDeviceName == null) {
            loadDeviceName();
        }
        return hashedDeviceName;
    }

    public static String getRawDeviceName() throws FileNotFoundException {
        if (rawDeviceName == null) {
            loadDeviceName();
        }
        return rawDeviceName;
    }

    /**
     * Sets both identifiers, then overwrites the deviceName file with three lines: "V2", the raw
     * name and the hashed name. A null or empty deviceName generates new values; otherwise the
     * given name is used for both.
     */
    private static void saveDeviceName(String deviceName) throws IOException {
        File file = AppRuntime.getContext().getFileStreamPath("deviceName");
        if (TextUtils.isEmpty(deviceName)) {
            String androidId = readDeviceId();
            if (androidId == null) {
                // With no device id at all a random UUID is used, so the name changes whenever the
                // file is lost.
                androidId = UUID.randomUUID().toString();
            }

            // Raw is the SHA-1 of the id; hashed puts the package segment before the id before
            // hashing.
            rawDeviceName = HashUtility.sha1Hash(androidId);
            // Needs a package name with at least two dot-separated parts: "com.eldaren.email"
            // contributes "eldaren".
            hashedDeviceName = HashUtility.sha1Hash(AppRuntime.getContext().getPackageName().split("\\.")[1]
                    + androidId);
        } else {
            rawDeviceName = deviceName;
            hashedDeviceName = deviceName;
        }

        // The fields are already set, so memory keeps the new names even if this write fails.
        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file), 128);
        try {
            bufferedWriter.write("V2");
            bufferedWriter.newLine();
            bufferedWriter.write(rawDeviceName);
            bufferedWriter.newLine();
            bufferedWriter.write(hashedDeviceName);
        } finally {
            bufferedWriter.close();
        }
    }

    @SuppressLint("HardwareIds")
    private static String readDeviceId() {
        String deviceId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) AppRuntime.getContext().getSystemService(
                    Context.TELEPHONY_SERVICE);

            if (telephonyManager != null && Permissions.hasReadPhoneState(AppRuntime.getContext())) {
                try {
                    deviceId = telephonyManager.getDeviceId();
                } catch (SecurityException e) {
                    // A SecurityException is only logged, so the ANDROID_ID fallback still runs.
                    Logger2.error("JadeMail", "Error in TelephonyManager.getDeviceId(): " + e.getMessage());
                }
            }

            if (deviceId == null) {
                deviceId = Settings.Secure.getString(AppRuntime.getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            // Any other failure is logged, and the method returns whatever id it has obtained so
            // far, possibly null.
            Logger2.error("JadeMail", "Error in TelephonyManager.getDeviceId(): " + e.getMessage());
        }
        return deviceId;
    }

    /**
     * A first line of "V2" means the raw and hashed names follow on the next two lines. Any other
     * non-empty first line is the older format: it is used for both names and then rewritten as
     * V2. Synchronized so two loads do not interleave their reads and writes.
     */
    private static synchronized void loadDeviceName() throws FileNotFoundException {
        try {
            String line;
            boolean isV1 = false;
            File file = AppRuntime.getContext().getFileStreamPath("deviceName");
            if (file.exists()) {
                if (file.canRead()) {
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(file), 128);
                    line = bufferedReader.readLine();
                    if (!TextUtils.isEmpty(line)) {
                        if ("V2".equals(line)) {
                            line = bufferedReader.readLine();
                            if (!TextUtils.isEmpty(line)) {
                                rawDeviceName = line;
                                line = bufferedReader.readLine();
                                if (!TextUtils.isEmpty(line)) {
                                    hashedDeviceName = line;
                                }
                            }
                        } else {
                            rawDeviceName = line;
                            hashedDeviceName = line;
                            isV1 = true;
                        }
                    }
                    bufferedReader.close();
                } else {
                    // An unreadable file is deleted so it can be recreated below; if deletion
                    // fails, the later write tries to overwrite it.
                    Log.w("Device", file.getAbsolutePath() + ": File exists, but can't read?  Trying to remove.");
                    if (!file.delete()) {
                        Log.w("Device", "Remove failed. Trying to overwrite.");
                    }
                }

                // A file that left either name empty, such as a V2 file without its third line, is
                // deleted before new names are generated.
                if ((TextUtils.isEmpty(rawDeviceName) || TextUtils.isEmpty(hashedDeviceName)) && file.exists()) {
                    if (!file.delete()) {
                        Log.e("Device", "Can't delete deviceName file.");
                    }
                }
            }

            // Missing names are generated fresh; an older one-line file keeps its name but is
            // rewritten in V2 form.
            if (TextUtils.isEmpty(rawDeviceName) || TextUtils.isEmpty(hashedDeviceName)) {
                saveDeviceName(null);
            } else if (isV1) {
                saveDeviceName(rawDeviceName);
            }
        } catch (Throwable throwable) {
            // Rethrows unchanged, so checked exceptions from saveDeviceName escape even though
            // only FileNotFoundException is declared.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is unchecked and erased, so no ClassCastException occurs; the RuntimeException
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) throwable;
    }
}

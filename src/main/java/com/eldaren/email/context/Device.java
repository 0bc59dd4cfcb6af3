/*
 * Gathers device facts for the rest of the app: storage figures under the app's private data
 * directory, manufacturer and MIUI checks, an Intent toward the MIUI auto-start or permission
 * screen, and a persistent device id and short name. MIUI detection and the auto-start result are
 * computed lazily and cached in static fields. The first call does the work, including spawning a
 * getprop process, and later calls reuse the result. The id and name are read from, or generated
 * and written to, a private file named deviceName by loadOrCreateDeviceName. Both getters call it
 * only while their field is still null.
 */
package com.eldaren.email.context;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.android.SystemPermissionUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.HashUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.apache.commons.io.IOUtils;

public class Device {
    /**
     * Null means not yet detected; detectMiui fills both MIUI flags together on its first call.
     */
    private static Boolean miuiDetected = null;
    private static Boolean miuiV6Or7Detected = null;
    /**
     * Cache for the MIUI auto-start answer; null until isAutoStartAllowed first runs on a MIUI
     * device.
     */
    private static Boolean autoStartAllowed = null;
    /**
     * Both name fields are set only by loadOrCreateDeviceName or writeDeviceNameFile and stay null
     * until a getter first runs.
     */
    private static String shortDeviceName = null;
    private static String deviceId = null;

    /**
     * Builds the data directory path plus "/data" plus the package name, e.g.
     * /data/data/<package>. If the Context lookup throws, it returns null, and callers then report
     * 0.
     */
    private static File getAppDataDir() {
        File appDataDir = null;

        try {
            String packageName = UIEnvironmentUtils.getContext().getPackageName();
            appDataDir = new File(Environment.getDataDirectory() + "/data", packageName);
        } catch (Exception e) {
        }

        return appDataDir;
    }

    /**
     * 计算文件或目录的大小
     */
    public static long computeSize(File file) {
        long length = 0;

        // A null or missing file gives 0. A directory whose listFiles returns null, for example
        // when it is unreadable, adds 0 instead of failing.
        if ((file != null) && file.exists()) {
            if (file.isFile()) {
                length = file.length();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();

                if (files != null) {
                    for (File f : files) {
                        length += computeSize(f);
                    }
                }
            }
        }

        return length;
    }

    // 获取可用的内部存储总大小
    public static long getTotalStorage() {
        File dataDir = getAppDataDir();
        // getTotalSpace reports the size of the partition holding the directory, not the
        // directory's own contents.
        return (dataDir == null) ? (0) : (dataDir.getTotalSpace());
    }

    // 获取可用的内部存储大小
    public static long getUsableStorage() {
        File dataDir = getAppDataDir();
        return (dataDir == null) ? (0) : (dataDir.getUsableSpace());
    }

    //获取应用数据大小
    public static long getDatabaseSize() {
        long databaseSize = 0;
        File dataDir = getAppDataDir();

        if (dataDir != null) {
            try {
                // Only the databases subdirectory is counted; any exception leaves the result at
                // 0.
                File databasesDir = new File(dataDir, "databases");
                databaseSize = computeSize(databasesDir);
            } catch (Exception e) {
            }
        }

        return databaseSize;
    }

    private static void detectMiui() {
        if ((miuiDetected == null) || (miuiV6Or7Detected == null)) {
            // getSystemProperty returns the whole matching getprop line, not just the value. The
            // checks below therefore look for "v6" or "v7" anywhere in that lowercased line. An
            // empty string means no match, so MIUI is not detected.
            String miuiVer = getSystemProperty("ro.miui.ui.version.name");
            miuiVer = miuiVer.toLowerCase();
            miuiDetected = !TextUtils.isEmpty(miuiVer);

            if (!miuiDetected) {
                miuiV6Or7Detected = false;
            } else {
                miuiV6Or7Detected = miuiVer.contains("v6") || miuiVer.contains("v7");
            }
        }
    }

    private static boolean isMiPad() {
        // Exact model match ignoring case, so a model string with extra words does not match.
        return "mi pad".equalsIgnoreCase(Build.MODEL);
    }

    public static boolean isMeizu() {
        return "MEIZU".equalsIgnoreCase(Build.MANUFACTURER);
    }
    
    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
    
    public static boolean isHuawei() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMiui() {
        detectMiui();
        return miuiDetected;
    }

    public static boolean isMiuiV6OrV7() {
        detectMiui();
        return miuiV6Or7Detected;
    }

    /**
     * Runs getprop and returns the first output line containing the property name as a substring.
     * Any failure or no match yields "", never null. The finally block closes the reader and
     * destroys the process on every path, including the early return.
     */
    private static String getSystemProperty(String property) {
        if (TextUtils.isEmpty(property)) {
            return "";
        }

        BufferedReader bufferedReader = null;
        Process exec = null;

        try {
            exec = Runtime.getRuntime().exec("getprop");
            bufferedReader = new BufferedReader(new InputStreamReader(exec.getInputStream()));

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains(property)) {
                    return line;
                }
            }
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(bufferedReader);
            if (exec != null) {
                exec.destroy();
            }
        }

        return "";
    }

    // Queries app op 50 via reflection; true when the op is allowed
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean checkAutoStartOp() {
        // Starts as true, so a missing service or any reflection failure reports auto-start as
        // allowed.
        boolean isAutoStartAllowed = true;

        Object appOps = UIEnvironmentUtils.getContext().getSystemService(Context.APP_OPS_SERVICE);
        if (appOps != null) {
            AppOpsManager appOpsManager = (AppOpsManager) appOps;
            try {
                Method dispatchMethod = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
                Integer result = (Integer) dispatchMethod.invoke(appOpsManager, 50, UIEnvironmentUtils.getAppUid(), UIEnvironmentUtils.getPackageName());
                // Unboxes the returned Integer; only MODE_ALLOWED gives true, and every other mode
                // gives false.
                isAutoStartAllowed = (result == AppOpsManager.MODE_ALLOWED);
            } catch (Exception e) {
            }
        }

        return isAutoStartAllowed;
    }

    public static boolean isAutoStartAllowed() {
        // Off MIUI the answer is always true, and no system query runs.
        if (!isMiui()) {
            autoStartAllowed = true;
            return true;
        }

        if (autoStartAllowed == null) {
            // MIUI V6/V7 uses the app-op check. Other MIUI versions test a bit in
            // ApplicationInfo.flags, choosing the mask by whether SDK_INT is at least 19; a set
            // bit means not allowed.
            if (isMiuiV6OrV7()) {
                autoStartAllowed = checkAutoStartOp();
            } else {
                boolean allowed = true;
                int flags = UIEnvironmentUtils.getContext().getApplicationInfo().flags;
                if (Build.VERSION.SDK_INT >= 19) {
                    allowed = (flags & 0x4000000) == 0;
                } else {
                    allowed = (flags & 0x40000000) == 0;
                }
                autoStartAllowed = allowed;
            }
        }

        return autoStartAllowed;
    }

    public static Intent createPermissionSettingsIntent() {
        Intent settingsIntent = new Intent();
        // Branch order matters: a Mi Pad takes the first target even if it also reports MIUI
        // V6/V7. All remaining devices fall to the last branch, which passes the app uid as an
        // extra.
        if (isMiPad()) {
            ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.MiuiSettings");
            settingsIntent.setComponent(componentName);
            settingsIntent.putExtra("com.android.settings.FRAGMENT_CLASS", "com.android.settings.Autostar.AutoMangement");
        } else if (isMiuiV6OrV7()) {
            ComponentName componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.MainAcitivty");
            settingsIntent.setAction("miui.intent.action.LICENSE_MANAGER");
            settingsIntent.setComponent(componentName);
        } else {
            int appUid = UIEnvironmentUtils.getAppUid();
            ComponentName componentName = new ComponentName("com.android.settings", "com.miui.securitycenter.permission.AppPermissionsEditor");
            settingsIntent.setComponent(componentName);
            settingsIntent.putExtra("extra_package_uid", appUid);
        }

        return settingsIntent;
    }


    public static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so a read-only mount reports false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the short device name, loading it from the local "deviceName"
     * file or creating it on first use.
     *
     * @return The shortDeviceName, which identifies the current device
     */
    public static String getShortDeviceName() throws FileNotFoundException {
        // The null check runs outside the lock, so concurrent first calls may each enter
        // loadOrCreateDeviceName. Because it is synchronized, they run one after another.
        if (shortDeviceName == null) {

            loadOrCreateDeviceName();
        }

        return shortDeviceName;
    }

    /**
     * Returns the device id, loading it from the local "deviceName" file or
     * creating it on first use.
     *
     * @return The deviceId, built from a hash of the device ID or from the
     * current time if the device ID isn't available.
     */
    public static String getDeviceId() throws FileNotFoundException {
        if (deviceId == null) {

            loadOrCreateDeviceName();
        }

        return deviceId;
    }

    /**
     * Stores the given name along with a version identifier into the local
     * file. Generates new names when the given one is empty.
     */
    private static void writeDeviceNameFile(String uuid) throws IOException {
        // An empty uuid generates fresh values; otherwise the given value becomes both the id and
        // the short name.
        File file = UIEnvironmentUtils.getContext().getFileStreamPath("deviceName");
        if (TextUtils.isEmpty(uuid)) {
            // Without a hash, the id falls back to the current time in milliseconds. A "c" prefix
            // marks an id derived from the hash.
            String myId = getHashedDeviceId();
            if (myId != null) {
                myId = "c" + myId;
            } else {
                myId = "" + System.currentTimeMillis();
            }
            deviceId = "himail" + myId;
            // The short name is the second dot-separated segment of the package name plus the id;
            // for com.eldaren.email the prefix is "eldaren". The package name must contain at
            // least one dot.
            shortDeviceName = UIEnvironmentUtils.getContext().getPackageName().split("\\.")[1] + myId;
            // Keeps only the last 32 characters. A 45-character name becomes substring(13), so
            // leading prefix characters are dropped before any of the id.
            if (shortDeviceName.length() > 32) {
                shortDeviceName = shortDeviceName.substring(shortDeviceName.length() - 32);
            }
        } else {
            deviceId = uuid;
            shortDeviceName = uuid;
        }
        // The file holds three lines: the marker V2, the device id and the short name, which
        // loadOrCreateDeviceName reads back in that order. The explicit close lets a close error
        // propagate. closeQuietly in finally still releases the writer if a write throws.
        BufferedWriter writer = new BufferedWriter(new FileWriter(file), 128);
        try {
            writer.write("V2");
            writer.newLine();
            writer.write(deviceId);
            writer.newLine();
            writer.write(shortDeviceName);
            writer.close();
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Returns the HashUtility SHA-1 of the telephony device id. It returns null when there is no
     * TelephonyManager, READ_PHONE_STATE is not granted, the id is null or the call throws. The
     * permission check comes first because getDeviceId requires that permission.
     */
    private static String getHashedDeviceId() {
        String imei;
        try {
            TelephonyManager tm = (TelephonyManager) UIEnvironmentUtils.getContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return null;
            }
            if (!SystemPermissionUtils.isReadPhoneStateGranted(UIEnvironmentUtils.getContext())) {
                return null;
            }
            imei = tm.getDeviceId();
            if (imei == null) {
                return null;
            }
        } catch (Exception e) {
            LogUtils.error("JadeMail", "Error in TelephonyManager.getDeviceId(): " + e.getMessage());
            return null;
        }
        return HashUtility.sha1Hash(imei);
    }

    /**
     * Loads the device name from internal file system memory. If there is no
     * device id yet or the device id is empty, it computes a new one and stores
     * it.
     */
    private static synchronized void loadOrCreateDeviceName() throws FileNotFoundException {
        // Runs at most one load at a time. It may run again later if a field is still null, for
        // instance after an unchecked failure.
        try {
            File file = UIEnvironmentUtils.getContext().getFileStreamPath("deviceName");
            boolean needOverwrite = false;

            if (file.exists()) {
                if (file.canRead()) {
                    BufferedReader reader = new BufferedReader(new FileReader(file), 128);
                    try {
                        String version = reader.readLine();
                        if (!TextUtils.isEmpty(version)) {
                            // In a V2 file, an empty id line leaves both fields untouched, and an
                            // empty name line leaves shortDeviceName as it was. Either case then
                            // triggers regeneration below.
                            if ("V2".equals(version)) {
                                String newDeviceId = reader.readLine();
                                if (!TextUtils.isEmpty(newDeviceId)) {
                                    deviceId = newDeviceId;
                                    String newShortDeviceName = reader.readLine();
                                    if (!TextUtils.isEmpty(newShortDeviceName)) {
                                        shortDeviceName = newShortDeviceName;
                                    }
                                }
                            } else {
                                /*
                                 * This file only contains version V1, and if there is
                                 * something in here, then it's the deviceId.
                                 */
                                deviceId = version;
                                shortDeviceName = version;
                                // Marks a V1 file to be rewritten in V2 format keeping the same
                                // id.
                                needOverwrite = true;
                            }
                        }
                    } finally {
                        IOUtils.closeQuietly(reader);
                    }
                } else {
                    // An unreadable file is deleted so a fresh one can be written. If deletion
                    // fails, writeDeviceNameFile later tries to overwrite it.
                    Log.w("Device", file.getAbsolutePath() + ": File exists, but can't read?  Trying to remove.");
                    if (!file.delete()) {
                        Log.w("Device", "Remove failed. Trying to overwrite.");
                    }
                }

                // Delete the file if it did not yield both names
                if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(shortDeviceName)) {
                    // The exists check avoids logging an error when the unreadable-file branch
                    // already removed it.
                    if (file.exists() && !file.delete()) {
                        Log.e("Device", "Can't delete deviceName file.");
                    }
                }
            }

            // Any missing value regenerates both, replacing the old id. A V1 value is instead
            // carried over unchanged into the new V2 file.
            if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(shortDeviceName)) {
                writeDeviceNameFile(null);
            } else if (needOverwrite) {
                writeDeviceNameFile(deviceId);
            }
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers can receive IOExceptions other than
            // the declared FileNotFoundException.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Under erasure the cast to T does nothing at runtime, so the original Throwable is thrown
        // as is. T is inferred as RuntimeException at the call site, and the throw there tells the
        // compiler the branch ends.
        throw (T) thrown;
    }
}

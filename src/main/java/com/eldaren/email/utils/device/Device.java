/*
 * Produces a stable per-install device name and reports storage use, and detects a particular
 * system UI and its background-permission state. The device name is read from a private file or
 * created once, from a SHA-1 hash of the telephony device ID or else the current time, and then
 * cached in a static field. Storage figures are measured from the app's directory under the data
 * partition. The isMiui flags are worked out lazily from the `getprop` output, and isUnrestricted
 * and getPermissionSettingsIntent use them to choose a check or a settings screen.
 */
package com.eldaren.email.utils.device;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.utils.common.HashUtility;
import com.eldaren.email.utils.common.Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.apache.commons.io.IOUtils;

public class Device {
    /**
     * Filled on the first getDeviceName call and reused for the life of the process.
     */
    private static String cachedDeviceName = null;

    /**
     * All three flags use null to mean "not yet computed"; once set they are never recomputed.
     */
    private static Boolean isMiui = null;
    private static Boolean isMiuiV6 = null;
    private static Boolean appOpsAllowed = null;

    /**
     * Synchronized so that concurrent first calls cannot each create the file with different
     * values.
     */
    public static synchronized String getDeviceName() throws IOException {
        if (cachedDeviceName == null) {
            cachedDeviceName = readOrCreateDeviceName();
        }
        return cachedDeviceName;
    }

    private static String readOrCreateDeviceName() throws IOException {
        final File file = EnvironmentUtils.getFileStreamPath("deviceName");
        String value = null;
        if (file.exists()) {
            if (file.canRead()) {
                final BufferedReader rdr = new BufferedReader(new FileReader(
                        file), 128);
                value = rdr.readLine();
                rdr.close();
                // A readable but empty file yields null from readLine, so the file is dropped and
                // a new name is written.
                if (value != null) {
                    return value;
                }

                if (!file.delete()) {
                    LogUtils.e("JadeMail",
                            "Can't delete null deviceName file; try overwrite.");
                }
            } else {
                LogUtils.d("JadeMail",
                        file.getAbsolutePath() +
                                ": File exists, but can't read?  Trying to remove.");
                if (!file.delete()) {
                    LogUtils.d("JadeMail",
                            "Remove failed. Trying to overwrite.");
                }
            }
        }
        // Opening the writer creates or truncates the file, which covers the cases where the
        // delete above failed.
        final BufferedWriter bw = new BufferedWriter(new FileWriter(file), 128);
        String base = getHashedDeviceId();
        // With a device ID the name is "himailc" plus its hash, so it stays the same after
        // reinstall; otherwise it is "himail" plus the current millisecond time, unique only to
        // this install.
        if (base != null) {
            value = "himailc" + base;
        } else {
            value = "himail" + System.currentTimeMillis();
        }
        try {
            bw.write(value);
        } finally {
            bw.close();
        }

        return value;
    }

    /**
     * Returns null when there is no telephony manager or no device ID, or when the lookup throws
     * (for example, for lack of permission), so callers must handle null.
     */
    public static String getHashedDeviceId() {
        final String devId;
        try {
            final TelephonyManager tm = EnvironmentUtils.getTelephonyManager();
            if (tm == null) {
                return null;
            }
            devId = tm.getDeviceId();
            if (devId == null) {
                return null;
            }
        } catch (final Exception e) {
            LogUtils.w("JadeMail",
                    "Error in TelephonyManager.getDeviceId(): " + e.getMessage());
            return null;
        }
        return HashUtility.sha1Hash(devId);
    }

    /**
     * Builds the data partition path plus "/data/<package>"; when that partition is /data this
     * gives /data/data/<package>. It returns null if the context lookup throws.
     */
    private static File getDataDirectory() {
        File dataDirectory = null;
        try {
            dataDirectory = new File(Environment.getDataDirectory() + "/data",
                    EnvironmentUtils.getContext().getPackageName());
        } catch (Exception e) {
        }
        return dataDirectory;
    }

    /**
     * Returns 0 for null, missing or unreadable paths. A file's size comes from available() on a
     * fresh stream, and a directory's size is the recursive sum of its children, e.g. two files of
     * 10 and 20 bytes give 30.
     */
    public static long getFileSize(final File f) {
        long size = 0L;
        if (f == null || !f.exists()) {
            return size;
        }
        if (f.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                size = fis.available();
            } catch (FileNotFoundException e) {

            } catch (IOException e) {

            } finally {
                IOUtils.closeQuietly(fis);
            }
        } else if (f.isDirectory()) {
            File[] list = f.listFiles();
            if (list != null) {
                for (File file : list) {
                    size += getFileSize(file);
                }
            }
        }
        return size;
    }

    /**
     * Both space queries report on the partition holding the app directory, and return 0 when the
     * directory cannot be resolved.
     */
    public static long getTotalStorageSpace(){
        File file = getDataDirectory();
        if(file == null){
            return 0;
        }else{
            return file.getTotalSpace();
        }
    }

    public static long getUsableStorageSpace(){
        File file = getDataDirectory();
        if(file == null){
            return 0;
        }else{
            return file.getUsableSpace();
        }
    }

    /**
     * Measures only the "databases" subfolder of the app directory; any exception yields 0.
     */
    public static long getDatabasesSize(){
        File dataDir = getDataDirectory();
        if(dataDir == null){
            return 0;
        }else{
            try {
                return getFileSize(new File(dataDir, "databases"));
            } catch (Exception e) {
                return 0;
            }
        }
    }

    private static void initMiuiFlags() {
        if (isMiui == null || isMiuiV6 == null) {
            String version = getSystemProperty("ro.miui.ui.version.name");
            isMiui = !TextUtils.isEmpty(version);
            // getSystemProperty returns the whole matching output line, so the "v6" test runs on
            // it lowercased; a line such as "[ro.miui.ui.version.name]: [V6]" sets both flags to
            // true.
            isMiuiV6 = !(TextUtils.isEmpty(version) || !(version.toLowerCase().contains("v6")));
        }
    }

    private static boolean isMiPad() {
        return "mi pad".equalsIgnoreCase(Build.MODEL);
    }

    public static boolean isMiui() {
        initMiuiFlags();
        return isMiui;
    }

    public static boolean isMiuiV6() {
        initMiuiFlags();
        return isMiuiV6;
    }

    /**
     * Runs `getprop` and returns the first output line that contains the key anywhere, not just
     * the value. It returns null for an empty key, no match or any failure, and the process is
     * always destroyed.
     */
    private static String getSystemProperty(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        BufferedReader reader = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getprop");
            reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.contains(key)) {
                    return line;
                }
            }
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(reader);
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean checkAppOps() {
        boolean ret = true;
        Object ob = EnvironmentUtils.getContext().getSystemService("appops");
        if (ob != null) {
            AppOpsManager manager = (AppOpsManager) ob;
            try {
                Method method = AppOpsManager.class.getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class);
                ret = (Integer) method.invoke(manager, 50, EnvironmentUtils.getUid(), EnvironmentUtils.getPackageName()) == 0;
            } catch (Exception e) {
            }
        }
        return ret;
    }

    public static boolean isUnrestricted() {
        boolean hasPermission = false;
        if (!isMiui()) {
            // On systems without the property, the cached flag is forced to true on every call.
            return appOpsAllowed = true;
        }
        if (appOpsAllowed == null) {
            if (isMiuiV6()) {
                appOpsAllowed = checkAppOps();
            } else {
                int flag = EnvironmentUtils.getContext().getApplicationInfo().flags;
                // The flag bit to test depends on whether the SDK level is at least 19; when the
                // bit is clear, the app counts as unrestricted.
                if (Build.VERSION.SDK_INT >= 19) {
                    hasPermission = (flag & 0x4000000) == 0;
                } else {
                    hasPermission = (flag & 0x40000000) == 0;
                }
                appOpsAllowed = hasPermission;
            }
        }

        return appOpsAllowed;
    }

    public static Intent getPermissionSettingsIntent() {
        Intent intent = new Intent();
        // The Mi Pad check comes first, so that model gets the settings fragment even when
        // isMiuiV6 is also true.
        if (isMiPad()) {
            ComponentName COM_MIUI_SETTINGS = new ComponentName(
                    "com.android.settings", "com.android.settings.MiuiSettings");
            intent.setComponent(COM_MIUI_SETTINGS);
            intent.putExtra("com.android.settings.FRAGMENT_CLASS",
                    "com.android.settings.Autostar.AutoMangement");
        } else if (isMiuiV6()) {
            ComponentName COM_MIUI_SECURITY = new ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.MainAcitivty");
            intent.setAction("miui.intent.action.LICENSE_MANAGER");
            intent.setComponent(COM_MIUI_SECURITY);
        } else {
            // The non-V6 permission editor is told which app to show through the app's uid.
            int uid = EnvironmentUtils.getUid();
            ComponentName COM_MIUI_PERMISSION = new ComponentName(
                    "com.android.settings",
                    "com.miui.securitycenter.permission.AppPermissionsEditor");
            intent.setComponent(COM_MIUI_PERMISSION);
            intent.putExtra("extra_package_uid", uid);
        }
        return intent;
    }
}

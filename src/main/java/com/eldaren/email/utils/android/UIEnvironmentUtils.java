/*
 * Holds process-wide environment data behind static accessors: screen size, system insets, build
 * metadata, lazily cached system services, the main-thread id and a Handler. The first getInstance
 * call stores the Context and fills the static fields; most accessors then go through the
 * singleton's context, so getInstance must run before them or they throw a NullPointerException.
 * The external-storage helpers return a directory only when storage is mounted and both storage
 * permissions pass SystemPermissionUtils checks, which also update the saved permission state.
 */
package com.eldaren.email.utils.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.eldaren.email.log.LogUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class UIEnvironmentUtils {
    /**
     * Screen size in pixels, captured once when the singleton is built and never refreshed. A
     * later rotation or display change is not reflected.
     */
    private static int screenHeight;
    private static int screenWidth;
    /**
     * Both insets stay -1 until a caller sets them, so -1 means not yet known.
     */
    private static int topInset;
    private static int bottomInset;
    private static PackageInfo packageInfo;
    private static TelephonyManager telephonyManager;
    private static ConnectivityManager connectivityManager;
    private static PowerManager powerManager;
    private static boolean paid;
    private static String channel;
    private static String buildInfo;
    private static Resources resources;
    /**
     * Created once by getInstance. Its context is the one passed on that first call; later calls
     * ignore their argument.
     */
    private static UIEnvironmentUtils instance;
    private static long mainThreadId;

    private Context context;
    private Handler handler;

    private UIEnvironmentUtils(Context context) {
        this.context = context;
        // new Handler() binds to the Looper of the thread that builds the singleton. On a thread
        // without a Looper this throws, so getInstance must first be called from the main thread
        // or another looper thread.
        this.handler = new Handler();
        mainThreadId = Looper.getMainLooper().getThread().getId();
        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        screenHeight = point.y;
        screenWidth = point.x;

        topInset = -1;
        bottomInset = -1;
    }

    /**
     * Synchronized, so concurrent first calls build only one instance. The build metadata is read
     * from the manifest meta-data only on creation. If the package lookup fails, fixed fallbacks
     * are used: not paid, a default channel and an empty build string.
     */
    public static synchronized UIEnvironmentUtils getInstance(Context context) {
        if(instance == null) {
            instance = new UIEnvironmentUtils(context);
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                paid = appInfo.metaData.getBoolean("PAID");
                channel = appInfo.metaData.getString("UMENG_CHANNEL");
                buildInfo = appInfo.metaData.getString("BUILD_INFO");
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.logException(UIEnvironmentUtils.class.getSimpleName(), e, "application info not found : %s", e.getMessage());
                channel = "Eldaren-Alpha";
                paid = false;
                buildInfo = "";
            }

        }
        return instance;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getTopInset() {
        return topInset;
    }

    public static void setTopInset(int topInset) {
        UIEnvironmentUtils.topInset = topInset;
    }

    public static int getBottomInset() {
        return bottomInset;
    }

    public static void setBottomInset(int bottomInset) {
        UIEnvironmentUtils.bottomInset = bottomInset;
    }

    /**
     * Adds the raw values, so it yields -2 when neither inset has been set and is off by one when
     * only one is set.
     */
    public static int getTotalInset() {
        return topInset + bottomInset;
    }

    public static int getAppUid() {
        return instance.context.getApplicationInfo().uid;
    }

    public static Resources getResources(){
        if(resources == null){
            resources = instance.context.getResources();
        }
        return resources;
    }

    public static Locale getLocale(){
        return getResources().getConfiguration().locale;
    }

    public static String getLanguage(){
        Locale locale = getLocale();
        // Falls back to "zh" only when the configuration has no locale. Otherwise it returns the
        // language code, for example "en" for an en_US locale.
        return locale != null ? locale.getLanguage() : "zh";
    }

    public static boolean isPaid() {
        return paid;
    }

    public static Context getContext(){
        return instance.context;
    }

    /**
     * Returns the total private dirty memory of this app's process in kilobytes, or -1 when the
     * context, ActivityManager, pid lookup or memory query yields nothing usable. A result array
     * of any length other than one is also treated as failure.
     */
    public static int getPrivateDirtyMemory() {
        if (getContext() == null) {
            return -1;
        }
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return -1;
        }

        int pid = findCurrentPid(am);
        if (pid == -1) {
            return -1;
        }

        Debug.MemoryInfo[] memInfos = am.getProcessMemoryInfo(new int[] { pid });
        if (memInfos == null || memInfos.length != 1) {
            return -1;
        }

        Debug.MemoryInfo info = memInfos[0];
        return info.getTotalPrivateDirty();
    }

    /**
     * Scans the running processes and returns the pid of the first one whose package list contains
     * this package name, compared without case. If the app runs several processes, whichever the
     * system lists first wins. Entries with no package list are skipped.
     */
    private static int findCurrentPid(ActivityManager am) {
        if (am == null) {
            return -1;
        }

        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
        if (appList == null) {
            return -1;
        }

        for(ActivityManager.RunningAppProcessInfo appInfo : appList) {
            String[] pkgList = appInfo.pkgList;
            if (pkgList == null) {
                continue;
            }

            for (String pkg : pkgList) {
                if (getPackageName().equalsIgnoreCase(pkg)) {
                    return appInfo.pid;
                }
            }
        }

        return -1;
    }

    public static String getPackageName(){
        return instance.context.getPackageName();
    }

    public static String getChannel(){
        return channel;
    }

    public static String getBuildInfo() {
        return buildInfo;
    }

    /**
     * Each check compares the running API level with a fixed threshold. Example: on API 22,
     * supportsLollipop is true and supportsMarshmallow and supportsNougat are false.
     */
    public static boolean supportsJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public static boolean supportsKitKat() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean supportsJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= 17;
    }

    public static boolean supportsLollipop() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean supportsMarshmallow() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean supportsNougat() { return Build.VERSION.SDK_INT >= 24; }

    public static File getFilesDirectory(){
        return instance.context.getFilesDir();
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Looked up with no extra flags and cached on success. If the lookup fails, the field stays
     * null, the next call tries again, and null is returned in the meantime.
     */
    public static PackageInfo getPackageInfo(){
        if(packageInfo == null){
            try {
                packageInfo = instance.context.getPackageManager().getPackageInfo(instance.context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return packageInfo;
    }

    /**
     * The system service is fetched once from the singleton's context and then reused for every
     * later call.
     */
    public static TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            telephonyManager =
                    (TelephonyManager) instance.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    public static ConnectivityManager getConnectivityManager() {
        if(connectivityManager == null) {
            connectivityManager =
                    (ConnectivityManager) instance.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    public static PowerManager getPowerManager() {
        if (powerManager == null) {
            powerManager = (PowerManager) instance.context.getSystemService(Context.POWER_SERVICE);
        }
        return powerManager;
    }

    public static long getMainThreadId() {
        return mainThreadId;
    }

    public static Handler getHandler() {
        return instance.handler;
    }

    /**
     * A null context falls back to the singleton's context. The method returns null when storage
     * is not mounted or either storage permission is missing. The permission checks run only when
     * storage is mounted.
     */
    public static File getExternalCacheDirectory(Context context){
        final Context theContext = (context == null ? instance.context : context);
        if (UIEnvironmentUtils.isExternalStorageMounted()) {
            if (!SystemPermissionUtils.isReadExternalStorageGranted(theContext)
                    || !SystemPermissionUtils.isWriteExternalStorageGranted(theContext)) {
                Log.wtf(LogUtils.LogCategory.PERMISSION.name(), "getExternalCacheDir - permission to EXTERNAL_STORAGE is not granted");
                return null;
            }
            return theContext.getExternalCacheDir();
        } else {
            Log.wtf(LogUtils.LogCategory.PERMISSION.name(), "getExternalCacheDir - external storage is not mounted");
        }
        return null;
    }

    /**
     * Unlike the context-taking variants, this always checks permissions against the singleton's
     * context.
     */
    public static File getExternalStoragePublicDirectory(final String type){
        if (UIEnvironmentUtils.isExternalStorageMounted()) {
            if (!SystemPermissionUtils.isReadExternalStorageGranted(instance.context)
                    || !SystemPermissionUtils.isWriteExternalStorageGranted(instance.context)) {
                Log.wtf(LogUtils.LogCategory.PERMISSION.name(), "getExternalStoragePublicDirectory - permission to EXTERNAL_STORAGE is not granted");
                return null;
            }
            return Environment.getExternalStoragePublicDirectory(type);
        } else {
            Log.wtf(LogUtils.LogCategory.PERMISSION.name(), "getExternalStoragePublicDirectory - external storage is not mounted");
        }
        return null;
    }

    public static File getExternalStorageDirectory(){
        if (UIEnvironmentUtils.isExternalStorageMounted()) {
            if (!SystemPermissionUtils.isReadExternalStorageGranted(instance.context)
                    || !SystemPermissionUtils.isWriteExternalStorageGranted(instance.context)) {
                Log.wtf(LogUtils.LogCategory.PERMISSION.name(), "getExternalStorageDirectory - permission to EXTERNAL_STORAGE is not granted");
                return null;
            }
            return Environment.getExternalStorageDirectory();
        } else {
            Log.wtf(LogUtils.LogCategory.PERMISSION.name(), "getExternalStorageDirectory - external storage is not mounted");
        }
        return null;
    }

    public static File getExternalFilesDirectory(Context context, String type){
        final Context theContext = (context == null ? instance.context : context);
        if (UIEnvironmentUtils.isExternalStorageMounted()) {
            if (!SystemPermissionUtils.isReadExternalStorageGranted(theContext)
                    || !SystemPermissionUtils.isWriteExternalStorageGranted(theContext)) {
                Log.wtf(LogUtils.LogCategory.PERMISSION.name(), "getExternalFilesDir - permission to EXTERNAL_STORAGE is not granted");
                return null;
            }
            return theContext.getExternalFilesDir(type);
        } else {
            Log.wtf(LogUtils.LogCategory.PERMISSION.name(), "getExternalFilesDir - external storage is not mounted");
        }
        return null;
    }

    /**
     * Creates only the last path segment with mkdir, not its parents. It returns null when the
     * app's external music directory is unavailable or cannot be created.
     */
    public static File getMusicDirectory() {
        File dir = getExternalFilesDirectory(null, Environment.DIRECTORY_MUSIC);
        if(dir == null){
            return dir;
        }
        if(!dir.exists() && !dir.mkdir()){
            dir = null;
        }
        return dir;
    }

    /**
     * A null type asks for the root of the app's own external files directory, not a typed
     * subdirectory.
     */
    public static File getRootExternalFilesDirectory(){
        return getExternalFilesDirectory(null, null);
    }
}

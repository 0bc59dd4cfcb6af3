/*
 * Process-wide holder of the application Context and of values derived from it. init builds the
 * single instance once and caches the main-thread id, the display size and build meta-data in
 * static fields; every accessor that reads instance dereferences it, so init must run before any
 * of them. System services, Resources and PackageInfo are looked up lazily and then cached.
 * runOnMainThread either runs work inline or posts it to the handler created in init.
 */
package com.eldaren.email.context;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.accountsetup.AppRuntime;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class EnvironmentUtils {

    /**
     * Set once by init and never cleared; later init calls return it unchanged and ignore their
     * argument.
     */
    private static EnvironmentUtils instance = null;

    private static PackageInfo packageInfo;
    private static Resources resources;
    private Context context;
    private static TelephonyManager telephonyManager;
    private static ConnectivityManager connectivityManager;
    /**
     * Created in the constructor, so it is bound to the Looper of the thread that calls init, and
     * that thread must have a Looper or the Handler constructor throws.
     */
    private Handler handler;
    /**
     * Taken from the main Looper whatever thread calls init; runOnMainThread compares the current
     * thread against it.
     */
    private static long mainThreadId;
    private static int screenWidth;
    private static int screenHeight;
    private static int paddingStart;
    private static int paddingEnd;

    private static String buildInfo;
    private static String channel;
    private static boolean paid;

    private EnvironmentUtils(Context context){
        this.context = context;
        handler = new Handler();
        mainThreadId = Looper.getMainLooper().getThread().getId();

        // Screen size is read once here and never refreshed, so a later rotation or display change
        // is not reflected by getScreenWidth or getScreenHeight.
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        EnvironmentUtils.screenHeight = size.y;
        EnvironmentUtils.screenWidth = size.x;

        // -1 marks a padding that has not yet been set through setPaddingStart or setPaddingEnd.
        paddingStart = -1;
        paddingEnd = -1;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; meta-data is read only
     * on that first call.
     */
    public synchronized static EnvironmentUtils init(Context context){
        if(null == instance) {
            instance = new EnvironmentUtils(context);
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // Reads three manifest meta-data keys; a missing PAID key yields false from the
                // Bundle.
                channel = applicationInfo.metaData.getString("UMENG_CHANNEL");
                paid = applicationInfo.metaData.getBoolean("PAID");
                buildInfo = applicationInfo.metaData.getString("BUILD_INFO");
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.logException(EnvironmentUtils.class.getSimpleName(), e, "application info not found : %s", e.getMessage());
                // Fallbacks used when the package cannot be found, so getChannel, isPaid and
                // getBuildInfo still return values.
                paid = false;
                channel = "Eldaren-Alpha";
                buildInfo = "";
            }
        }

        return instance;
    }

    public static Context getContext(){
        return instance.context;
    }

    public static TelephonyManager getTelephonyManager() {
        // Cached after the first lookup, as are the connectivity manager, Resources and
        // PackageInfo below.
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) instance.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    public static PackageInfo getPackageInfo(){
        if(null == packageInfo) {
            try {
                // On failure the stack trace is printed and null is returned; packageInfo stays
                // null, so the next call retries.
                packageInfo = instance.context.getPackageManager().getPackageInfo(instance.context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return packageInfo;
    }

    public static String getPackageName(){
        return instance.context.getPackageName();
    }

    public static int getUid(){
        return instance.context.getApplicationInfo().uid;

    }

    public static ConnectivityManager getConnectivityManager(){
        if(null == connectivityManager)
            connectivityManager = (ConnectivityManager) instance.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager;
    }

    public static Resources getResources(){
        if(null == resources)
            resources = instance.context.getResources();
        return resources;
    }

    public static Locale getLocale() {
        return EnvironmentUtils.getResources().getConfiguration().locale;
    }

    public static String getLanguage() {
        Locale locale = getLocale();
        // Falls back to "zh" when the configuration carries no locale.
        return locale != null ? locale.getLanguage() : "zh";
    }

    public static File getFileStreamPath(String name){
        return instance.context.getFileStreamPath(name);
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getFilesDir() {
        return instance.context.getFilesDir();
    }

    public static File getCacheDir() {
        return instance.context.getCacheDir();
    }

    public static File getExternalFilesDir() {
        return instance.context.getExternalFilesDir(null);
    }

    public static File getExternalMusicDir() {
        File result = null;
        // Returns null when external storage is not mounted, when the platform gives no directory,
        // or when mkdir fails.
        if ( isExternalStorageMounted()) {
            File file = instance.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            if (null != file && (file.exists() || file.mkdir())) {
                result = file;
            }
        }

        return result;
    }

    public static Preferences getPreferences() {
        return Preferences.getInstance();
    }

    public static long getMainThreadId(){
        return mainThreadId;
    }

    public static Handler getMainHandler(){
        return instance.handler;
    }

    /**
     * Returns the same handler as getMainHandler, the one created in init.
     */
    public static Handler getHandler(){
        return instance.handler;
    }

    public static int getActionBarHeight() {
        return AppRuntime.getActionBarHeight();
    }

    /**
     * Height of the window's top decoration (status bar plus action bar): touches above it do not
     * belong to the list.
     */
    public static int getHeaderHeight() {
        return AppRuntime.getTopInset();
    }

    /**
     * Offset between screen and list coordinates: the status bar plus the action bar.
     */
    public static int getTotalExtra() {
        return AppRuntime.getTopInset();
    }

    /**
     * True on screens of xxhdpi (480 dpi) and above, which get the large icon set.
     */
    public static boolean hasLargeDensityIcon() {
        return getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XXHIGH;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getPaddingStart() {
        return paddingStart;
    }

    public static void setPaddingStart(int paddingStart) {
        EnvironmentUtils.paddingStart = paddingStart;
    }

    public static int getPaddingEnd() {
        return paddingEnd;
    }

    public static void setPaddingEnd(int paddingEnd) {
        EnvironmentUtils.paddingEnd = paddingEnd;
    }

    /**
     * Sum of both paddings: start 16 and end 24 give 40, while two unset values give -2.
     */
    public static int getTotalPadding(){
        return paddingStart + paddingEnd;
    }

    /**
     * Each isApiAtLeast check compares the running SDK level with one fixed version code: 17 is
     * JELLY_BEAN_MR1, 18 is JELLY_BEAN_MR2 and 19 is KITKAT.
     */
    public static boolean isApiAtLeast17() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isApiAtLeast19() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isApiAtLeast18() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * 未付费版本设置语言为简体中文
     */
    public static void setChineseLocale() {
        // Changes both the JVM default locale and the shared Resources configuration; paid builds
        // keep their locale untouched.
        if(!isPaid()) {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            Resources resources = EnvironmentUtils.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            config.locale = Locale.SIMPLIFIED_CHINESE;
            resources.updateConfiguration(config, dm);
        }
    }

    public static boolean isPaid() {
        return paid;
    }

    public static String getBuildInfo() {
        return buildInfo;
    }

    public static String getChannel() {
        return channel;
    }

    /**
     * Returns the pid of the first running process whose package list contains this package name,
     * compared case-insensitively, or -1 when nothing matches or the manager is null.
     */
    private static int findAppPid(ActivityManager am) {
        if (null == am) {
            return -1;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (null != processes) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                String[] pkgList = info.pkgList;
                if (null != pkgList) {
                    for (String pkg : pkgList) {
                        if (getPackageName().equalsIgnoreCase(pkg)) {
                            return info.pid;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Reports the total private dirty memory of this app's process, in kilobytes as
     * Debug.MemoryInfo measures it, or -1 when the context, manager, pid or result is unavailable.
     */
    public static int getAppMemoryUsage() {
        if (null == getContext()) {
            return -1;
        }
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (null != am) {
            int pid = findAppPid(am);
            if (-1 != pid) {
                Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(new int[]{pid});
                // One entry is expected because exactly one pid was requested.
                if (null != memInfo && 1 == memInfo.length) {
                    return memInfo[0].getTotalPrivateDirty();
                }
            }
        }
        return -1;
    }

    public static void runOnMainThread(Runnable runAction) {
        // On the main thread the action runs synchronously before this returns; from any other
        // thread it is queued on the handler and runs later.
        if (Thread.currentThread().getId() == getMainThreadId()) {
            runAction.run();
            return;
        }
        getMainHandler().post(runAction);
    }

    /**
     * Screen size classes, each carrying an int code from 0 to 2 that toString maps back to the
     * constant's name.
     */
    public enum ScreenType {
        /**
         * 手机
         */
        TYPE_PHONE(0),

        /**
         * 7寸平板
         */
        TYPE_TABLET_7_INCH(1),

        /**
         * 10寸平板
         */
        TYPE_TABLET_10_INCH(2);

        private final int value;

        @Override
        public String toString() {
            String result = "";

            // A code outside 0 to 2 would leave the result empty; the three constants use only 0,
            // 1 and 2.
            switch (value) {
                case 0:
                    result = "TYPE_PHONE";
                    break;
                case 1:
                    result = "TYPE_TABLET_7_INCH";
                    break;
                case 2:
                    result = "TYPE_TABLET_10_INCH";
                    break;
            }

            return result;
        }

        ScreenType(int value) {
            this.value = value;
        }

    }
}

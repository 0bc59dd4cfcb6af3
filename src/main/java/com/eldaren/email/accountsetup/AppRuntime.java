/*
 * Holds app-wide context data behind one lazily created instance. The first getInstance call
 * stores the context it is given, creates a Handler, records the main thread id, reads screen and
 * bar sizes, and sets the paid flag, channel and version label. Getters that touch the app context
 * dereference instance, so getInstance must run before them. Resources, package info and system
 * managers are fetched on first use and cached in static fields. External storage helpers return a
 * directory only when storage is mounted and Permissions reports both read and write storage
 * access, and otherwise log and return null.
 */
package com.eldaren.email.accountsetup;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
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
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.eldaren.email.contact.StatusBarHelper;
import com.eldaren.email.log.Logger2;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * 单例模式,每个App对应一个实例
 */
public class AppRuntime {
	/**
	 * Filled by getPackageInfo on the first successful lookup; it stays null after a failed
	 * lookup, so the next call tries again.
	 */
	private static PackageInfo mPackageInfo;

	/**
	 * Each of these three managers is fetched from the stored context on first request and reused
	 * after that.
	 */
	private static TelephonyManager mTelephonyManager;
	private static ConnectivityManager mConnectivityManager;
	private static PowerManager mPowerManager;

	/**
	 * Set only in the constructor from the default display, so a later rotation does not change
	 * them.
	 */
	private static int mScreenWidth;
	private static int mScreenHeight;
	/**
	 * getTopInset returns the sum of these two heights.
	 */
	private static int mStatusBarHeight;
	private static int mActionBarHeight;

	private static Resources mResources;
	/**
	 * Set by getInstance from the boolean PAID meta-data entry, or false when the application info
	 * lookup fails.
	 */
	private static boolean mPaidVersion;

	/**
	 * Fixed by getInstance. The version label ends with the channel, and both take fallback values
	 * when the application info lookup fails.
	 */
	private static String mRealmChannel, mRealmVersionName;

	private Context appContext;
	/**
	 * Id of the main looper's thread, captured at construction.
	 */
	private static long mMainThreadId;
	private Handler handler;
	private static AppRuntime instance = null;

	/**
	 * Captures everything the static getters rely on. Called only from getInstance, which holds
	 * the class lock.
	 */
	private AppRuntime(Context appContext ) {
		this.appContext = appContext;
		// The no-argument Handler binds to the calling thread's looper, so the first getInstance
		// call must come from a thread that has one, such as the main thread.
		this.handler = new Handler();
		mMainThreadId = Looper.getMainLooper().getThread().getId();


		WindowManager wm = (WindowManager) this.appContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int rotation = display.getRotation();
		if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			mScreenWidth = size.y;
			mScreenHeight = size.x;
		} else {
			mScreenWidth = size.x;
			mScreenHeight = size.y;
		}
		mStatusBarHeight = StatusBarHelper.getStatusBarHeight(appContext);
		// Resolves the theme's actionBarSize attribute in pixels, giving 0 when it is not defined.
		// The TypedArray is recycled once it has been read.
		TypedArray array = appContext.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
		mActionBarHeight = array.getDimensionPixelSize(0, 0);
		array.recycle();
	}

	/**
	 * Creates the instance on the first call only. Later calls ignore their context and return the
	 * same object. The context is stored as given, so whatever is passed first is held for the
	 * life of the process.
	 */
	public static synchronized AppRuntime getInstance(Context context) {
		if(instance == null) {
			instance = new AppRuntime(context);
            try {
                // GET_META_DATA is needed for ai.metaData to be filled, and the PAID flag is read
                // from that bundle.
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                mPaidVersion = ai.metaData.getBoolean("PAID");
                mRealmChannel = "hiapk-Alpha";
                mRealmVersionName = "1.6.6.2_10eb7f3a67 " + mRealmChannel;
            } catch (PackageManager.NameNotFoundException e) {
                Logger2.error(AppRuntime.class.getSimpleName(), e, "application info not found : %s", e.getMessage());
                mRealmChannel = "Examplesoft-Alpha";
                mPaidVersion = false;
                mRealmVersionName = "";
            }
		}
		return instance;
	}

    /**
     * Shares the class lock with getInstance, so it waits for a creation in progress to finish
     * before reporting.
     */
    public synchronized static boolean isInitialized() {
        return instance != null;
    }


    public static int getScreenWidth() {
		return mScreenWidth;
	}

	public static int getScreenHeight() {
		return mScreenHeight;
	}

	public static int getActionBarHeight() {
		return mActionBarHeight;
	}

	/**
	 * Status bar height plus action bar height; for example, 72 and 168 give 240.
	 */
	public static int getTopInset() {
		return mStatusBarHeight + mActionBarHeight;
	}

	public static int getUid() {
		return instance.appContext.getApplicationInfo().uid;
	}

	/**
	 * The first Resources object is cached and returned on every later call.
	 */
	public static Resources getResources() {
		if(null == mResources) {
			mResources = instance.appContext.getResources();
		}
		return mResources;
	}

	public static Locale getLocale() {
		Configuration configuration = getResources().getConfiguration();
		return configuration.locale;
	}

	public static String getLanguageCode() {
		Locale locale = getLocale();
		// Falls back to "zh" when the configuration has no locale.
		return locale != null ? locale.getLanguage() : "zh";
	}

	public static Context getContext() {
		return instance.appContext;
	}

	/**
	 * Returns total private dirty memory in kB, as reported by Debug.MemoryInfo. Returns -1 when
	 * the context, the activity manager, this process's entry or the memory info is unavailable.
	 */
	public static int getPrivateDirtyMemory() {
		Context context = getContext();
		if(context == null) {
			return -1;
		}
		ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		if(activityManager != null) {
			int pid = findProcessPid(activityManager);
			if(pid == -1) {
				return -1;
			} else {
				Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{pid});
				// Exactly one entry is expected, because one pid was passed.
				if(memoryInfo != null && memoryInfo.length == 1) {
					return memoryInfo[0].getTotalPrivateDirty();
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the pid of the first running process whose package list contains this app's package
	 * name, compared case-insensitively. Returns -1 when the list is null or nothing matches.
	 */
	private static int findProcessPid(ActivityManager manager) {
		int result = -1;
		if(manager == null) {
			return result;
		}
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if(processes == null) {
			return result;
		}

		for(ActivityManager.RunningAppProcessInfo info : processes) {
			final String[] pkgList = info.pkgList;

			if(pkgList != null) {
				for(String pkg : pkgList) {
					if(getPackageName().equalsIgnoreCase(pkg)) {
						return info.pid;
					}
				}
			}
		}
		return result;
	}

	public static String getPackageName() {
		return instance.appContext.getPackageName();
	}

	/**
	 * Both values are set only by getInstance and are null before it runs.
	 */
	public static String getChannelName() {
		return mRealmChannel;
	}

	public static String getVersionName() {
        return mRealmVersionName;
	}

	public static boolean isJellyBeanMr2OrLater() {
		return Build.VERSION.SDK_INT >= 18;
	}

	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= 19;
	}

	public static boolean isJellyBeanMr1OrLater() {
		return Build.VERSION.SDK_INT >= 17;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= 21;
	}

	public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isNougatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public static File getFilesDir() {
		return instance.appContext.getFilesDir();
	}

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Flags 0 request only the basic package fields. A failed lookup prints the trace and returns
	 * null.
	 */
	public static PackageInfo getPackageInfo() {
		if(null == mPackageInfo) {
			try {
				mPackageInfo = instance.appContext.getPackageManager().getPackageInfo(instance.appContext.getPackageName(), 0);
			} catch(PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return mPackageInfo;
	}

	public static TelephonyManager getTelephonyManager() {
		if(null == mTelephonyManager) {
			mTelephonyManager = (TelephonyManager) instance.appContext.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return mTelephonyManager;
	}

	public static ConnectivityManager getConnectivityManager() {
		if(null == mConnectivityManager) {
			mConnectivityManager = (ConnectivityManager) instance.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return mConnectivityManager;
	}

	public static PowerManager getPowerManager() {
		if(null == mPowerManager) {
			mPowerManager = (PowerManager) instance.appContext.getSystemService(Context.POWER_SERVICE);
		}
		return mPowerManager;
	}

	public static long getMainThreadId() {
		return mMainThreadId;
	}

	public static Handler getHandler() {
		return instance.handler;
	}

	/**
	 * A null context falls back to the stored context. Each permission check also writes its
	 * result to AppSettings through Permissions.hasPermission.
	 */
	public static File getExternalCacheDir(Context context) {
		if(context == null) {
			context = instance.appContext;
		}
		if(isExternalStorageMounted()) {
			if(Permissions.hasReadExternalStorage(context) && Permissions.hasWriteExternalStorage(context)) {
				return context.getExternalCacheDir();
			} else {
				Log.wtf(Logger2.LogCategory.PERMISSION.name(), "getExternalCacheDir - mPermissions to EXTERNAL_STORAGE is not granted");
			}
		} else {
			Log.wtf(Logger2.LogCategory.PERMISSION.name(), "getExternalCacheDir - external storage is not mounted");
		}
		return null;
	}

	/**
	 * Uses the same mounted and permission checks as getExternalCacheDir, always against the
	 * stored context.
	 */
	public static File getExternalStoragePublicDir(String name) {
		if(isExternalStorageMounted()) {
			if(Permissions.hasReadExternalStorage(instance.appContext) && Permissions.hasWriteExternalStorage(instance.appContext)) {
				return Environment.getExternalStoragePublicDirectory(name);
			} else {
				Log.wtf(Logger2.LogCategory.PERMISSION.name(), "getExternalStoragePublicDirectory - mPermissions to EXTERNAL_STORAGE is not granted");
			}
		} else {
			Log.wtf(Logger2.LogCategory.PERMISSION.name(), "getExternalStoragePublicDirectory - external storage is not mounted");
		}
		return null;
	}

	public static File getExternalStorageDir() {
		if(isExternalStorageMounted()) {
			if(Permissions.hasReadExternalStorage(instance.appContext) && Permissions.hasWriteExternalStorage(instance.appContext)) {
				return Environment.getExternalStorageDirectory();
			} else {
				Log.wtf(Logger2.LogCategory.PERMISSION.name(), "getExternalStorageDirectory - mPermissions to EXTERNAL_STORAGE is not granted");
			}
		} else {
			Log.wtf(Logger2.LogCategory.PERMISSION.name(), "getExternalStorageDirectory - external storage is not mounted");
		}
		return null;
	}

	/**
	 * A null type gives the root of the app's external files area.
	 */
	public static File getExternalFilesDir(Context context, String type) {
		if(context == null) {
			context = instance.appContext;
		}
		if(isExternalStorageMounted()) {
			if(Permissions.hasReadExternalStorage(context) && Permissions.hasWriteExternalStorage(context)) {
				return context.getExternalFilesDir(type);
			} else {
				Log.wtf(Logger2.LogCategory.PERMISSION.name(), "getExternalFilesDir - mPermissions to EXTERNAL_STORAGE is not granted");
			}
		} else {
			Log.wtf(Logger2.LogCategory.PERMISSION.name(), "getExternalFilesDir - external storage is not mounted");
		}
		return null;
	}

	/**
	 * mkdir creates only the last path level. Returns null when the directory is unavailable or
	 * cannot be made.
	 */
	public static File getMusicDir() {
		File dir = getExternalFilesDir(null, Environment.DIRECTORY_MUSIC);
		if(dir != null && (dir.exists() || dir.mkdir())) {
			return dir;
		}
		return null;
	}

	public static File getDefaultExternalFilesDir() {
		return getExternalFilesDir(null, null);
	}

    /**
     * Install and last-update times stay equal until the package is updated, so true means this
     * install has not been updated.
     */
    public static boolean isFirstInstall() {
        PackageInfo info = AppRuntime.getPackageInfo();
        return info.firstInstallTime == info.lastUpdateTime;
    }

}

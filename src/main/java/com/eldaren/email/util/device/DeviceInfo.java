package com.eldaren.email.util.device;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.eldaren.email.context.EnvironmentUtils;

import java.util.Locale;

/**
 * Static facts about the device and the application context, read from EnvironmentUtils.
 */
public class DeviceInfo {
    /**
     * A large or extra-large screen layout counts as a tablet.
     */
    public static boolean isTablet() {
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Context getContext() {
        return EnvironmentUtils.getContext();
    }

    public static Context getAppContext() {
        return EnvironmentUtils.getContext().getApplicationContext();
    }

    public static Resources getResources() {
        return EnvironmentUtils.getResources();
    }

    public static int getScreenWidth() {
        return EnvironmentUtils.getScreenWidth();
    }

    public static Locale getLocale() {
        return EnvironmentUtils.getLocale();
    }

    /**
     * The manufacturer in lower case, so analytics events can be told apart by device maker.
     */
    public static String getEventSuffix() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer == null ? "" : manufacturer.toLowerCase(Locale.US);
    }
}

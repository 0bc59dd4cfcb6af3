package com.dou361.update;

import android.content.Context;

import com.dou361.update.util.UpdateUtils;

/**
 * Entry point of the update library. init keeps the application context for the library and
 * clears update packages left over from earlier downloads.
 */
public class UpdateHelper {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
        UpdateUtils.cleanOldFiles();
    }
}

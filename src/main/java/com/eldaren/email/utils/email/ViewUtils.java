package com.eldaren.email.utils.email;

import android.util.TypedValue;

import com.eldaren.email.context.EnvironmentUtils;

/**
 * Dimension helpers on the application's resources.
 */
public class ViewUtils {
    /**
     * Converts value from a TypedValue unit to pixels, e.g. 16 dip at density 2.0 gives 32.0.
     */
    public static float scale(int unit, float value) {
        return TypedValue.applyDimension(unit, value, EnvironmentUtils.getResources().getDisplayMetrics());
    }

    public static int getDimensionPixelSize(int resId) {
        return EnvironmentUtils.getResources().getDimensionPixelSize(resId);
    }
}

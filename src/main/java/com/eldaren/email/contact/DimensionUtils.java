/*
 * Converts dimension resources and raw values to pixel sizes, using the display metrics of the
 * app-wide resources that AppRuntime provides.
 */
package com.eldaren.email.contact;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.eldaren.email.accountsetup.AppRuntime;

public class DimensionUtils {
    public static int dimenToPixels(int dimenResId) {
        float div = AppRuntime
                .getResources()
                .getDimension(dimenResId);
        DisplayMetrics displayMetrics = AppRuntime
                .getResources()
                .getDisplayMetrics();
        // getDimension already returns pixels, so COMPLEX_UNIT_PX leaves the value unchanged, and
        // the int cast truncates it: 10.7 becomes 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, div, displayMetrics);
    }

    public static float applyUnit(int unit, float value) {
        DisplayMetrics displayMetrics = AppRuntime
                .getResources()
                .getDisplayMetrics();
        return TypedValue.applyDimension(unit, value, displayMetrics);
    }
}

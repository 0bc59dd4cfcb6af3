/*
 * Caches five text colors read from a style resource through a text-color styleable and serves
 * them from static getters. The static initializer applies the default style, and applyTheme
 * re-reads the colors only when a different style resource is passed.
 */
package com.eldaren.email.attachment;

import android.content.res.TypedArray;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;


public class ThemeColors {
    /**
     * Stays -1 only until the static initializer runs applyTheme.
     */
    private static int primaryTextColor = -1;
    private static int secondaryTextColor = -1;
    private static int tertiaryTextColor = -1;
    private static int accentTextColor = -1;
    private static int hintTextColor = -1;
    private static int currentStyleRes = -1;

    static {
        applyTheme(R.style.JadeTheme);
    }

    /**
     * Indexes 0 to 4 are read in the styleable's attribute order; any attribute the style leaves
     * unset reads as opaque red, 0xffff0000.
     */
    public static void applyTheme(int styleRes){
        if(currentStyleRes != styleRes){
            currentStyleRes = styleRes;
            TypedArray array = AppRuntime.getContext().obtainStyledAttributes(currentStyleRes, R.styleable.JadeTextColorTheme);
            primaryTextColor = array.getColor(0, 0xffff0000);
            secondaryTextColor = array.getColor(1, 0xffff0000);
            tertiaryTextColor = array.getColor(2, 0xffff0000);
            accentTextColor = array.getColor(3, 0xffff0000);
            hintTextColor = array.getColor(4, 0xffff0000);
            array.recycle();
        }
    }

    public static int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public static int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public static int getTertiaryTextColor() {
        return tertiaryTextColor;
    }

    public static int getAccentTextColor() {
        return accentTextColor;
    }

    public static int getHintTextColor() {
        return hintTextColor;
    }
}

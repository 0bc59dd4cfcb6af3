/*
 * Callback through which setting rows report that their value changed.
 */
package com.eldaren.email.widget;

public interface OnSettingItemChangedListener {
    public void onSettingChanged(boolean isDirty);
}

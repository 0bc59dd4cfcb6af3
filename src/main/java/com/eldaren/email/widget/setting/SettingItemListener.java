/*
 * Lets a setting row ask whether to accept a value, then report changes.
 */
package com.eldaren.email.widget.setting;

public interface SettingItemListener<ViewType, ValueType> {
    boolean onValueChange(ViewType view, ValueType newValue);
    void onChanged(ViewType view);
}

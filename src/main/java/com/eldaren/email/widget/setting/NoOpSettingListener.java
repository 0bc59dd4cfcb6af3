/*
 * Default listener: approves every value change and does nothing when told a change happened.
 */
package com.eldaren.email.widget.setting;

import android.view.View;

public class NoOpSettingListener implements SettingItemListener<View, Object>{
    @Override
    public boolean onValueChange(View v, Object newValue) {
        return true;
    }

    @Override
    public void onChanged(View v) {
    }
}

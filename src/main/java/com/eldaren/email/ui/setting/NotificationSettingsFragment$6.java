/*
 * Listener for the quiet time end item. It takes the chosen time as a string from the item, stores
 * it as the quiet end preference and has the notification manager reload preferences so the new
 * end applies.
 */
package com.eldaren.email.ui.setting;

import com.eldaren.email.notification.NotificationManager;
import com.eldaren.email.widget.OnSettingItemChangedListener;

class NotificationSettingsFragment$6 implements OnSettingItemChangedListener {
    final NotificationSettingsFragment fragment;

    NotificationSettingsFragment$6(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSettingChanged(boolean selected) {
        String time = this.fragment.quietEndItem.getTime();
        this.fragment.preferences.setNotificationQuietEnd(time);
        NotificationManager.getInstance().reloadPreferences();
    }
}

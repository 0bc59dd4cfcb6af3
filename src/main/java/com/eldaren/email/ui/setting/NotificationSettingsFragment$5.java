/*
 * Listener for the quiet time start item. It takes the chosen time as a string from the item,
 * stores it as the quiet start preference and has the notification manager reload preferences so
 * the new start applies.
 */
package com.eldaren.email.ui.setting;

import com.eldaren.email.notification.NotificationManager;
import com.eldaren.email.widget.OnSettingItemChangedListener;

class NotificationSettingsFragment$5 implements OnSettingItemChangedListener {
    final NotificationSettingsFragment fragment;

    NotificationSettingsFragment$5(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSettingChanged(boolean selected) {
        String time = this.fragment.quietStartItem.getTime();
        this.fragment.preferences.setNotificationQuietStart(time);
        NotificationManager.getInstance().reloadPreferences();
    }
}

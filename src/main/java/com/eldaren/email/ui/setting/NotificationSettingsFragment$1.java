/*
 * Listener for the vibrate switch on the notification settings screen. It reads the switch's
 * current value instead of using the callback argument, logs an analytics event naming the new
 * state, saves the flag to preferences and makes the notification manager reload them.
 */
package com.eldaren.email.ui.setting;

import com.eldaren.email.notification.NotificationManager;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.widget.OnSettingItemChangedListener;

class NotificationSettingsFragment$1 implements OnSettingItemChangedListener {
    final NotificationSettingsFragment fragment;

    NotificationSettingsFragment$1(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSettingChanged(boolean selected) {
        boolean vibrate = this.fragment.vibrateSwitch.getValue();
        UmengStatistics.trackEvent(this.fragment.activity, "setting_notification",
                vibrate ? "vibrate_enabled" : "vibrate_disabled");
        this.fragment.preferences.setNotificationVibrateEnabled(vibrate);
        // Reload runs after the save so the manager reads the value just stored.
        NotificationManager.getInstance().reloadPreferences();
    }
}

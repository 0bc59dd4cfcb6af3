/*
 * Listener for the VIP only switch. It logs an analytics event, turns the switch's current value
 * into a numeric notification setting, stores that setting, and has the notification manager
 * reload preferences.
 */
package com.eldaren.email.ui.setting;

import com.eldaren.email.notification.NotificationManager;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.widget.OnSettingItemChangedListener;

class NotificationSettingsFragment$7 implements OnSettingItemChangedListener {
    final NotificationSettingsFragment fragment;

    NotificationSettingsFragment$7(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSettingChanged(boolean selected) {
        UmengStatistics.trackEvent(this.fragment.activity, "setting_notification", "show_vip_only");
        // On stores setting 2 and off stores 1, so the stored number carries the switch state
        // rather than a boolean.
        if (this.fragment.vipOnlySwitch.getValue()) {
            this.fragment.preferences.setNotificationSetting(2);
        } else {
            this.fragment.preferences.setNotificationSetting(1);
        }
        NotificationManager.getInstance().reloadPreferences();
    }
}

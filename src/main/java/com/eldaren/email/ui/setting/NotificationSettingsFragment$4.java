/*
 * Listener for the quiet time switch. It logs an analytics event, stores the switch's current
 * value as the quiet time flag, has the notification manager reload preferences, and then shows or
 * hides the quiet time layout to match.
 */
package com.eldaren.email.ui.setting;

import android.view.View;

import com.eldaren.email.notification.NotificationManager;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.widget.OnSettingItemChangedListener;

class NotificationSettingsFragment$4 implements OnSettingItemChangedListener {
    final NotificationSettingsFragment fragment;

    NotificationSettingsFragment$4(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSettingChanged(boolean selected) {
        UmengStatistics.trackEvent(this.fragment.activity, "setting_notification", "quiet_time_slot");
        boolean boolValue = this.fragment.quietTimeSwitch.getValue();
        this.fragment.preferences.setNotificationQuietEnabled(boolValue);
        NotificationManager.getInstance().reloadPreferences();
        // GONE rather than INVISIBLE, so the hidden quiet time layout takes no space in the
        // screen.
        int visibility = boolValue ? View.VISIBLE : View.GONE;
        this.fragment.quietTimeLayout.setVisibility(visibility);
    }
}

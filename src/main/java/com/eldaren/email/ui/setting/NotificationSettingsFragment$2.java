package com.eldaren.email.ui.setting;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.widget.OnSettingItemChangedListener;

class NotificationSettingsFragment$2 implements OnSettingItemChangedListener {
    final NotificationSettingsFragment fragment;

    NotificationSettingsFragment$2(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSettingChanged(boolean selected) {
        // Logs the tap and hands the choice to the delegate. The title refreshes only when
        // bindSettingItems runs again.
        UmengStatistics.trackEvent(this.fragment.activity, "setting_notification", "ringtone");
        ((NotificationSettingsFragment$NotificationSettingsDelegate)this.fragment.host).pickRingtone(false);
    }
}

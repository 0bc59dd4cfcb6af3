package com.eldaren.email.ui.setting;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.widget.OnSettingItemChangedListener;

class NotificationSettingsFragment$3 implements OnSettingItemChangedListener {
    final NotificationSettingsFragment fragment;

    NotificationSettingsFragment$3(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSettingChanged(boolean selected) {
        // Same as the normal ringtone item, but passes true so the delegate picks the VIP
        // ringtone.
        UmengStatistics.trackEvent(this.fragment.activity, "setting_notification", "vip_ringtone");
        ((NotificationSettingsFragment$NotificationSettingsDelegate)this.fragment.host).pickRingtone(true);
    }
}

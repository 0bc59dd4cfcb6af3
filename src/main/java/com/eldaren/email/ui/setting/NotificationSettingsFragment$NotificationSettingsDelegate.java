package com.eldaren.email.ui.setting;

/**
 * pickRingtone(true) is for the VIP ringtone and false for the normal one.
 */
public interface NotificationSettingsFragment$NotificationSettingsDelegate {
    void pickRingtone(boolean vip);
}

/*
 * Handles the Wi-Fi attachment switch. It logs an event and stores the switch state as the Wi-Fi
 * auto-download preference, then either clears the data switch or restarts account services.
 */
package com.eldaren.email.ui.setting;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.widget.OnSettingItemChangedListener;

class NetworkSettingsFragment$3 implements OnSettingItemChangedListener {
    final NetworkSettingsFragment fragment;
    
    NetworkSettingsFragment$3(final NetworkSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSettingChanged(final boolean wifiAttachmentEnabled) {

        UmengStatistics.trackEvent(this.fragment.getActivity(), "setting_network", "use_wifi_download_attachment");

        final boolean wifiDownloadEnabled = this.fragment.wifiAttachmentSwitch.getValue();
        this.fragment.preferences.setWifiAutoDownloadAttachmentEnabled(wifiDownloadEnabled);
        // Turning Wi-Fi off while data download is on clears the data switch instead of restarting
        // here. Every other combination restarts account services directly.
        if (!wifiDownloadEnabled && this.fragment.dataAttachmentSwitch.getValue()) {
            this.fragment.dataAttachmentSwitch.setValue(false);
        } else {
            this.fragment.restartAccountServices();
        }
    }
}

/*
 * Handles the mobile-data attachment switch. It logs an event and stores its state as the
 * auto-download preference, then either forces the Wi-Fi switch on or restarts account services.
 */
package com.eldaren.email.ui.setting;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.widget.OnSettingItemChangedListener;

class NetworkSettingsFragment$4 implements OnSettingItemChangedListener {
    final NetworkSettingsFragment fragment;
    
    NetworkSettingsFragment$4(final NetworkSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSettingChanged(final boolean dataAttachmentEnabled) {

        UmengStatistics.trackEvent(this.fragment.getActivity(), "setting_network", "use_data_download_attachment");

        final boolean autoDownload = this.fragment.dataAttachmentSwitch.getValue();
        this.fragment.preferences.setAutoDownloadAttachmentEnabled(autoDownload);
        // Turning data on while Wi-Fi is off switches Wi-Fi on rather than restarting here. Every
        // other combination restarts account services at once.
        if (autoDownload && !this.fragment.wifiAttachmentSwitch.getValue()) {
            this.fragment.wifiAttachmentSwitch.setValue(true);
        } else {
            this.fragment.restartAccountServices();
        }
    }
}

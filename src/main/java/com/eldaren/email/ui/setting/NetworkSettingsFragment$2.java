/*
 * Handles a change of the mobile-data picture switch, mirroring the Wi-Fi listener. It logs an
 * analytics event and stores the same code derived from both switch states.
 */
package com.eldaren.email.ui.setting;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.widget.OnSettingItemChangedListener;

class NetworkSettingsFragment$2 implements OnSettingItemChangedListener {
    final NetworkSettingsFragment fragment;
    
    NetworkSettingsFragment$2(final NetworkSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSettingChanged(final boolean dataPictureEnabled) {

        UmengStatistics.trackEvent(this.fragment.getActivity(), "setting_network", "use_data_download_picture");

        // Data on stores 0 and forces Wi-Fi on, so data on implies Wi-Fi on. Data off stores 1
        // when Wi-Fi is on and 2 when it is off.
        if (this.fragment.dataPictureSwitch.getValue()) {
            this.fragment.preferences.setEnableNetworkImage(0);
            if (!this.fragment.wifiPictureSwitch.getValue()) this.fragment.wifiPictureSwitch.setValue(true);
        } else {
            if (this.fragment.wifiPictureSwitch.getValue()) {
                this.fragment.preferences.setEnableNetworkImage(1);
            } else {
                this.fragment.preferences.setEnableNetworkImage(2);
            }
        }
    }
}

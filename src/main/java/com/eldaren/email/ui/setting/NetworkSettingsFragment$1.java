/*
 * Handles a change of the Wi-Fi picture switch. It logs an analytics event, then derives one
 * stored image-loading code from both picture switches, which it reads from the fragment rather
 * than from the argument.
 */
package com.eldaren.email.ui.setting;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.widget.OnSettingItemChangedListener;

class NetworkSettingsFragment$1 implements OnSettingItemChangedListener {
    final NetworkSettingsFragment fragment;
    
    NetworkSettingsFragment$1(final NetworkSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSettingChanged(final boolean wifiPictureEnabled) {

        UmengStatistics.trackEvent(this.fragment.getActivity(), "setting_network", "use_wifi_download_picture");

        // Wi-Fi off stores 2 and clears the data switch, so data download is kept only alongside
        // Wi-Fi. Wi-Fi on stores 0 with data on and 1 without.
        if (!this.fragment.wifiPictureSwitch.getValue()) {
            this.fragment.preferences.setEnableNetworkImage(2);
            if (this.fragment.dataPictureSwitch.getValue()) this.fragment.dataPictureSwitch.setValue(false);
        } else {
            if (this.fragment.dataPictureSwitch.getValue()) {
                this.fragment.preferences.setEnableNetworkImage(0);
            } else {
                this.fragment.preferences.setEnableNetworkImage(1);
            }
        }
    }
}

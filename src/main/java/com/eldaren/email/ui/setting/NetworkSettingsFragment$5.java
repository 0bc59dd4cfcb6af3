/*
 * Handles the receive-new-mail-over-data switch. It logs an event, stores the inverse of the
 * switch as the Wi-Fi-only sync preference, and passes the same inverted flag to the accounts.
 */
package com.eldaren.email.ui.setting;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.widget.OnSettingItemChangedListener;

class NetworkSettingsFragment$5 implements OnSettingItemChangedListener {
    final NetworkSettingsFragment fragment;
    
    NetworkSettingsFragment$5(final NetworkSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSettingChanged(final boolean wifiPictureEnabled) {

        UmengStatistics.trackEvent(this.fragment.getActivity(), "setting_network", "use_data_receive_new_mail");

        // Switch on lets sync use mobile data, so Wi-Fi-only is stored as false. Switch off stores
        // true.
        final boolean newValue = this.fragment.receiveNewMailSwitch.getValue();
        this.fragment.preferences.setAutoSyncOnlyWifiEnabled(!newValue);
        this.fragment.updateAccountsFlag(!newValue);
    }
}

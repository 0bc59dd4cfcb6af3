/*
 * Binds five SwitchItem toggles to AppSettings values for image loading, attachment auto-download
 * and background sync. onCreateView finds the switches. onResume reloads their state from
 * AppSettings and attaches change listeners each time the screen comes back. Listeners save the
 * new value and keep paired switches consistent: a mobile-data switch can only be on while its
 * Wi-Fi partner is on. Attachment and sync changes also restart sync for folders from MailStore
 * through EldarenService.
 */
package com.eldaren.email.ui.setting;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.service.EldarenService;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.setting.SwitchItem;

public class NetworkSettingsFragment extends BaseFragment<Object> {
    private SwitchItem wifiPicturesSwitch;
    private SwitchItem networkPicturesSwitch;
    private SwitchItem mobileAttachmentSwitch;
    private SwitchItem wifiAttachmentSwitch;
    private SwitchItem backgroundSyncSwitch;

    /**
     * Set in onCreate from AppSettings.getInstance(); the listeners write through it, while the
     * image mode is read through the static AppSettings.getEnableNetworkImage().
     */
    private AppSettings settingsManager;

    public NetworkSettingsFragment() {
        className = "NST";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsManager = AppSettings.getInstance();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.setting_network, container, false);
        Toolbar toolbar = ViewUtils.findChildView(view, R.id.toolbar_view);
        // The inflated toolbar becomes the activity's support action bar, which
        // onPrepareOptionsMenu later resets and titles.
        activity.setSupportActionBar(toolbar);
        wifiPicturesSwitch = ViewUtils.findChildView(view, R.id.auto_wifi_pictures);
        networkPicturesSwitch = ViewUtils.findChildView(view, R.id.auto_network_pictures);
        mobileAttachmentSwitch = ViewUtils.findChildView(view, R.id.auto_mobile_network_download_attachments);
        wifiAttachmentSwitch = ViewUtils.findChildView(view, R.id.auto_wifi_download_attachments);
        backgroundSyncSwitch = ViewUtils.findChildView(view, R.id.background_sync);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Invalidating the options menu makes the activity call onPrepareOptionsMenu again, which
        // is where this screen's action bar title is set.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the switches are refreshed from AppSettings whenever the user
        // returns, and each call replaces the listeners attached by the previous one.
        setupSwitchListeners();
        AnalyticsTracker.onPageStart(getActivity(), "SettingsNetwork");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "SettingsNetwork");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ViewUtils.resetActionBar(activity.getSupportActionBar(), menu);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.general_preference_data_usage);
        }
    }

    // Network image mode: 0 = wifi and mobile data, 1 = wifi only, 2 = never
    private void setupSwitchListeners() {
        // Both image switches derive from this one stored mode: the Wi-Fi switch is on for modes 0
        // and 1, the mobile switch only for mode 0; for example mode 1 shows Wi-Fi on and mobile
        // off.
        int imageMode = AppSettings.getEnableNetworkImage();
        wifiPicturesSwitch.setValue(imageMode != 2);
        wifiPicturesSwitch.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
            @Override
            public void onChanged(SwitchItem item) {
                AnalyticsTracker.trackEvent(getActivity(), "setting_network", "use_wifi_download_picture");
                // Turning Wi-Fi images off stores mode 2 and clears the mobile switch too, since
                // mode 2 allows neither; turning it on stores 0 or 1 depending on whether the
                // mobile switch is on.
                if (!wifiPicturesSwitch.getValue()) {
                    settingsManager.setEnableNetworkImage(2);
                    if (networkPicturesSwitch.getValue()) {
                        networkPicturesSwitch.setValue(false);
                    }
                } else {
                    if (networkPicturesSwitch.getValue()) {
                        settingsManager.setEnableNetworkImage(0);
                    } else {
                        settingsManager.setEnableNetworkImage(1);
                    }
                }
            }
        });

        networkPicturesSwitch.setValue(imageMode == 0);
        networkPicturesSwitch.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener(){
            @Override
            public void onChanged(SwitchItem item) {
                AnalyticsTracker.trackEvent(getActivity(), "setting_network", "use_data_download_picture");
                // Turning mobile images on stores mode 0 and forces the Wi-Fi switch on to match;
                // turning it off drops to 1 or 2 depending on the Wi-Fi switch.
                if (networkPicturesSwitch.getValue()) {
                    settingsManager.setEnableNetworkImage(0);
                    if (!wifiPicturesSwitch.getValue()) {
                        wifiPicturesSwitch.setValue(true);
                    }
                } else {
                    if (wifiPicturesSwitch.getValue()) {
                        settingsManager.setEnableNetworkImage(1);
                    } else {
                        settingsManager.setEnableNetworkImage(2);
                    }
                }
            }
        });

        wifiAttachmentSwitch.setValue(settingsManager.isWifiAutoDownloadAttachment());
        wifiAttachmentSwitch.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener(){
            @Override
            public void onChanged(SwitchItem item) {
                AnalyticsTracker.trackEvent(getActivity(), "setting_network", "use_wifi_download_attachment");
                // The new value is saved before the pairing check; turning Wi-Fi downloads off
                // while mobile downloads are on clears the mobile switch and skips the resync in
                // this call, and every other change restarts sync.
                boolean wifiAutoDownload = wifiAttachmentSwitch.getValue();
                settingsManager.setWifiAutoDownloadAttachment(wifiAutoDownload);
                if (!wifiAutoDownload && mobileAttachmentSwitch.getValue()) {
                    mobileAttachmentSwitch.setValue(false);
                } else {
                    resyncAllAccounts();
                }
            }
        });

        mobileAttachmentSwitch.setValue(settingsManager.isAutoDownloadAttachment());
        mobileAttachmentSwitch.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
            @Override
            public void onChanged(SwitchItem item) {
                AnalyticsTracker.trackEvent(getActivity(), "setting_network", "use_data_download_attachment");
                // Mirror of the Wi-Fi listener: enabling mobile downloads while Wi-Fi downloads
                // are off forces the Wi-Fi switch on and skips the resync here; every other change
                // restarts sync.
                boolean autoAttachment = mobileAttachmentSwitch.getValue();
                settingsManager.setAutoDownloadAttachment(autoAttachment);
                if (autoAttachment && !wifiAttachmentSwitch.getValue()) {
                    wifiAttachmentSwitch.setValue(true);
                } else {
                    resyncAllAccounts();
                }
            }
        });

        // The switch is the inverse of the stored flag: on means sync is not limited to Wi-Fi, so
        // switching on stores false and switching off stores true.
        backgroundSyncSwitch.setValue(!settingsManager.isAutoSyncOnlyWifi());
        backgroundSyncSwitch.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
            @Override
            public void onChanged(SwitchItem item) {
                AnalyticsTracker.trackEvent(getActivity(), "setting_network", "use_data_receive_new_mail");
                boolean background = backgroundSyncSwitch.getValue();
                settingsManager.setAutoSyncOnlyWifi(!background);
                setSyncOnlyWifi(!background);
            }
        });
    }

    /**
     * Applies the wifi-only choice to every Folder returned by getAccounts and restarts its sync;
     * for example onlyWifi true calls setDepth(8192) on each folder, false calls setSize(8192).
     * Folders whose getSyncInterval() is -1 get the flag call but no restart.
     */
    public void setSyncOnlyWifi(final boolean onlyWifi) {
        for (Folder folder : MailStore.getInstance().getAccounts()) {
            // flag 8192 follows the wifi-only sync setting
            if (onlyWifi) {
                folder.setDepth(8192);
            } else {
                folder.setSize(8192);
            }
            if (folder.getSyncInterval() != -1) {
                EldarenService.restartSync(folder.getId2());
            }
        }
    }

    /**
     * Same restart loop as setSyncOnlyWifi without touching folder flags, run after attachment
     * download settings change; folders with sync interval -1 are skipped.
     */
    private void resyncAllAccounts() {
        for (Folder folder : MailStore.getInstance().getAccounts()) {
            if (folder.getSyncInterval() != -1) {
                EldarenService.restartSync(folder.getId2());
            }
        }
    }


    public interface NetworkSettingsDelegate {}
}

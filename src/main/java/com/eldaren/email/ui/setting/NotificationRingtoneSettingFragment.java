/*
 * Screen for choosing the notification ringtone for either normal or VIP mail, depending on
 * vipSetting. onCreateView inflates the view and its toolbar, onActivityCreated builds the adapter
 * once the list exists, and onStop stops any preview. vipSetting is set through setVipSetting
 * before display and kept across recreation in the saved bundle. It also picks the analytics page
 * name and the action bar title.
 */
package com.eldaren.email.ui.setting;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.eldaren.email.R;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.utils.email.UiUtilities;

public class NotificationRingtoneSettingFragment extends BaseFragment {
    ListView ringtoneList;
    /**
     * Read by the adapter and the click handler to choose row 0's meaning and which preference
     * slot is written.
     */
    boolean vipSetting;
    private NotificationRingtoneSettingFragment$RingtoneListAdapter ringtoneAdapter;

    public NotificationRingtoneSettingFragment() {
        className = "NRS";
    }

    public void setVipSetting(boolean vipSetting) {
        this.vipSetting = vipSetting;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu runs and can set the title.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;
        view = inflater.inflate(R.layout.activity_as_notification_ringtone, container, false);
        Toolbar toolbar = (Toolbar) UiUtilities.findView(view, R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        ringtoneList = (ListView) UiUtilities.findView(view, R.id.as_ringtone_list);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        UmengStatistics.onPageStart(getActivity(), vipSetting ? "SettingsNotificationVipRingtone" : "SettingsNotificationRingtone");
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        UmengStatistics.onPageStop(getActivity(), vipSetting ? "SettingsNotificationVipRingtone" : "SettingsNotificationRingtone");
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restoring here, before the adapter is built, makes a recreated fragment show the same
        // VIP or normal list.
        if (savedInstanceState != null) {
            vipSetting = savedInstanceState.getBoolean("bundle_vip_setting");
        }

        this.ringtoneAdapter = new NotificationRingtoneSettingFragment$RingtoneListAdapter(this);
        ringtoneList.setAdapter(ringtoneAdapter);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            if (vipSetting) {
                actionBar.setTitle(R.string.vip_setting_ringtone_title);
            } else {
                actionBar.setTitle(R.string.setting_ringtone_title);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Same key that onActivityCreated reads back.
        outState.putBoolean("bundle_vip_setting", vipSetting);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the preview when the screen is no longer visible, so a ringtone does not keep
        // sounding after leaving it.
        ringtoneAdapter.stopPlayback();
    }
}

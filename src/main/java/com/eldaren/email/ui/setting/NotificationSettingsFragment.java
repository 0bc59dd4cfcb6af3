/*
 * Shows the notification preferences: vibrate, ringtone, VIP ringtone, quiet hours with their
 * start and end times, and VIP-only alerts. onCreateView caches the rows in fields. bindSettings
 * runs on every resume. It loads each row from the AppSettings instance fetched in onCreate and
 * attaches listeners that write each change straight back. The two ringtone rows persist nothing
 * here: a tap is handed to the host through RingtoneSelectListener. Because binding repeats on
 * each resume, the ringtone titles are recomputed whenever the page comes back.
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
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.OnSettingItemChangedListener;
import com.eldaren.email.widget.setting.ActionItem;
import com.eldaren.email.widget.setting.NoOpSettingListener;
import com.eldaren.email.widget.setting.SwitchItem;
import com.eldaren.email.widget.setting.TimeItem;

/**
 * The type parameter is the host's interface, and the ringtone rows call host.onRingtoneSelected
 * on it.
 */
public class NotificationSettingsFragment extends BaseFragment<NotificationSettingsFragment.RingtoneSelectListener > {
    private SwitchItem vibrateItem;
    private ActionItem ringtoneItem;
    private ActionItem vipRingtoneItem;
    private SwitchItem quietDurationItem;
    /**
     * Container of the quiet start and end rows, shown only while quiet hours are on.
     */
    private View quietTimeView;
    private TimeItem quietStartItem;
    private TimeItem quietEndItem;
    private SwitchItem onlyVipItem;

    /**
     * Fetched in onCreate, and must be set before bindSettings reads and writes through it in
     * onResume.
     */
    private AppSettings notificationPrefs;

    public NotificationSettingsFragment() {
        this.className = "NFS";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu is not called and the toolbar title is never set.
        setHasOptionsMenu(true);
        notificationPrefs = AppSettings.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.setting_notification, container, false);

        final Toolbar toolbar = (Toolbar)ViewUtils.findChildView(view, R.id.toolbar_view);
        // The layout's own toolbar becomes the activity's action bar, which onPrepareOptionsMenu
        // then titles and onActivityCreated gives an up arrow.
        activity.setSupportActionBar(toolbar);

        // These fields are dereferenced by bindSettings, so onCreateView must have run before
        // onResume.
        vibrateItem = (SwitchItem)ViewUtils.findChildView(view, R.id.notification_vibrate);
        ringtoneItem = (ActionItem)ViewUtils.findChildView(view, R.id.notification_ringtone);
        vipRingtoneItem = (ActionItem)ViewUtils.findChildView(view, R.id.notification_vip_ringtone);

        quietDurationItem = (SwitchItem)ViewUtils.findChildView(view, R.id.notification_quiet_duration);
        quietStartItem = (TimeItem)ViewUtils.findChildView(view, R.id.notification_quiet_start);
        quietEndItem = (TimeItem)ViewUtils.findChildView(view, R.id.notification_quiet_end);
        quietTimeView = ViewUtils.findChildView(view, R.id.notification_quiet_time);

        onlyVipItem = (SwitchItem)ViewUtils.findChildView(view, R.id.notification_only_vip);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding here rather than in onCreateView reloads stored values each time the page
        // returns, for example a ringtone chosen through the host.
        bindSettings();

        // Paired with onPageStop in onPause, so each visible stretch is tracked once.
        AnalyticsTracker.onPageStart(getActivity(), "SettingsNotification");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "SettingsNotification");
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.enableHomeUp();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            ViewUtils.resetActionBar(actionBar, menu);
            actionBar.setTitle(R.string.general_preference_notification);
        }
    }

    private void bindSettings() {
        // The listener reads the switch after the change, logs an event named after the new state,
        // and stores it.
        vibrateItem.setValue(notificationPrefs.isNotificationVibrateEnabled());
        vibrateItem.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
            @Override
            public void onChanged(SwitchItem which) {
                boolean value = vibrateItem.getValue();
                AnalyticsTracker.trackEvent(activity, "setting_notification", value ? "vibrate_enabled": "vibrate_disabled");
                notificationPrefs.setNotificationVibrateEnabled(value);
            }
        });

        // Only the title comes from settings; the tap passes vip=false to the host, which owns the
        // choice.
        ringtoneItem.setValue(getRingtoneTitle(false));
        ringtoneItem.setValueColor(ThemeColors.getAccentTextColor());
        ringtoneItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View which) {
                AnalyticsTracker.trackEvent(activity, "setting_notification", "ringtone");
                host.onRingtoneSelected(false);
            }
        });

        // Same as the regular ringtone row but with vip=true, so the host and getRingtoneTitle use
        // the VIP setting.
        vipRingtoneItem.setValue(getRingtoneTitle(true));
        vipRingtoneItem.setValueColor(ThemeColors.getAccentTextColor());
        vipRingtoneItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View which) {
                AnalyticsTracker.trackEvent(activity, "setting_notification", "vip_ringtone");
                host.onRingtoneSelected(true);
            }
        });

        {
            boolean value = notificationPrefs.isNotificationQuietEnabled();
            // GONE removes the start and end rows from the layout entirely while quiet hours are
            // off.
            int visibility = value ? View.VISIBLE : View.GONE;
            quietTimeView.setVisibility(visibility);
            quietDurationItem.setValue(value);
            quietDurationItem.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
                @Override
                public void onChanged(SwitchItem which) {
                    AnalyticsTracker.trackEvent(activity, "setting_notification", "quiet_time_slot");
                    boolean on = quietDurationItem.getValue();
                    notificationPrefs.setNotificationQuietEnabled(on);
                    // The container is shown or hidden at once, with no rebind needed.
                    int visibility = on ? View.VISIBLE : View.GONE;
                    quietTimeView.setVisibility(visibility);
                }
            });

            // Times are passed as the strings TimeItem and AppSettings exchange, with no parsing
            // here.
            quietStartItem.setTime(notificationPrefs.getNotificationQuietStart());
            quietStartItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
                @Override
                public void onChanged(View which) {
                    String time = quietStartItem.getTime();
                    notificationPrefs.setNotificationQuietStart(time);
                }
            });

            quietEndItem.setTime(notificationPrefs.getNotificationQuietEnd());
            quietEndItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
                @Override
                public void onChanged(View which) {
                    String time = quietEndItem.getTime();
                    notificationPrefs.setNotificationQuietEnd(time);
                }
            });
        }

        {
            // 2: notify for VIP mail only, 1: notify for all mail
            boolean vipOnly = notificationPrefs.getNotificationSetting() == 2 ? true : false;
            // Any stored value other than 2 shows the switch off, and switching off always writes
            // 1.
            onlyVipItem.setValue(vipOnly);
            onlyVipItem.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
                @Override
                public void onChanged(SwitchItem which) {
                    AnalyticsTracker.trackEvent(activity, "setting_notification", "show_vip_only");
                    boolean vipOnly = onlyVipItem.getValue();
                    if (vipOnly) {
                        notificationPrefs.setNotificationSetting(2);
                    } else {
                        notificationPrefs.setNotificationSetting(1);
                    }
                }
            });
        }
    }

    /**
     * Types 0, 1 and 2 pick the fixed none, same and default title strings; any other type, such
     * as 3, shows the display name that RingtoneUtils resolves from the setting's URI.
     */
    private String getRingtoneTitle(boolean vip) {
        final RingtoneUtils.RingtoneSetting ringtoneSetting = RingtoneUtils.getCurrentSetting(vip);
        final int type = ringtoneSetting.getType();

        String title;
        if(type == 0) {
            title = getString(R.string.notification_none_ringtone_title);
        } else if(type == 1) {
            title = getString(R.string.notification_same_ringtone_title);
        } else if(type == 2) {
            title = getString(R.string.notification_default_ringtone_title);
        } else {
            title = RingtoneUtils.getRingtoneDisplayName(getContext(), ringtoneSetting.getUri());
        }

        return title;
    }

    /**
     * The vip flag tells the host which of the two ringtone rows was tapped.
     */
    interface RingtoneSelectListener {
        void onRingtoneSelected(boolean vip);
    }

    /**
     * Implemented by a host that picks ringtones; the two listener classes below cast the host to
     * it.
     */
    public interface NotificationSettingsDelegate {
        void pickRingtone(boolean vip);
    }

    /**
     * Ignores the selected flag, logs the tap, and asks the host to pick the regular ringtone; the
     * host must implement NotificationSettingsDelegate or the cast throws ClassCastException.
     */
    static class RingtoneItemListener implements OnSettingItemChangedListener {
        final NotificationSettingsFragment fragment;

        RingtoneItemListener(NotificationSettingsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSettingChanged(boolean selected) {
            UmengStatistics.trackEvent(this.fragment.activity, "setting_notification", "ringtone");
            ((NotificationSettingsDelegate)this.fragment.host).pickRingtone(false);
        }
    }

    /**
     * VIP counterpart of RingtoneItemListener, passing true to pickRingtone.
     */
    static class VipRingtoneItemListener implements OnSettingItemChangedListener {
        final NotificationSettingsFragment fragment;

        VipRingtoneItemListener(NotificationSettingsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSettingChanged(boolean selected) {
            UmengStatistics.trackEvent(this.fragment.activity, "setting_notification", "vip_ringtone");
            ((NotificationSettingsDelegate)this.fragment.host).pickRingtone(true);
        }
    }
}

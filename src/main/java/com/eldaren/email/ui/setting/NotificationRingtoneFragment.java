/*
 * Shows a selectable list of notification ringtones and saves the user's pick through AppSettings,
 * either for the normal setting or, when vipSetting is true, for the VIP one. The rows and the
 * checked position come from RingtoneUtils when the inner RingtoneAdapter is built in
 * onActivityCreated. Tapping a row stores the choice, plays a preview and moves the check mark.
 * The preview is stopped on the next tap and when the view is destroyed.
 */
package com.eldaren.email.ui.setting;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.attachment.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationRingtoneFragment extends BaseFragment {
    private ListView ringtoneList;
    private RingtoneAdapter ringtoneAdapter;
    /**
     * Chooses which of the two stored ringtone settings this screen edits; it must be set before
     * onActivityCreated, because the adapter reads it while building rows, and it survives
     * recreation through the saved instance state.
     */
    private boolean vipSetting;

    public NotificationRingtoneFragment() {
        className = "NRS";
    }

    public void setVipSetting(boolean vipSetting) {
        this.vipSetting = vipSetting;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.setting_notification_ringtone, container, false);

        Toolbar toolbar = ViewUtils.findChildView(view, R.id.toolbar_view);
        activity.setSupportActionBar(toolbar);

        ringtoneList = ViewUtils.findChildView(view, R.id.ringtone_list);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics page name depends on vipSetting, and onPause makes the same choice so
        // start and stop events pair up.
        AnalyticsTracker.onPageStart(getActivity(), vipSetting ? "SettingsNotificationVipRingtone" : "SettingsNotificationRingtone");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), vipSetting ? "SettingsNotificationVipRingtone" : "SettingsNotificationRingtone");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // vipSetting is restored before the adapter is created because buildItems and
        // findSelectedIndex both depend on it.
        if (savedInstanceState != null) {
            vipSetting = savedInstanceState.getBoolean("bundle_vip_setting");
        }
        ringtoneAdapter = new RingtoneAdapter();
        ringtoneList.setAdapter(ringtoneAdapter);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            if (vipSetting) {
                actionBar.setTitle(R.string.notification_vip_ringtone);
            } else {
                actionBar.setTitle(R.string.notification_ringtone);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("bundle_vip_setting", vipSetting);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any preview still sounding so playback does not outlive the list.
        ringtoneAdapter.stopPlaying();
    }

    /**
     * Holds the rows and the checked position; row order is fixed by buildItems, and positions 0
     * and 1 have special meaning in both the click handler and findSelectedIndex.
     */
    private class RingtoneAdapter extends BaseAdapter {
        private List<RingtoneUtils.RingtoneItem> items;
        /**
         * The one preview currently playing, or null; kept so the next tap or stopPlaying can stop
         * it.
         */
        private Ringtone playingRingtone;
        private int selectedIndex;

        RingtoneAdapter() {
            items = buildItems();
            selectedIndex = findSelectedIndex();

            ringtoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    stopPlaying();
                    Uri uri = items.get(position).uri;
                    // A null uri becomes an empty string, used only by the custom branch and the
                    // log message; rows 0 and 1 store null instead.
                    String ringtone = uri != null ? uri.toString() : "";
                    // Position 0 stores type 1 (same as normal) for VIP or type 0 (none)
                    // otherwise, position 1 stores type 2 (system default), and later rows store
                    // type 3 with the row's uri, which queryRingtones always sets.
                    if (position == 0) {
                        //none
                        AnalyticsTracker.trackEvent(activity, "setting_notification_ringtone", "ringtone_none");

                        AppSettings.getInstance().setNotificationRingtone(vipSetting,
                                vipSetting ? 1 : 0,
                                null);
                    } else if (position == 1) {
                        //default
                        AnalyticsTracker.trackEvent(activity, "setting_notification_ringtone", "ringtone_default");

                        AppSettings.getInstance().setNotificationRingtone(vipSetting,
                                2,
                                null);
                    } else {
                        //custom
                        AnalyticsTracker.trackEvent(activity, "setting_notification_ringtone", "ringtone_custom");

                        AppSettings.getInstance().setNotificationRingtone(vipSetting,
                                3,
                                ringtone);
                    }

                    // A preview plays whenever the row has a uri, including VIP row 0 when the
                    // normal ringtone has one; if play throws, the failure is logged and
                    // playingRingtone stays null.
                    if (uri != null) {
                        Ringtone r = RingtoneManager.getRingtone(activity, uri);
                        if (r != null) {
                            try {
                                r.play();
                                playingRingtone = r;
                            } catch (Throwable t) {
                                Logger2.logException(Logger2.Category.NOTIFICATION, t,
                                        "play ringtone fail, position=%d, uri=%s", position, ringtone);
                            }
                        }
                    }

                    // Redraw only when the selection moved, so tapping the checked row again just
                    // replays its preview.
                    if (selectedIndex != position) {
                        selectedIndex = position;
                        notifyDataSetChanged();
                    }
                }
            });
        }

        void stopPlaying() {
            if (playingRingtone != null) {
                playingRingtone.stop();
                playingRingtone = null;
            }
        }

        /**
         * Row order: position 0 is the same-as-normal row for VIP, carrying the normal setting's
         * uri, or the none row with a null uri otherwise; position 1 is the system default; then
         * external notification sounds, then internal ones, each list sorted separately.
         */
        private List<RingtoneUtils.RingtoneItem> buildItems() {
            List<RingtoneUtils.RingtoneItem> items = new ArrayList<>();
            if (vipSetting) {
                RingtoneUtils.RingtoneItem item = new RingtoneUtils.RingtoneItem();
                item.title = getString(R.string.notification_same_ringtone_title);
                // getCurrentSetting may rewrite the normal setting in AppSettings when its stored
                // custom uri can no longer be opened.
                String ringtone = RingtoneUtils.getCurrentSetting(false).getUri();
                if (!TextUtils.isEmpty(ringtone)) {
                    item.uri = Uri.parse(ringtone);
                } else {
                    item.uri = null;
                }
                items.add(item);
            } else {
                RingtoneUtils.RingtoneItem item = new RingtoneUtils.RingtoneItem();
                item.title = getString(R.string.notification_none_ringtone_title);
                item.uri = null;
                items.add(item);
            }

            RingtoneUtils.RingtoneItem item = new RingtoneUtils.RingtoneItem();
            item.title = getString(R.string.notification_default_ringtone_title);
            item.uri = RingtoneUtils.getDefaultRingtoneUri();
            items.add(item);


            List<RingtoneUtils.RingtoneItem> external = RingtoneUtils.getExternalRingtones(getContext());
            Collections.sort(external);
            items.addAll(external);

            List<RingtoneUtils.RingtoneItem> internal = RingtoneUtils.getInternalRingtones(getContext());
            Collections.sort(internal);
            items.addAll(internal);

            return items;
        }

        /**
         * Maps the stored setting back to a row: type 2 gives row 1, types 0 and 1 give row 0, and
         * any other type searches rows from 2 for an equal uri string; for example a match on the
         * fourth external sound returns 5, and no match falls back to row 1.
         */
        private int findSelectedIndex() {
            RingtoneUtils.RingtoneSetting setting = RingtoneUtils.getCurrentSetting(vipSetting);
            switch (setting.getType()) {
                case 2:
                    return 1;

                default:
                    for (int i = 2; i < items.size(); i++) {
                        RingtoneUtils.RingtoneItem item = items.get(i);
                        if (item.uri != null && item.uri.toString().equals(setting.getUri())) {
                            return i;
                        }
                    }
                    return 1;

                case 0:
                case 1:
                    return 0;
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled: a new view stores a ViewHolder in its tag and a reused view
            // reads it back, so findChildView runs once per view.
            ViewHolder holder;
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.notification_ringtone_list_item, parent, false);
                holder = new ViewHolder();
                holder.titleView = ViewUtils.findChildView(convertView, R.id.title);
                holder.selectIcon = ViewUtils.findChildView(convertView, R.id.select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String title = items.get(position).title;
            holder.titleView.setText(title);
            // Only the row at selectedIndex shows the select icon; GONE clears it on recycled
            // views that were selected before.
            if (position == selectedIndex) {
                holder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView titleView;
            ImageView selectIcon;
        }

    }
}

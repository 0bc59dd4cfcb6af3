/*
 * Click handler for the ringtone list. It stops any preview and stores the chosen ringtone type
 * and URI for the normal or VIP slot. It then plays the choice as a preview and, when the
 * selection moved, refreshes the checkmark and reloads notification preferences.
 */
package com.eldaren.email.ui.setting;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.eldaren.email.context.Preferences;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.notification.NotificationManager;
import com.eldaren.email.ui.UmengStatistics;

class NotificationRingtoneSettingFragment$RingtoneListAdapter$1 implements AdapterView.OnItemClickListener {
    final NotificationRingtoneSettingFragment$RingtoneListAdapter adapter;
    final NotificationRingtoneSettingFragment fragment;
    
    NotificationRingtoneSettingFragment$RingtoneListAdapter$1(final NotificationRingtoneSettingFragment$RingtoneListAdapter adapter, final NotificationRingtoneSettingFragment fragment) {
        this.adapter = adapter;
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(final AdapterView<?> list, final View view, final int position, final long id) {
        // Stopping first keeps at most one preview sounding when rows are tapped in quick
        // succession.
        this.adapter.stopPlayback();

        final NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData data = this.adapter.ringtones.get(position);
        final Uri uri = data.uri;
        // A null URI becomes an empty string for storage and logging.
        final String uriString = (uri != null) ? uri.toString() : "";

        // Row 0 is stored with no URI, as type 1 in the VIP list and type 0 otherwise. Row 1 is
        // the system default (type 2), and later rows are files (type 3).
        if (position == 0) {
            UmengStatistics.trackEvent(this.adapter.fragment.activity, "setting_notification_ringtone", "ringtone_none");
            
            Preferences.getInstance().setNotificationRingtone(this.adapter.fragment.vipSetting, this.adapter.fragment.vipSetting ? 1 : 0, null);
        } else if (position == 1) {
            UmengStatistics.trackEvent(this.adapter.fragment.activity, "setting_notification_ringtone", "ringtone_default");
            
            Preferences.getInstance().setNotificationRingtone(this.adapter.fragment.vipSetting, 2, uriString);
        } else {
            UmengStatistics.trackEvent(this.adapter.fragment.activity, "setting_notification_ringtone", "ringtone_custom");
            
            Preferences.getInstance().setNotificationRingtone(this.adapter.fragment.vipSetting, 3, uriString);
        }

        // In VIP mode row 0 carries the normal ringtone URI, so it is previewed even though no URI
        // is stored for it.
        if (uri != null) {
            final Ringtone ringtone = RingtoneManager.getRingtone(this.adapter.fragment.activity, uri);
            if (ringtone != null) {
                // A playback failure is only logged, and the selection saved above stands.
                try {
                    ringtone.play();
                    this.adapter.playingRingtone = ringtone;
                } catch (Throwable e) {
                    LogUtils.logException(LogUtils.LogCategory.LOG, e, "play ringtone fail, position=%d, uri=%s", position, uriString);
                }
            }
        }

        // Re-tapping the current row only replays the preview. The redraw and the preference
        // reload happen only when the selection actually changes.
        if (this.adapter.selectedPosition != position) {
            this.adapter.selectedPosition = position;
            this.adapter.notifyDataSetChanged();
            NotificationManager.getInstance().reloadPreferences();
        }
    }
}

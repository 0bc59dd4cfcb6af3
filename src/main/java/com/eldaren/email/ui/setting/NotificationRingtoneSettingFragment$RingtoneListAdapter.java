/*
 * Supplies the ringtone list. The constructor builds the rows once, works out which row the saved
 * preference points at, and installs the click handler on the fragment's list. Row 0 is silence,
 * or "follow normal" in VIP mode, and row 1 is the system default. After them come name-sorted
 * audio files from public notification storage, then from the system notifications folder.
 * selectedPosition drives the checkmark, and playingRingtone holds the single preview that
 * stopPlayback ends.
 */
package com.eldaren.email.ui.setting;

import android.media.Ringtone;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.UiUtilities;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

class NotificationRingtoneSettingFragment$RingtoneListAdapter extends BaseAdapter {
    final NotificationRingtoneSettingFragment fragment;
    /**
     * Built once in the constructor; positions index this list directly in getView and in the
     * click handler.
     */
    List<NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData> ringtones;
    /**
     * Row showing the check icon; the click handler changes it and then calls
     * notifyDataSetChanged.
     */
    int selectedPosition;
    /**
     * Preview currently sounding, or null; set by the click handler and cleared by stopPlayback.
     */
    Ringtone playingRingtone;
    
    public NotificationRingtoneSettingFragment$RingtoneListAdapter(
            final NotificationRingtoneSettingFragment fragment) {
        this.fragment = fragment;
        this.ringtones = buildRingtones();
        // Must follow buildRingtones, because matching a custom URI scans the built list.
        this.selectedPosition = findSelectedPosition();
        // The fragment's ringtoneList must already be inflated, which holds because the fragment
        // builds this adapter in onActivityCreated.
        fragment.ringtoneList.setOnItemClickListener(new NotificationRingtoneSettingFragment$RingtoneListAdapter$1(this, fragment));
    }
    
    public void stopPlayback() {
        if (this.playingRingtone != null) {
            this.playingRingtone.stop();
            this.playingRingtone = null;
        }
    }
    
    private List<NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData> buildRingtones() {
        final List<NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData> uris = new ArrayList<NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData>();
        if (this.fragment.vipSetting) {
            final NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData vipRingtone = new NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData(this);
            vipRingtone.title = this.fragment.getString(R.string.vip_setting_ringtone_follow_normal);
            // The VIP "follow normal" row previews the normal ringtone URI. A missing or empty
            // value leaves that row without a URI.
            final String uri = Preferences.getInstance().getNotificationRingtoneUri(false);
            if (!TextUtils.isEmpty((CharSequence) uri)) {
                vipRingtone.uri = Uri.parse(uri);
            }
            else {
                vipRingtone.uri = null;
            }
            uris.add(vipRingtone);
        }
        else {
            final NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData silentRingtone = new NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData(this);
            silentRingtone.title = this.fragment.getString(R.string.setting_ringtone_none);
            silentRingtone.uri = null;
            uris.add(silentRingtone);
        }
        final NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData defaultRingtone = new NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData(this);
        defaultRingtone.title = this.fragment.getString(R.string.setting_ringtone_default);
        defaultRingtone.uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        uris.add(defaultRingtone);
        // Public-storage files come before system files, and each group is sorted by full name, so
        // b.ogg and a.mp3 list as a.mp3, then b.ogg.
        final File extDir = UIEnvironmentUtils.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        final FilenameFilter ringtoneFilter = new NotificationRingtoneSettingFragment$AudioFormatFilter(this.fragment);
        // Storage may yield a null directory, and list returns null for a missing folder or an I/O
        // error. In either case the group is skipped.
        if (extDir != null) {
            final String[] extFiles = extDir.list(ringtoneFilter);
            if (extFiles != null) {
                Arrays.sort(extFiles);
                String[] array;
                for (int length = (array = extFiles).length, i = 0; i < length; ++i) {
                    final String str = array[i];
                    uris.add(this.createRingtoneData(extDir, str));
                }
            }
        }
        // Fixed system path. If it is absent, list returns null and no system files are added.
        final File sysDir = new File("/system/media/audio/notifications");
        final String[] sysFiles = sysDir.list(ringtoneFilter);
        if (sysFiles != null) {
            Arrays.sort(sysFiles);
            String[] array2;
            for (int length2 = (array2 = sysFiles).length, j = 0; j < length2; ++j) {
                final String str2 = array2[j];
                uris.add(this.createRingtoneData(sysDir, str2));
            }
        }
        return uris;
    }
    
    private NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData createRingtoneData(final File dir, final String name) {
        final NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData data = new NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData(this);
        // The title drops the extension, so chime.ogg shows as chime. The URI is a file URI to the
        // full path.
        data.title = FilenameUtils.getBaseName(name);
        data.uri = Uri.fromFile(new File(dir, name));
        return data;
    }
    
    private int findSelectedPosition() {
        // Types 0 and 1 map to row 0 and type 2 maps to row 1. Any other type is matched by its
        // stored URI against every row.
        switch (Preferences.getInstance().getNotificationRingtoneType(this.fragment.vipSetting)) {
            case 0:
            case 1: {
                return 0;
            }
            case 2: {
                return 1;
            }
            default: {
                final String uri = Preferences.getInstance().getNotificationRingtoneUri(this.fragment.vipSetting);
                for (int i = 0; i < this.ringtones.size(); ++i) {
                    final NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData data = this.ringtones.get(i);
                    // Matching compares URI strings exactly, so the same file reached through a
                    // different path would not match.
                    if (data.uri != null && data.uri.toString().equals(uri)) {
                        return i;
                    }
                }
                // Stored custom ringtone is no longer listed: fall back to the default one
                Preferences.getInstance().setNotificationRingtone(this.fragment.vipSetting, 2, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                // Row 1 is always the default row added by buildRingtones, so it agrees with what
                // was just stored.
                return 1;
            }
        }
    }
    
    @Override
    public int getCount() {
        return this.ringtones.size();
    }
    
    @Override
    public Object getItem(final int position) {
        return this.ringtones.get(position);
    }
    
    @Override
    public long getItemId(final int position) {
        // Every row reports id 0; the click handler works from the position, not the id.
        return 0L;
    }
    
    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        NotificationRingtoneSettingFragment$RingtoneListAdapter$ViewHolder viewHolder;
        // A new row is inflated and its views are cached in a holder set as the tag; a recycled
        // row reuses that holder.
        if (view == null) {
            view = this.fragment.activity.getLayoutInflater().inflate(R.layout.account_selector_list_item, parent, false);
            viewHolder = new NotificationRingtoneSettingFragment$RingtoneListAdapter$ViewHolder(this);
            viewHolder.titleView = (TextView) UiUtilities.findView(view, R.id.display_name);
            viewHolder.iconView = (ImageView) UiUtilities.findView(view, R.id.as_check_icon);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (NotificationRingtoneSettingFragment$RingtoneListAdapter$ViewHolder)view.getTag();
        }
        final String title = this.ringtones.get(position).title;
        viewHolder.titleView.setText(title);
        // Every other row hides the icon explicitly, because a recycled view still carries the
        // previous row's visibility.
        if (position == this.selectedPosition) {
            viewHolder.iconView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.iconView.setVisibility(View.GONE);
        }
        return view;
    }
}

/*
 * Caches the check icon and title views of a ringtone row. A recycled row can then set its text
 * and icon visibility without looking the views up again.
 */
package com.eldaren.email.ui.setting;

import android.widget.ImageView;
import android.widget.TextView;

class NotificationRingtoneSettingFragment$RingtoneListAdapter$ViewHolder {
    ImageView iconView;
    TextView titleView;
    final NotificationRingtoneSettingFragment$RingtoneListAdapter owner;
    
    NotificationRingtoneSettingFragment$RingtoneListAdapter$ViewHolder(
            final NotificationRingtoneSettingFragment$RingtoneListAdapter owner) {
        this.owner = owner;
    }
}

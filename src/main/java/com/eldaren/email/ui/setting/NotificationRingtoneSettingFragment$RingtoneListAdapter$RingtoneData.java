/*
 * One row of the ringtone list: a display title and the URI that is stored and previewed. The URI
 * is null for the silent row.
 */
package com.eldaren.email.ui.setting;

import android.net.Uri;

class NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData {
    String title;
    Uri uri;
    final NotificationRingtoneSettingFragment$RingtoneListAdapter owner;
    
    NotificationRingtoneSettingFragment$RingtoneListAdapter$RingtoneData(
            final NotificationRingtoneSettingFragment$RingtoneListAdapter owner) {
        this.owner = owner;
    }
}

package com.eldaren.email.provider;

import android.support.v4.content.FileProvider;

/**
 * FileProvider for notification sounds, authority "cn.eldaren.himail.notificationFileProvider".
 * Its paths are "system_media_audio" (the system sounds under /system/media/audio) and
 * "external_notifications" (the public Notifications directory); MigrationHelper turns ringtone
 * uris of this authority back into those files.
 */
public class NotificationFileProvider extends FileProvider {
}

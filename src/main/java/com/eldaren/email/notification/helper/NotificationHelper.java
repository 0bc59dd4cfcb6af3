package com.eldaren.email.notification.helper;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the unread count shown with the new-mail notification and on the launcher icon badge.
 */
public class NotificationHelper {
    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private NotificationHelper() {
    }

    /**
     * Puts the count on the notification about to be posted and on the launcher badge.
     */
    public static void update(Context context, int count, Notification notification) {
        if (notification != null) {
            notification.number = count;
        }
        sendBadgeCount(context, count);
    }

    /**
     * Removes the launcher badge, as when the user is looking at the messages.
     */
    public static void clear(Context context) {
        sendBadgeCount(context, 0);
    }

    private static void sendBadgeCount(Context context, int count) {
        if (context == null) {
            return;
        }
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launchIntent == null ? null : launchIntent.getComponent();
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);
    }
}

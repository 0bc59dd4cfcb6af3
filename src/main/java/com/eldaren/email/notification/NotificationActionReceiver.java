/*
 * Builds the broadcast PendingIntents attached to mail notification actions and, when one fires,
 * routes it back to NotificationCenter. Each factory method tags its Intent with an action string
 * and puts either one notification id or an array of message ids in the extras. onReceive reads
 * the action, reports the matching NotificationType name as a click, then either cancels or
 * schedules a notification by id, or converts the id array to a List and passes it on.
 * NotificationSupport is initialized only on the path that handles id arrays.
 */
package com.eldaren.email.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.notification.support.NotificationSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class NotificationActionReceiver extends BroadcastReceiver {
    static PendingIntent getDeleteIntent(Context context, long[] messageIds){
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction("com.eldaren.email.service.NotificationActionReceiver.ACTION_DELETE");
        intent.setData(Uri.fromParts("notification", Arrays.toString(messageIds), null));
        intent.putExtra("notification_message_id", messageIds);
        // Extras are ignored when matching, so the data built from the ids keeps each set of
        // ids in its own PendingIntent under request code 0 and FLAG_UPDATE_CURRENT.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The id goes into the Uri data, so confirm intents for different notifications stay separate
     * PendingIntents, and the action string keeps confirm apart from cancel for the same id.
     */
    static PendingIntent getDeleteConfirmIntent(Context context, int id){
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction("com.eldaren.email.service.NotificationActionReceiver.ACTION_DELETE_CONFIRM");
        intent.setData(Uri.fromParts("notification", String.valueOf(id), null));
        intent.putExtra("notification_id", id);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Same layout as the confirm intent; onReceive tells the two apart only by action.
     */
    static PendingIntent getDeleteCancelIntent(Context context, int id){
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction("com.eldaren.email.service.NotificationActionReceiver.ACTION_DELETE_CANCEL");
        intent.setData(Uri.fromParts("notification", String.valueOf(id), null));
        intent.putExtra("notification_id", id);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Delete and mark-read intents for the same ids share data and differ only by action, which is
     * enough for them to be separate PendingIntents.
     */
    static PendingIntent getMarkReadIntent(Context context, long[] messageIds){
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction("com.eldaren.email.service.NotificationActionReceiver.ACTION_MARK_READ");
        intent.setData(Uri.fromParts("notification", Arrays.toString(messageIds), null));
        intent.putExtra("notification_message_id", messageIds);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Unlike the other factories it sets no data, so every user-dismiss intent matches one
     * PendingIntent, whose extras FLAG_UPDATE_CURRENT replaces with the latest id array.
     */
    static PendingIntent getUserDismissIntent(Context context, long[] messageIds){
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction("com.eldaren.email.service.NotificationActionReceiver.ACTION_USER_DISMISS");
        intent.putExtra("notification_message_id", messageIds);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();
        // A missing or empty action leaves the broadcast unhandled.
        if (!TextUtils.isEmpty(action)){
            if ("com.eldaren.email.service.NotificationActionReceiver.ACTION_DELETE_CANCEL".equals(action)){
                // Records the cancel click first, then cancels the scheduled notification whose id
                // getDeleteCancelIntent stored.
                NotificationCenter.getInstance().handleNotificationClick
                        (NotificationType.CANCEL_DELETE.name());
                NotificationCenter.getInstance().cancelScheduledById(bundle.getInt
                        ("notification_id"));
            }else if ("com.eldaren.email.service.NotificationActionReceiver.ACTION_DELETE_CONFIRM".equals(action)){
                // Confirming records the click and then schedules the notification under the
                // stored id.
                NotificationCenter.getInstance().handleNotificationClick
                        (NotificationType.CONFIRM_DELETE.name());
                NotificationCenter.getInstance().scheduleNotification(bundle.getInt("notification_id"));
            }else if (bundle == null){
                Logger2.logFormatted(Logger2.LogCategory.NOTIFICATION, "bundle == null. action: %s", action);
            }else{
                // toList returns null for a missing or empty array, so such a broadcast is dropped
                // without a click being recorded.
                List<Long> messageId = toList(bundle.getLongArray("notification_message_id"));
                if (messageId != null){
                    NotificationSupport.initialize(context);
                    if ("com.eldaren.email.service.NotificationActionReceiver.ACTION_DELETE".equals(action)){
                        NotificationCenter.getInstance().handleNotificationClick
                                (NotificationType.DELETE.name());
                        // The List<Long> is handed over through a raw Collection cast.
                        NotificationCenter.getInstance().showNewMessageGroup((Collection) messageId);
                    }else if ("com.eldaren.email.service.NotificationActionReceiver.ACTION_MARK_READ".equals(action)){
                        NotificationCenter.getInstance().handleNotificationClick
                                (NotificationType.MARK_READ.name());
                        NotificationCenter.getInstance().markMessagesRead(messageId);
                    }else if ("com.eldaren.email.service.NotificationActionReceiver.ACTION_USER_DISMISS".equals(action)){
                        // Dismissal is only recorded as a click; nothing else is called.
                        NotificationCenter.getInstance().handleNotificationClick
                                (NotificationType.USER_DISMISS.name());
                    }
                }
            }
        }
    }

    /**
     * Boxes the array into a new ArrayList sized to it, keeping order, but returns null instead of
     * an empty list: {5, 7} gives [5, 7], while {} or null gives null.
     */
    private List<Long> toList(long[] values){
        List<Long> rs = null;
        if (values != null && values.length != 0){
            rs = new ArrayList<Long>(values.length);
            for (long value : values){
                rs.add(value);
            }
        }
        return rs;
    }
}

/*
 * Sends a scheduled message when its alarm fires. scheduleSend and cancelSend register or remove
 * an AlarmManager broadcast whose intent carries the message id, and onReceive reads that id back,
 * looks up the message and sends it.
 */
package com.eldaren.email.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.model.Message;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.worker.RunnableAlarm;

public class SendMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String msgId = intent.getType();
        // A non-numeric type throws here; it is not caught.
        long messageId = Long.parseLong(msgId);
        try {
            Message message = UnitedAccount.getInstance().getMessage(messageId);
            message.setScheduledSendTime(0L);
            message.send(true);
        } catch (EntityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void scheduleSend(Context context, long messageId, long scheduledTime) {
        Intent intent = buildSendIntent(context, messageId);
        // All messages share request code 0; the type keeps them apart, so rescheduling one id
        // replaces its earlier alarm.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm type is picked from the remaining delay in milliseconds.
        int alarmType = RunnableAlarm.getAlarmType(scheduledTime - System.currentTimeMillis());
        manager.set(alarmType, scheduledTime, operation);
    }

    public static boolean cancelSend(Context context, long messageId) {
        boolean wasCancelled = false;
        Intent intent = buildSendIntent(context, messageId);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so false means
        // nothing was scheduled for this id.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (operation != null) {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            manager.cancel(operation);
            wasCancelled = true;
        }
        return wasCancelled;
    }

    // The message id is carried in the intent type so each message gets its own PendingIntent.
    private static Intent buildSendIntent(Context context, long messageId) {
        Intent intent = new Intent(context, SendMessageReceiver.class);
        intent.setType(String.valueOf(messageId));
        return intent;
    }
}

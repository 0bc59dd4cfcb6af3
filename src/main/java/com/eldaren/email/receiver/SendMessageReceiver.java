/*
 * Schedules and cancels one alarm per message id and, when the alarm fires, queues that message
 * for sending if its scheduled time has arrived. The id is carried as the intent's MIME type,
 * which Intent.filterEquals compares, so each id gets its own PendingIntent even though all use
 * request code 0. scheduleSend for an existing id replaces the extras via FLAG_UPDATE_CURRENT, and
 * cancelSend looks the intent up with FLAG_NO_CREATE.
 */
package com.eldaren.email.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.worker.RunnableAlarm;

public class SendMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The type string holds the message id written by buildSendIntent; a non-numeric type
        // throws NumberFormatException.
        long timerId = Long.parseLong(intent.getType());
        try {
            MessageItem messageItem = MailStore.getInstance().getMessageById(timerId);
            MailMessage message = (MailMessage) messageItem;
            // A missing schedule time counts as 0, so the message is not queued. If the alarm
            // fires before the scheduled time, nothing is queued and nothing is re-armed here.
            long scheduledTime = Defaults.firstNonNull(message.getMessageMeta().getScheduleTime(), 0L);

            if (scheduledTime > 0L && scheduledTime <= System.currentTimeMillis()) {
                // Clears the send time before queuing the message.
                message.setSendTime(0L);
                messageItem.setQueued(true);
            }
        } catch (EntityException e) {
            Logger2.log(Logger2.LogCategory.ENTITY, e, "Fail to find message which is scheduled to send now.");
        }
    }

    public static void scheduleSend(Context context, long message, long time) {
        final PendingIntent sendIntent = PendingIntent.getBroadcast(context, 0, buildSendIntent(context, message), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm type comes from RunnableAlarm.isShortDelay applied to the remaining delay in
        // milliseconds, while the trigger time itself is absolute.
        alarmManager.set(RunnableAlarm.isShortDelay(time - System.currentTimeMillis()), time, sendIntent);
    }

    public static boolean cancelSend(Context context, long message) {
        // Returns null when no matching PendingIntent exists, in which case nothing is cancelled
        // and the result is false.
        final PendingIntent sendIntent = PendingIntent.getBroadcast(context, 0, buildSendIntent(context, message), PendingIntent.FLAG_NO_CREATE);
        if (sendIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sendIntent);
            sendIntent.cancel();
            return true;
        }
        return false;
    }

    private static Intent buildSendIntent(Context context, long messageId) {
        Intent intent = new Intent(context, SendMessageReceiver.class);
        // For id 42 the type becomes "42", which onReceive parses back.
        intent.setType(messageId + "");
        return intent;
    }
}

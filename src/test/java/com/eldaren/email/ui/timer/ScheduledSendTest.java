package com.eldaren.email.ui.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import cn.eldaren.himail.R;

import com.eldaren.email.PhoneRunner;
import com.eldaren.email.StartApp;
import com.eldaren.email.receiver.SendMessageReceiver;
import com.eldaren.email.ui.new_reader.ReaderEmlAttachmentTest;
import com.icegreen.greenmail.util.GreenMail;

import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * From the start command: a mail scheduled in TimerActivity stays in the outbox, an alarm that
 * comes early leaves it there, and the alarm at its time, an hour on the phone's clock, sends it.
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduledSendTest {
    /** The subjects and content types in bob's inbox (GreenMail's received messages also hold the sent copy in the user's Sent). */
    private static List<String> toBob(GreenMail mail) throws Exception {
        List<String> subjects = new java.util.ArrayList<>();
        com.icegreen.greenmail.user.GreenMailUser bob = mail.getUserManager().getUserByEmail("bob@example.test");
        for (com.icegreen.greenmail.store.StoredMessage m : bob == null ? List.<com.icegreen.greenmail.store.StoredMessage>of()
                : mail.getManagers().getImapHostManager().getInbox(bob).getMessages()) {
            subjects.add(m.getMimeMessage().getSubject() + " " + m.getMimeMessage().getContentType().split(";")[0]);
        }
        return subjects;
    }

    @Test
    public void scheduledMailGoesOutWhenItsAlarmIsDue() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            app.play(ReaderEmlAttachmentTest.SETUP + ";tap:OK;tap:Compose;wait:2000;type:msg_to=bob@example.test,;type:msg_subject=Later"
                    + ";type:msg_body_text=Body later;menu:menu_schedule;wait:1000");
            // the timer: no dead bar labels under the bar; the date, hour and minute
            // wheels stand side by side, each selected row with its label
            assertFalse(app.shows("Actionbar cancel"));
            android.view.View top = app.top().getWindow().getDecorView();
            int[] date = new int[2], minute = new int[2];
            top.findViewById(R.id.custom_date_picker_month).getLocationOnScreen(date);
            top.findViewById(R.id.custom_date_picker_time).getLocationOnScreen(minute);
            assertEquals(date[1], minute[1]);
            Calendar at = ((CustomDatePicker) top.findViewById(R.id.date_picker)).getCurrentDate();
            assertTrue(app.shows((at.get(Calendar.MONTH) + 1) + " month" + at.get(Calendar.DAY_OF_MONTH) + " " + at.get(Calendar.YEAR))
                    && app.shows(at.get(Calendar.HOUR_OF_DAY) + " Hour") && app.shows(at.get(Calendar.MINUTE) + " Minute"));
            app.play("tap:Confirm action;tap:Dialog scheduled positive label;wait:3000");
            assertEquals(0, toBob(mail).size());

            AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm sendAlarm = null;
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                if (intent.getComponent() != null && SendMessageReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                    sendAlarm = alarm;
                }
            }
            assertNotNull("an alarm for the scheduled mail", sendAlarm);
            sendAlarm.operation.send();   // early: the mail's time has not come
            app.play("wait:3000");
            assertEquals(0, toBob(mail).size());

            // the user opens the drawer and reads the screen for a while: the saved body's content
            // is let go from memory meanwhile (BodyEntity's release, 10 s after the save, checked
            // every 30 s), and the send still writes its HTML
            app.play("drawer;back" + ";wait:10000".repeat(8));
            // an hour on, the phone's clock has passed the mail's time (the picker's default, an
            // hour ahead), and its alarm sends it
            app.play("wait:3700000");
            assertEquals(List.of("Later text/html"), toBob(mail));
        } finally {
            mail.stop();
        }
    }
}

package com.eldaren.email;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Send later from the README start (job 40): a mail scheduled for the picker's default, an hour
 * ahead, waits in the outbox and goes out once the phone's clock has passed that hour.
 * (An account set up here stays in the app's singletons, so the test has its class's JVM alone.)
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduledSendFromStartTest {
    @Test
    public void mailScheduledAnHourAheadIsSentAfterTheHour() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;tap:Compose;wait:2000;type:msg_to=bob@example.test,;type:msg_subject=Later on"
                    + ";menu:menu_schedule;wait:2000;tap:actionbar_done;tap:Dialog scheduled positive label;wait:2000");
            assertEquals("not before its time", 0, mail.getReceivedMessages().length);
            app.play("wait:3700000");
            assertEquals(1, mail.getReceivedMessages().length);
            assertEquals("Later on", mail.getReceivedMessages()[0].getSubject());
        } finally {
            mail.stop();
        }
    }
}

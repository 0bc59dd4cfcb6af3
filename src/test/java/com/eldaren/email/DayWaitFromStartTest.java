package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.icegreen.greenmail.util.GreenMail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A day's wait (README "Start", wait; job 53's daily work): with an account set up and the app
 * left, a day passes on the phone's clock within four minutes, and the account's poll alarms of
 * that day (every 15 minutes) fire; a second at a time it took more than seven.
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayWaitFromStartTest {
    @Test
    public void aDayPassesQuicklyWithItsAlarms() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.mail = mail;
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;back");
            long phone = PhoneRunner.Clock.now();
            long started = System.currentTimeMillis();
            app.play("wait:86400000");
            assertTrue("within four minutes", System.currentTimeMillis() - started < 240000);
            assertTrue("a day passed", PhoneRunner.Clock.now() - phone >= 86400000);
            int alarms = 0;
            for (Intent intent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                alarms += intent.getComponent() != null && intent.getComponent().getClassName().endsWith("RunnableAlarm$AlarmManagerBroadcastReceiver") ? 1 : 0;
            }
            assertTrue("the day's polls fired: " + alarms, alarms >= 90);
        } finally {
            mail.stop();
        }
    }
}

/*
 * Sets up the account by hand from the start screen, opens the notification settings, turns on
 * quiet hours and sets their start to 22:30 on the picker, then leaves and reopens the screen to
 * check that the time is shown.
 */
package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Quiet hours (job 44): the start time set on the time picker's dial is kept and shown again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuietHoursFromStartTest {
    @Test
    public void theQuietStartSetOnThePickerIsKept() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            // The second tap on settings_notification comes after back, so 22:30 must come from
            // the saved setting and not from the picker just closed.
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";back;menu:home_more;tap:Setting actionbar title;wait:1000;tap:settings_notification"
                    + ";wait:1000;tap:notification_quiet_duration;tap:notification_quiet_start;pick:22:30;tap:Dialog positive label;back"
                    + ";tap:settings_notification;wait:1000");
            assertTrue(app.shows("22:30"));
        } finally {
            // The servers are stopped even when the assertion fails.
            mail.stop();
        }
    }
}

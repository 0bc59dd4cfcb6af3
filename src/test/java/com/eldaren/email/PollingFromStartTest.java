package com.eldaren.email;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.eldaren.himail.R;
import com.eldaren.email.ui.home.HomeActivity;
import com.icegreen.greenmail.util.GreenMail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Polling from the README start (jobs 45, 55): with the account's check frequency set to every 15
 * minutes, a mail that arrives meanwhile shows in the list once the next poll, due within 20 minutes
 * (15 from the next five-minute mark), has run; before it, it doesn't.
 * (An account set up here stays in the app's singletons, so the test has its class's JVM alone.)
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PollingFromStartTest {
    @Test
    public void mailArrivingIsFetchedByTheNextPoll() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.mail = mail;
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;menu:home_more;tap:" + app.top().getString(R.string.setting_actionbar_title)
                    + ";tap:Example;tap:account_sync_interval;tap:" + app.top().getString(R.string.account_setup_options_mail_check_frequency_15min)
                    + ";back;back;deliver:ann@example.test|Fresh news|hello;wait:600000");
            assertTrue(app.top() instanceof HomeActivity);
            assertFalse("not before the poll", app.shows("Fresh news"));
            app.play("wait:700000");
            assertTrue("fetched by the poll", app.shows("Fresh news"));
        } finally {
            mail.stop();
        }
    }
}

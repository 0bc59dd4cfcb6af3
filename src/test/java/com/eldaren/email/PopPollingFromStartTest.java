package com.eldaren.email;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.eldaren.himail.R;
import com.icegreen.greenmail.util.GreenMail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A POP3 account polls (job 55) at the check frequency the user chose, 30 minutes: a mail that
 * arrives meanwhile shows once the poll, due within 35 minutes (30 from the next five-minute mark),
 * has run, and not 25 minutes in.
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopPollingFromStartTest {
    @Test
    public void popMailArrivingIsFetchedByThePoll() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.mail = mail;
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP.replace("tap:imap", "tap:pop").replace("3143", "3110")
                    + ";tap:OK;menu:home_more;tap:" + app.top().getString(R.string.setting_actionbar_title)
                    + ";tap:Example;tap:account_sync_interval;tap:" + app.top().getString(R.string.account_setup_options_mail_check_frequency_30min)
                    + ";back;back;deliver:ann@example.test|Fresh news|hello;wait:1500000");
            assertFalse("not before the poll", app.shows("Fresh news"));
            app.play("wait:700000");
            assertTrue("fetched by the poll", app.shows("Fresh news"));
        } finally {
            mail.stop();
        }
    }
}

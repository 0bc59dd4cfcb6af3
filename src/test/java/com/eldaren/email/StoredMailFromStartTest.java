package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Synced mail is stored (README "Start"): two messages an IMAP account fetched at its setup are
 * listed again when the app's process starts anew, read from the app's database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoredMailFromStartTest {
    @Test
    public void syncedMailIsListedAfterRestart() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            GreenMailUtil.sendTextEmail(StartApp.USER, "ann@example.test", "First stored", "Hi", mail.getSmtp().getServerSetup());
            GreenMailUtil.sendTextEmail(StartApp.USER, "bob@example.test", "Second stored", "Hello", mail.getSmtp().getServerSetup());
            StartApp app = new StartApp();
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP);
            assertTrue("the inbox lists both", app.shows("First stored") && app.shows("Second stored"));
            app.play("restart;texts");
            assertTrue("a new process lists both again", app.shows("First stored") && app.shows("Second stored"));
        } finally {
            mail.stop();
        }
    }
}

package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import com.eldaren.email.ui.home.HomeActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Opening the app again (README "Start"): with one account, the launcher icon tapped after the
 * app was left, and the process started anew (restart), both route through Welcome to the inbox
 * (after a restart it lists nothing until a pull: the app doesn't store the synced messages).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReopenFromStartTest {
    @Test
    public void oneAccountOpensTheInboxAgain() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            GreenMailUtil.sendTextEmail(StartApp.USER, "friend@example.test", "Still here", "Hi", mail.getSmtp().getServerSetup());
            StartApp app = new StartApp();
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";back;back;launch");
            assertTrue("the launcher opens the inbox", app.top() instanceof HomeActivity && app.shows("Still here"));
            app.play("restart;idle");
            assertTrue("a new process opens the inbox", app.top() instanceof HomeActivity);
        } finally {
            mail.stop();
        }
    }
}

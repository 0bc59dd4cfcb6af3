package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import cn.eldaren.himail.R;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Sharing a message from the README start: the reader's message options offer share, whose
 * dialog exports the message as an .eml file for another app.
 * (An account set up here stays in the app's singletons, so the test has its class's JVM alone.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderShareFromStartTest {
    @Test
    public void readerSharesTheMessageWithAnotherApp() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            GreenMailUtil.sendTextEmail(StartApp.USER, "friend@example.test", "Notes for later", "Worth keeping", mail.getSmtp().getServerSetup());
            StartApp app = new StartApp();
            app.start();
            // the message's options in the reader's header, then share, then another app
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;tap:item_message;wait:2000;tap:message_ops;tap:"
                    + app.top().getString(R.string.share_action) + ";tap:" + app.top().getString(R.string.share_by_other_app));
            File eml = new File(app.top().getExternalCacheDir(), "Notes for later.eml");
            assertTrue("the message exported for the other app", eml.exists()
                    && new String(Files.readAllBytes(eml.toPath())).contains("Subject: Notes for later"));
        } finally {
            mail.stop();
        }
    }
}

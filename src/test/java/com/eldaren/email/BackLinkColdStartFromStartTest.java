package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.ui.new_reader.ReaderActivity;
import com.icegreen.greenmail.util.GreenMail;
import jakarta.mail.internet.MimeMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A note's back-link (job 27) opens its mail when the app isn't running: the process starts for the
 * link alone, without the launcher screen, which loaded the accounts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackLinkColdStartFromStartTest {
    @Test
    public void backLinkAfterRestartOpensTheMail() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.mail = mail;
            app.start();
            app.play("deliver:ann@example.test|Lunch plan|Noon?;deliver:bob@example.test|Trip notes|See the map;"
                    + SettingsFromStartTest.MANUAL_SETUP + ";tap:OK");
            String id = null;
            for (MimeMessage m : mail.getReceivedMessages()) {
                id = "Trip notes".equals(m.getSubject()) ? m.getMessageID() : id;
            }
            app.play("restart;view:9mail://open_message?email_address=" + StartApp.USER + "&messageId="
                    + android.net.Uri.encode(id) + ";wait:2000");
            assertEquals(ReaderActivity.class, app.top().getClass());
            assertTrue(app.shows("See the map"));
            // a link to no mail shows its toast and leaves the app; back is then the launcher's (job 27)
            app.play("back;back;view:9mail://open_message?email_address=" + StartApp.USER + "&messageId=none;back");
            assertTrue(app.top().isFinishing());
        } finally {
            mail.stop();
        }
    }
}

package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start command (job 15): the Trash list names a deleted mail's sender, the Sent list the
 * recipient of a sent one (one table of mailbox types: 5 sent, 6 trash, 7 junk).
 * (An account set up here stays in the app's singletons, so the test has its class's JVM alone.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderListNamesFromStartTest {
    @Test
    public void trashNamesTheSenderAndSentTheRecipient() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.mail = mail;
            app.play("deliver:ann@example.test|Old news|Delete me;" + SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;tap:Old news;wait:2000;menu:list_selection_delete;wait:3000"
                    + ";tap:Compose;wait:2000;type:msg_to=bob@example.test,;type:msg_subject=Hello Bob;menu:menu_send;wait:5000;drawer;tap:Trash;wait:2000");
            assertTrue(app.shows("ann@example.test"));
            app.play("drawer;tap:Sent;wait:2000");
            assertTrue(app.shows("bob@example.test"));
        } finally {
            mail.stop();
        }
    }
}

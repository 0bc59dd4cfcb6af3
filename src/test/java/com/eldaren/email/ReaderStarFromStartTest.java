package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The reader's toolbar star from the README start flags the message on the server, its overflow
 * item titled with the action it takes; a tap on the received mail's header leaves it
 * in the Inbox, in the app and on the server; the header menu's Delete on this
 * one-mail conversation moves it to the server's Trash.
 * (An account set up here stays in the app's singletons, so the test has its class's JVM alone.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderStarFromStartTest {
    @Test
    public void readerStarFlagsTheMessageOnTheServer() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            GreenMailUtil.sendTextEmail(StartApp.USER, "friend@example.test", "Keep this", "Worth a star", mail.getSmtp().getServerSetup());
            StartApp app = new StartApp();
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;tap:Keep this;wait:2000;tap:toolbar#1");
            assertTrue("the overflow offers the star", app.texts().contains("Mark flag action"));
            app.play("back;menu:list_selection_toggle_star;wait:2000;tap:toolbar#1");
            assertTrue("the overflow offers to take it off", app.texts().contains("Remove flag action"));
            app.play("back;tap:friend@example.test;wait:2000;back;wait:6000");
            assertTrue("in the Inbox", app.shows("Keep this"));
            assertTrue("flagged on the server", mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUser(StartApp.USER))
                    .getMessages().get(0).getFlags().contains(jakarta.mail.Flags.Flag.FLAGGED));
            assertEquals(0, mail.getManagers().getImapHostManager().getFolder(mail.getUserManager().getUser(StartApp.USER), "Drafts").getMessageCount());
            app.play("tap:Keep this;wait:2000;tap:message_ops;tap:Delete");
            // a second on every clock at a time until the move is on the server, at most 30
            for (int i = 0; i < 30 && mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUser(StartApp.USER)).getMessageCount() > 0; i++) {
                app.play("wait:1000");
            }
            assertEquals("out of the Inbox", 0, mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUser(StartApp.USER)).getMessageCount());
            assertEquals("in the Trash", 1, mail.getManagers().getImapHostManager().getFolder(mail.getUserManager().getUser(StartApp.USER), "Trash").getMessageCount());
        } finally {
            mail.stop();
        }
    }
}

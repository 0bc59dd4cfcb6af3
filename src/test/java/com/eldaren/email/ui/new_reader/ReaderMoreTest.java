package com.eldaren.email.ui.new_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start command: the reader's More (overflow) and Move open on mail that the IMAP sync
 * has just brought in; Move lists the server's folders, and the folder picked there gets the mail on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderMoreTest {
    @Test
    public void moreAndMoveOpenOnFreshlySyncedMail() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            ReaderEmlAttachmentTest.deliverMailWithEml(mail);
            // a folder of the user's on the server, a target for Move
            GreenMailUser user = mail.getManagers().getUserManager().getUser(StartApp.USER);
            mail.getManagers().getImapHostManager().createMailbox(user, "Projects");
            StartApp app = new StartApp();
            app.start();
            app.play(ReaderEmlAttachmentTest.SETUP + ";tap:OK;tap:item_message;wait:2000;menu:more;back;menu:list_selection_move;wait:1000");
            assertEquals(ReaderActivity.class, app.top().getClass());
            assertTrue(app.shows("With files") && app.shows("Projects"));
            // the picked folder gets the mail on the server once the account's up-sync has run
            app.play("tap:Projects;wait:8000");
            assertEquals(1, mail.getManagers().getImapHostManager().getFolder(user, "Projects").getMessageCount());
        } finally {
            mail.stop();
        }
    }
}

/*
 * Checks that moving a message chosen in the home list files it into another IMAP folder on the
 * server. The test creates the target folder and one message on the server, then plays the account
 * setup and a long-press, Move and folder pick through StartApp. It lets the account's up-sync run
 * and then counts the messages in the server folder.
 */
package com.eldaren.email.ui.home;

import static com.eldaren.email.ui.home.HomeListActionsTest.upSync;
import static com.eldaren.email.ui.home.HomeListTest.SETUP;
import static com.eldaren.email.ui.home.HomeListTest.deliver;
import static com.eldaren.email.ui.home.HomeListTest.message;
import static com.eldaren.email.ui.home.HomeListTest.rows;
import static org.junit.Assert.assertEquals;

import cn.eldaren.himail.R;

import com.eldaren.email.StartApp;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A move from the list selection reaches the IMAP server. Its own class: the app's accounts stay for the tests of one class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMoveTest {
    @Test
    public void moveFromTheListReachesTheServer() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            // The folder has to exist on the server before the app starts, because the folder list
            // that Move opens is where the test taps Archive.
            mail.getManagers().getImapHostManager().createMailbox(mail.getUserManager().getUserByEmail(StartApp.USER), "Archive");
            deliver(mail, "bob@example.test", "Filed", 1);
            StartApp app = new StartApp();
            app.start();
            app.play(SETUP + ";back");
            // The long press selects the row, move_button opens the folder choice, and each wait
            // gives the UI time to show the next step before the following tap.
            app.play("long:item_message;tap:move_button;wait:1000;tap:Archive;wait:2000");
            // The server is read only after upSync, because until then the move may exist only in
            // the app.
            upSync(app);
            // A count of 1 means the one delivered message reached Archive.
            assertEquals(1, mail.getManagers().getImapHostManager()
                    .getFolder(mail.getUserManager().getUserByEmail(StartApp.USER), "Archive").getMessageCount());
        } finally {
            // The stop sits in finally so that a failed step or assertion does not leave the
            // servers running into the next test.
            mail.stop();
        }
    }
}

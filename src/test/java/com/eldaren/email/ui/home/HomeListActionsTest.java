package com.eldaren.email.ui.home;

import static com.eldaren.email.ui.home.HomeListTest.SETUP;
import static com.eldaren.email.ui.home.HomeListTest.deliver;
import static com.eldaren.email.ui.home.HomeListTest.flags;
import static com.eldaren.email.ui.home.HomeListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.eldaren.himail.R;

import com.eldaren.email.StartApp;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Flags;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Actions on home list rows reach the IMAP server: a row read sets \\Seen, a delete from the
 * selection takes the message off the server once the undo bar has gone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeListActionsTest {
    /** The account's up-sync runs 5 s (real time) after a change is recorded. */
    static void upSync(StartApp app) throws Exception {
        Thread.sleep(6000);
        app.play("wait:2000");
    }

    @Test
    public void readAndDeleteFromTheListReachTheServer() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            deliver(mail, "bob@example.test", "Keep", 3);
            deliver(mail, "carol@example.test", "Drop", 1);
            StartApp app = new StartApp();
            app.start();
            app.play(SETUP);
            // back takes away the first-run swipe guide that covers the list
            app.play("back");
            // the top row opened in the reader is read, on the server too
            app.play("tap:item_message;wait:2000;back");
            upSync(app);
            assertTrue(flags(mail, "Drop").contains(Flags.Flag.SEEN));
            assertFalse(flags(mail, "Keep").contains(Flags.Flag.SEEN));
            // a long press selects the row, Select all in the bar selects both and unselects
            // them again, back leaves the selection; delete from a new one, and the undo bar lets it go
            app.play("long:item_message;tap:checkmark_select_all");
            assertTrue(app.texts().contains("Selected 2"));
            app.play("tap:checkmark_select_all");
            assertTrue(app.texts().contains("Selected 0"));
            app.play("back");
            assertEquals(android.view.View.GONE, app.top().findViewById(R.id.footer_view).getVisibility());
            app.play("long:item_message;tap:delete_button;wait:8000");
            upSync(app);
            assertEquals(Arrays.asList("Keep"), rows(app));
            assertEquals(1, mail.getManagers().getImapHostManager()
                    .getInbox(mail.getUserManager().getUserByEmail(StartApp.USER)).getMessageCount());
        } finally {
            mail.stop();
        }
    }

}

package com.eldaren.email.ui.home;

import static com.eldaren.email.ui.home.HomeListTest.SETUP;
import static com.eldaren.email.ui.home.HomeListTest.deliver;
import static com.eldaren.email.ui.home.HomeListTest.message;
import static com.eldaren.email.ui.home.HomeListTest.rows;
import static org.junit.Assert.assertEquals;

import com.eldaren.email.StartApp;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Flags;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The list footer loads the mail received before the inbox's first sync window. Its own class: the app's accounts stay for the tests of one class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeLoadMoreTest {
    @Test
    public void loadMoreBringsMailOlderThanTheSyncWindow() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            deliver(mail, "bob@example.test", "Recent", 1);
            // received two months ago, beyond the inbox's first window
            mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUserByEmail(StartApp.USER))
                    .appendMessage(message("carol@example.test", StartApp.USER, "Old", 1440), new Flags(),
                            new Date(System.currentTimeMillis() - 1440 * 3600_000L));
            StartApp app = new StartApp();
            app.start();
            app.play(SETUP + ";back");
            assertEquals(Arrays.asList("Recent"), rows(app));
            app.play("tap:Message list load more 3month;wait:3000");
            assertEquals(Arrays.asList("Recent", "Old"), rows(app));
        } finally {
            mail.stop();
        }
    }
}

package com.eldaren.email.ui.home;

import static com.eldaren.email.ui.home.HomeListTest.SETUP;
import static com.eldaren.email.ui.home.HomeListTest.deliver;
import static com.eldaren.email.ui.home.HomeListTest.flags;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Flags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A short swipe reaches a side's first action (job 18): 100 dp rightward marks the row read, not
 * flagged; 100 dp leftward opens the action list, which offers reply and forward.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeListShortSwipeTest {
    @Test
    public void shortSwipesReachTheFirstActions() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            deliver(mail, "ann@example.test", "First note", 2);
            deliver(mail, "bob@example.test", "Second note", 1);
            StartApp app = new StartApp();
            app.start();
            app.play(SETUP + ";back;swipe:Second note=right,100dp;wait:8000;swipe:First note=100dp;wait:2000");
            assertTrue(flags(mail, "Second note").contains(Flags.Flag.SEEN));
            assertFalse(flags(mail, "Second note").contains(Flags.Flag.FLAGGED));
            String texts = app.texts();
            assertTrue(texts.contains("Mark flag action"));
            // a plain mail may be answered: reply and forward are offered
            assertTrue(texts.contains("Reply action") && texts.contains("Forward action"));
        } finally {
            mail.stop();
        }
    }
}

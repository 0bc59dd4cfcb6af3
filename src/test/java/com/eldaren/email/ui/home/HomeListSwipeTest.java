/*
 * Swipes a home list row to the right on an IMAP account set up through the UI against GreenMail,
 * then checks the message's FLAGGED flag on the server both before and after the delay that lets
 * the change be sent.
 */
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
 * A finger drawn right across a home list row runs the last right-swipe action it passes (flag),
 * which reaches the IMAP server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeListSwipeTest {
    @Test
    public void swipeRightAcrossTheRowFlagsIt() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            deliver(mail, "bob@example.test", "Swiped", 2);
            StartApp app = new StartApp();
            app.start();
            app.play(SETUP + ";back");
            app.play("swipe:item_message=right;wait:1000");
            // One second after the swipe the server has no flag yet, so the change is not sent at
            // once.
            assertFalse(flags(mail, "Swiped").contains(Flags.Flag.FLAGGED));
            // Real time passes here, then a further app wait, before the flag is expected on the
            // server.
            Thread.sleep(6000);
            app.play("wait:2000");
            assertTrue(flags(mail, "Swiped").contains(Flags.Flag.FLAGGED));
        } finally {
            mail.stop();
        }
    }
}

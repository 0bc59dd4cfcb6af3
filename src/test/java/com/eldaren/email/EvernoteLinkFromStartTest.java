package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import com.eldaren.email.ui.new_reader.ReaderActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A note's back-link opened from another app (README "Start", view step) opens the message it names. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EvernoteLinkFromStartTest {
    @Test
    public void backLinkOpensTheMessage() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            mail.getUserManager().getUser(StartApp.USER).deliver(GreenMailUtil.newMimeMessage("From: ann@example.test\r\nTo: " + StartApp.USER
                    + "\r\nSubject: Kept in a note\r\nMessage-ID: <note-1@example.test>\r\n\r\nThe note links here.\r\n"));
            StartApp app = new StartApp();
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";view:9mail://open_message?email_address=" + StartApp.USER
                    + "&messageId=%3Cnote-1%40example.test%3E;wait:2000");
            assertTrue("the reader shows the linked message", app.top() instanceof ReaderActivity && app.shows("Kept in a note"));
        } finally {
            mail.stop();
        }
    }
}

package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A saved draft from the start command (job 28, edit draft): opened from Drafts it comes back in
 * the composer, is sent as edited, and the Drafts title no longer counts it. A text-only draft
 * that came from the server's Drafts opens with its body. Opened drafts left unedited close on
 * back without asking, one discarded stays stored, and a reopened draft's signature keeps its
 * own line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftSendFromStartTest {
    @Test
    public void aSavedDraftIsEditedSentAndLeavesTheDraftsCount() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.mail = mail;
            app.start();
            app.play("file:Drafts|" + StartApp.USER + "|Letter to the landlord|The heating fails again;" + SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;tap:Compose;wait:2000;type:msg_to=bob@example.test,"
                    + ";type:msg_subject=Plan;type:msg_body_text=Bring the keys;back;tap:Save as draft action;wait:3000;drawer;tap:Drafts;wait:3000");
            assertTrue(app.shows("(2)"));
            // back with nothing edited closes an opened draft without asking; Discard keeps it as stored
            app.play("tap:Letter to the landlord;wait:3000;back;tap:Plan;wait:3000");
            // the stored body's last line and the signature stay apart
            assertTrue(app.texts(), app.shows("Bring the keys\n"));
            app.play("back");
            assertTrue(app.texts(), app.shows("(2)"));
            app.play("tap:Plan;wait:3000;type:msg_subject=Plan B;back;tap:Discard message action;wait:3000");
            assertTrue(app.texts(), app.shows("(2)") && !app.shows("Plan B"));
            app.play("tap:Plan;wait:3000;type:msg_subject=Plan for Friday;menu:menu_send;wait:15000");
            // the saved draft was appended to the server's Drafts first; the sent mail follows
            boolean sent = false;
            for (jakarta.mail.internet.MimeMessage message : mail.getReceivedMessages()) {
                sent |= "Plan for Friday".equals(message.getSubject());
            }
            assertTrue(sent);
            assertTrue(app.shows("(1)"));
            app.play("tap:Letter to the landlord;wait:3000");
            assertTrue(app.texts(), app.shows("The heating fails again"));
        } finally {
            mail.stop();
        }
    }
}

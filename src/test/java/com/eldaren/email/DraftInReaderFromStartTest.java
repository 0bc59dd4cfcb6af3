/*
 * Sends a mail into the user's mailbox over SMTP, opens it, saves a draft reply from the
 * conversation, reopens the conversation to find the draft header, then edits and sends the draft.
 * The server's received messages confirm the reply went out.
 */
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
 * A draft reply saved in a conversation shows in the reader under the draft header,
 * whose edit button opens it in the composer, from where it is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftInReaderFromStartTest {
    @Test
    public void draftReplyInTheConversationIsEditedAndSent() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            // Sent before the app starts, so it is the server's first received message, at index
            // 0.
            GreenMailUtil.sendTextEmail(StartApp.USER, "friend@example.test", "Lunch plans", "Shall we meet at noon?", mail.getSmtp().getServerSetup());
            StartApp app = new StartApp();
            app.start();
            // Back from the composer brings up the save choice; saving as draft and reopening the
            // conversation is what should make the draft header show.
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;pull;wait:3000;tap:Lunch plans;wait:3000;tap:Conversation reply;wait:2000;type:msg_body_text=Noon works for me"
                    + ";back;tap:Save as draft action;wait:3000;back;tap:Lunch plans;wait:3000");
            assertTrue(app.shows("Message header draft"));
            app.play("tap:message_header_edit_draft;wait:2000;tap:Send;wait:5000");
            // Index 1 is the reply, following the first mail; its subject gains the "Re: " prefix.
            assertEquals("Re: Lunch plans", mail.getReceivedMessages()[1].getSubject());
        } finally {
            // Stops the servers even if sending or an assertion fails.
            mail.stop();
        }
    }
}

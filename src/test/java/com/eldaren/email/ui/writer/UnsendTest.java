/*
 * Starts the app, writes a message, sends it and at once taps the close button of the unsend hint,
 * then waits eight seconds. Passing needs the server to have received nothing and the drafts
 * mailbox, type 3, to hold exactly that message.
 */
package com.eldaren.email.ui.writer;

import static org.junit.Assert.assertEquals;

import com.eldaren.email.StartApp;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.ui.new_reader.ReaderEmlAttachmentTest;
import com.icegreen.greenmail.util.GreenMail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start command: a mail sent from the composer waits while the unsend hint shows; its
 * close button takes the mail back into the drafts, and nothing reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnsendTest {
    @Test
    public void closingTheUnsendHintKeepsTheMailInTheDrafts() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            // The close tap follows menu_send with no wait, so it lands while the hint is still
            // showing; the 8000 ms wait afterwards gives any delayed send time to happen.
            app.play(ReaderEmlAttachmentTest.SETUP + ";back;tap:Compose;wait:2000;type:msg_to=bob@example.test,;type:msg_subject=Undo me"
                    + ";type:msg_body_text=Please stay;menu:menu_send;tap:fake_toast_close_button;wait:8000");
            assertEquals(0, mail.getReceivedMessages().length);
            Account2 account = (Account2) MailStore.getInstance().getAccountByEmail(StartApp.USER);
            List<String> drafts = new ArrayList<>();
            for (MailMessage draft : account.findMailboxByType(3).getMessages()) {
                drafts.add(draft.getSubject());
            }
            // Comparing the list's text checks count and subject at once: it matches only when the
            // drafts hold this single message.
            assertEquals("[Undo me]", drafts.toString());
        } finally {
            mail.stop();
        }
    }
}

/*
 * Sends one message through the app's scripted UI against the GreenMail servers, then checks where
 * the sent copy was stored: the server must have received exactly one message, and among the
 * account's mailboxes only the one whose subject is "Sent" may hold a message.
 */
package com.eldaren.email.send;

import static org.junit.Assert.assertEquals;

import com.eldaren.email.StartApp;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.ui.new_reader.ReaderEmlAttachmentTest;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start command (job 35): with the provider's folders on the server (Sent, Drafts, Trash,
 * Junk), a sent message's copy is kept in the account's mailbox of the server's Sent folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SentCopyFromStartTest {
    @Test
    public void theSentCopyIsKeptInTheServersSentFolder() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            // The script runs the shared setup steps, composes a message to one recipient with a
            // subject, sends it from the menu and waits five seconds for the send and the copy to
            // finish.
            app.play(ReaderEmlAttachmentTest.SETUP + ";tap:OK;tap:Compose;wait:2000;type:msg_to=bob@example.test,"
                    + ";type:msg_subject=Copy kept;menu:menu_send;wait:5000");
            assertEquals(1, mail.getReceivedMessages().length);
            Account2 account = (Account2) MailStore.getInstance().getAccountByEmail(StartApp.USER);
            for (Object folder : account.getSubfolders()) {
                Mailbox mailbox = (Mailbox) folder;
                // Each mailbox's subject is the assertion message, so a failure names the folder
                // whose count was wrong; "Sent" must count 1 and every other subfolder 0.
                assertEquals(mailbox.getSubject(), "Sent".equals(mailbox.getSubject()) ? 1 : 0, mailbox.getTotalCount());
            }
        } finally {
            // The servers are stopped even when an assertion fails, so they do not outlive the
            // test.
            mail.stop();
        }
    }
}

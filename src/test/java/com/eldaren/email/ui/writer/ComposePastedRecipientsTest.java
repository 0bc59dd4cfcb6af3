package com.eldaren.email.ui.writer;

import static org.junit.Assert.assertEquals;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.new_reader.ReaderEmlAttachmentTest;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start command: a known sender that a typed prefix offers in To is added with a tap on the suggestion,
 * and two addresses pasted into To at once are both sent to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposePastedRecipientsTest {
    @Test
    public void bothPastedAddressesAreSentTo() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            GreenMailUtil.sendTextEmail(StartApp.USER, "Sondre Lie <sondre@example.test>", "Hello", "Hi", mail.getSmtp().getServerSetup());
            app.start();
            app.play(ReaderEmlAttachmentTest.SETUP + ";tap:OK;tap:Compose;wait:2000"
                    + ";type:msg_to=Son;tap:Sondre Lie;type:msg_to=ann@example.test,bob@example.test"
                    + ";type:msg_subject=To both;menu:menu_send;wait:5000");
            MimeMessage[] received = mail.getReceivedMessages();
            // the delivered mail, then the sent one in each recipient's inbox
            assertEquals(4, received.length);
            assertEquals("[Sondre Lie <sondre@example.test>, ann@example.test, bob@example.test]", Arrays.toString(received[3].getAllRecipients()));
        } finally {
            mail.stop();
        }
    }
}

package com.eldaren.email.ui.writer;

import static org.junit.Assert.assertEquals;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.new_reader.ReaderEmlAttachmentTest;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** From the start command: two addresses pasted into To at once are both sent to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposePastedRecipientsTest {
    @Test
    public void bothPastedAddressesAreSentTo() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            app.play(ReaderEmlAttachmentTest.SETUP + ";tap:OK;tap:Compose;wait:2000;type:msg_to=ann@example.test,bob@example.test"
                    + ";type:msg_subject=To both;menu:menu_send;wait:5000");
            MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(2, received.length);
            assertEquals("[ann@example.test, bob@example.test]", Arrays.toString(received[0].getAllRecipients()));
        } finally {
            mail.stop();
        }
    }
}

/*
 * Starts the whole app against StartApp's mail servers, saves a signature through the account
 * settings screens, then opens the composer and sends one message. Each play string is a sequence
 * of steps separated by semicolons and run in order, with wait steps giving asynchronous work
 * time. The checks read the composer screen and then the single message GreenMail receives.
 */
package com.eldaren.email.ui.writer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.eldaren.himail.R;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.new_reader.ReaderEmlAttachmentTest;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start command: the composer shows the signature saved in the account settings as text, its row offers the
 * signature picker, and the sent mail carries the signature and only the headers the user chose
 * (normal importance, no sensitivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeSignatureTest {
    @Test
    public void sentMailCarriesTheSignatureAndNoUnchosenHeaders() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            // The signature is saved from the settings dialog before Compose is tapped, so the
            // composer that opens afterwards is the one expected to show it.
            app.play(ReaderEmlAttachmentTest.SETUP + ";key:MENU;tap:Setting actionbar title;wait:1000;tap:Example;wait:1000"
                    + ";tap:account_setting_signature;wait:500;type:editor=Ann Lee, Tea Shop;tap:Dialog positive label;wait:500"
                    + ";back;back;wait:1000;tap:OK;tap:Compose;wait:2000");
            assertTrue("the signature saved in the account settings", app.shows("Ann Lee, Tea Shop"));
            assertTrue("the signature row shows as text", !app.shows("<jade-p"));
            app.play("tap:body_editor_signature");
            // isShown is true only when the picker and all its ancestors are visible, so this
            // shows the tap actually opened it.
            assertTrue(app.top().findViewById(R.id.body_editor_pick_signature).isShown());

            app.play("type:msg_to=bob@example.test,;type:msg_subject=Hi there;type:msg_body_text=Body words;menu:menu_send;wait:5000");
            MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(1, received.length);
            String body = String.valueOf(received[0].getContent());
            assertTrue(body, body.contains("Body words") && body.contains("Ann Lee, Tea Shop"));
            // getHeader returns every value of the header, so this requires exactly one Importance
            // header with the value normal.
            assertArrayEquals(new String[]{"normal"}, received[0].getHeader("Importance"));
            // getHeader returns null when the header is absent altogether.
            assertNull(received[0].getHeader("Sensitivity"));
        } finally {
            mail.stop();
        }
    }
}

package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A malformed recipient (job 35) is drawn as an invalid token, whose menu offers no new contact, and
 * is refused in the composer with the recipient error, not sent to fail at the server with "503 RCPT
 * command(s) required".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MalformedRecipientFromStartTest {
    @Test
    public void aMalformedAddressIsRefused() throws Exception {
        StartApp app = new StartApp();
        app.mail = StartApp.servers();
        try {
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";back;tap:Compose;wait:2000;type:msg_to=pavel.k@@example,"
                    + ";type:msg_subject=Trip notes;tap:recipient_editor#1");
            String texts = app.texts();
            assertTrue(texts, texts.contains("Remove") && !texts.contains("Contact options create new"));
            app.play("back;menu:menu_send;wait:3000");
            texts = app.texts();
            assertTrue(texts, texts.contains("== toast: Toast recipient error"));
            assertEquals(0, app.mail.getReceivedMessages().length);
        } finally {
            app.mail.stop();
        }
    }
}

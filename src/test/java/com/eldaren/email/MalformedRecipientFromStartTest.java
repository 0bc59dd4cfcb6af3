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
 * command(s) required"; texts lists its toast after that of an earlier send with no recipient,
 * each toast since the previous texts.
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
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";back;tap:Compose;wait:2000;menu:menu_send;type:msg_to=pavel.k@@example,"
                    + ";type:msg_subject=Trip notes;menu:menu_send;wait:3000");
            String texts = app.texts();
            // each toast since the last look, oldest first: the empty recipients', then the malformed address's
            assertTrue(texts, texts.contains("== toast: Toast recipient empty\n== toast: Toast recipient error"));
            app.play("tap:recipient_editor#1");
            texts = app.texts();
            assertTrue(texts, texts.contains("Remove") && !texts.contains("Contact options create new"));
            assertEquals(0, app.mail.getReceivedMessages().length);
        } finally {
            app.mail.stop();
        }
    }
}

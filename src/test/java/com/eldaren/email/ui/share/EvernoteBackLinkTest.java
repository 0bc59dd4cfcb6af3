/*
 * Builds a back-link URI to one delivered message, hands it to the app as a view intent once the
 * account is set up, and checks that the reader opens on that message. The message's Message-ID,
 * read from the mail server, is the link's key, so the link only works after setup has synced that
 * message. The try/finally stops the mail servers even when an assertion fails.
 */
package com.eldaren.email.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.new_reader.ReaderActivity;
import com.eldaren.email.ui.new_reader.ReaderEmlAttachmentTest;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** From the start command: a note's back-link 9mail://open_message opens the linked message in the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EvernoteBackLinkTest {
    @Test
    public void backLinkOpensTheMessage() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            ReaderEmlAttachmentTest.deliverMailWithEml(mail);
            // The first received message is the one just delivered, so its Message-ID is the value
            // the link must carry to find it again.
            String messageId = mail.getReceivedMessages()[0].getMessageID();
            StartApp app = new StartApp();
            app.start();
            app.play(ReaderEmlAttachmentTest.SETUP);
            Uri link = new Uri.Builder().scheme("9mail").authority("open_message")
                    .appendQueryParameter("email_address", StartApp.USER).appendQueryParameter("messageId", messageId).build();
            // the link tapped in the note app, resolved through the manifest's filters
            app.play("view:" + link + ";wait:2000");
            assertEquals(ReaderActivity.class, app.top().getClass());
            // The reader must show this message's subject, not just any reader screen.
            assertTrue(app.shows("With files"));
        } finally {
            mail.stop();
        }
    }
}

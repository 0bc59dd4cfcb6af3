/*
 * With the shadowed microphone, opens the composer's record attachment, holds the record button
 * for 2500 ms and sends the message. The received message must be multipart with exactly two
 * parts, the second being a non-empty file whose name begins with the recording prefix.
 */
package com.eldaren.email.ui.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.new_reader.ReaderEmlAttachmentTest;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jakarta.mail.internet.MimeMultipart;

/**
 * From the start command (job 37, voice): a press too short to record is refused, a longer one
 * leaves a recording that is attached and sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class, shadows = StartApp.Microphone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceRecordFromStartTest {
    @Test
    public void aRecordingIsAttachedAndSent() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            // The long step holds the button down for 2500 ms, long enough to leave a recording.
            app.play(ReaderEmlAttachmentTest.SETUP + ";tap:OK;tap:Compose;wait:2000;tap:iv_add_attachment;wait:500;tap:Add attachment record"
                    + ";wait:1000;long:audio_record_btn=2500;wait:1000"
                    + ";type:msg_to=bob@example.test,;type:msg_subject=Listen;menu:menu_send;wait:5000");
            assertEquals(1, mail.getReceivedMessages().length);
            MimeMultipart parts = (MimeMultipart) mail.getReceivedMessages()[0].getContent();
            // Index 0 is the message text and index 1 the recording; a third part would mean
            // something else was attached.
            assertEquals(2, parts.getCount());
            assertTrue(parts.getBodyPart(1).getFileName(), parts.getBodyPart(1).getFileName().startsWith("JadeAudio_"));
            // getSize is -1 when the size is unknown, so this also fails if the recording's size
            // cannot be read.
            assertTrue(parts.getBodyPart(1).getSize() > 0);
        } finally {
            mail.stop();
        }
    }
}

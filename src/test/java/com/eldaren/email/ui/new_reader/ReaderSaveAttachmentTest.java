/*
 * Plays setup and opens the reader on the mail from ReaderEmlAttachmentTest. It downloads
 * notes.txt, saves it from the attachment's long-press action through the file chooser, and reads
 * the file back from external storage.
 */
package com.eldaren.email.ui.new_reader;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.eldaren.email.StartApp;
import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** From the start command: an attachment downloaded in the reader, then saved through the file chooser, is written. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderSaveAttachmentTest {
    @Test
    public void downloadedAttachmentIsSaved() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            ReaderEmlAttachmentTest.deliverMailWithEml(mail);
            StartApp app = new StartApp();
            app.start();
            // The tap on notes.txt downloads it, and the long press then offers the save action.
            // The chooser's save writes the file to the folder that the chooser shows.
            app.play(ReaderEmlAttachmentTest.SETUP + ";tap:OK;tap:item_message;wait:3000;tap:notes.txt;wait:3000;long:notes.txt;wait:500"
                    + ";tap:Attachment action save;wait:1000;tap:Chooser file list save;wait:3000");
            // The expected file is notes.txt under the external storage root, keeping the
            // attachment's own name.
            File saved = new File(Environment.getExternalStorageDirectory(), "notes.txt");
            // When the file is missing, the compared value becomes "nothing saved", so the failure
            // names the cause instead of throwing from readAllBytes. The bytes read back must
            // equal the "my notes" text of the attachment.
            assertEquals("my notes", saved.exists() ? new String(Files.readAllBytes(saved.toPath()), "UTF-8") : "nothing saved");
        } finally {
            mail.stop();
        }
    }
}

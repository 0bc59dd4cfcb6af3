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

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/** From the start command: two files added through the composer's file chooser are both listed and sent, each with its own content. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeAttachFilesTest {
    @Test
    public void twoChosenFilesAreSent() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            app.play("push:pom.xml;push:README.md;" + ReaderEmlAttachmentTest.SETUP + ";tap:OK;tap:Compose;wait:2000;tap:iv_add_attachment;wait:500;texts;tap:Add attachment file;wait:1000;tap:Download;wait:500"
                    + ";tap:pom.xml;tap:README.md;tap:Chooser file list complete;wait:1000");
            // the composer's attachment list shows both chosen files
            assertTrue(app.shows("pom.xml") && app.shows("README.md"));
            app.play("type:msg_to=bob@example.test,;type:msg_subject=Two files;menu:menu_send;wait:5000");
            MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(1, received.length);
            MimeMultipart parts = (MimeMultipart) received[0].getContent();
            assertEquals(3, parts.getCount());
            // the two chosen files, in whichever order the chooser hands them back, each with its own content
            for (int i = 1; i <= 2; i++) {
                String name = parts.getBodyPart(i).getFileName();
                assertEquals(name, new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(name)), "UTF-8"),
                        new String(parts.getBodyPart(i).getInputStream().readAllBytes(), "UTF-8"));
            }
            assertEquals(2, new java.util.HashSet<>(java.util.Arrays.asList(parts.getBodyPart(1).getFileName(), parts.getBodyPart(2).getFileName())).size());
        } finally {
            mail.stop();
        }
    }
}

package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Opening a downloaded attachment from the reader (README "Start"): the app hands the file to a
 * viewer app, and texts shows what it handed on, whole: a text file's closing newlines included.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentViewFromStartTest {
    @Test
    public void attachmentGoesToAViewer() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            File plan = new File(Files.createTempDirectory("att").toFile(), "plan.txt");
            Files.write(plan.toPath(), "Plan for Friday\n\n\n".getBytes());
            StartApp app = new StartApp();
            app.mail = mail;
            app.start();
            // the first tap downloads it, the second opens it
            app.play("deliver:ann@example.test|Files for you|See attached|" + plan + ";" + SettingsFromStartTest.MANUAL_SETUP
                    + ";tap:OK;tap:item_message;wait:3000;tap:plan.txt;wait:3000;tap:plan.txt;wait:2000");
            String texts = app.texts();
            assertTrue(texts, texts.contains("== to another app: android.intent.action.VIEW | type text/plain")
                    && texts.contains("stream plan.txt 18 B"));
        } finally {
            mail.stop();
        }
    }
}

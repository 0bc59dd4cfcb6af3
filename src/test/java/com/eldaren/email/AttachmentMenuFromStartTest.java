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
 * A finger held on an attachment not yet downloaded, in the reader (README "Start"): the menu
 * offers to download them all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentMenuFromStartTest {
    @Test
    public void heldFingerOnAFileNotYetDownloadedOffersTheDownload() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            File dir = Files.createTempDirectory("att").toFile();
            File plan = new File(dir, "plan.txt");
            File notes = new File(dir, "notes.txt");
            Files.write(plan.toPath(), "Plan for Friday".getBytes());
            Files.write(notes.toPath(), "Notes".getBytes());
            StartApp app = new StartApp();
            app.mail = mail;
            app.start();
            // held on the tile's name, which shows only when the reader's grid holds the tile whole
            app.play("deliver:ann@example.test|Files for you|See attached|" + plan + "," + notes + ";" + SettingsFromStartTest.MANUAL_SETUP
                    + ";tap:OK;tap:item_message;wait:3000;long:plan.txt;wait:1000");
            String texts = app.texts();
            assertTrue(texts, texts.contains("== dialog") && texts.contains("Download all 2 attachments"));
        } finally {
            mail.stop();
        }
    }
}

/*
 * Checks that tapping the second of two audio attachments plays only that one. Two WAV files are
 * written to a temporary directory and delivered in one message, the account is set up by hand,
 * and the message is opened before the second voice attachment is tapped. The console output of
 * the "storage" step is then captured, and it must name second.wav and not first.wav.
 */
package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 34: of two audio attachments, tap:voice_attachments#2 plays the second (its copy is saved for playing). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceAttachmentNthFromStartTest {
    @Test
    public void secondMemoPlays() throws Exception {
        StartApp app = new StartApp();
        app.mail = StartApp.servers();
        try {
            // The files hold only zero bytes, and their names are what the final assertion tells
            // apart.
            File dir = Files.createTempDirectory("memo").toFile();
            Files.write(new File(dir, "first.wav").toPath(), new byte[2000]);
            Files.write(new File(dir, "second.wav").toPath(), new byte[3000]);
            app.start();
            // The mail is delivered before the manual setup, so it is already waiting on the
            // server when the account first syncs. The "#2" picks the second of the voice
            // attachment rows.
            app.play("deliver:ann@example.test|Memos|Two|" + dir + "/first.wav," + dir + "/second.wav;" + SettingsFromStartTest.MANUAL_SETUP
                    + ";tap:OK;tap:item_message;wait:3000;tap:voice_attachments#2;wait:1000");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream console = System.out;
            // Autoflush is on, so every line the storage step prints reaches the buffer before the
            // check reads it.
            System.setOut(new PrintStream(out, true));
            try {
                app.play("storage");
            } finally {
                // Restoring System.out in finally keeps a failing step from leaving the console
                // redirected for later tests.
                System.setOut(console);
            }
            // The whole captured output is the failure message, so a failing run shows what was
            // printed.
            assertTrue(out.toString(), out.toString().contains("second.wav") && !out.toString().contains("first.wav"));
        } finally {
            app.mail.stop();
        }
    }
}

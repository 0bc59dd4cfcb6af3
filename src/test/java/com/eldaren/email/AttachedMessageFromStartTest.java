/*
 * Writes a multipart mail to a temporary file whose second part is a whole message, delivers it,
 * downloads and opens that part from the reader, and checks the screen's text. The outer mail is
 * from one sender and the inner one from another, so seeing the inner sender and its date proves
 * the attached message itself was rendered, not the outer mail.
 */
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
 * An attached message (a bare message/rfc822 part) opened from the reader (README "Start"): it
 * shows its own sender, date, subject and text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachedMessageFromStartTest {
    @Test
    public void attachedMessageOpensWhole() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            File eml = new File(Files.createTempDirectory("rfc822").toFile(), "forward.eml");
            // Lines are joined with CRLF as mail requires; the closing empty string leaves a line
            // break after the final boundary. The message/rfc822 part has only its content type as
            // part header, and its body is the inner mail with its own From, Subject and Date.
            Files.write(eml.toPath(), String.join("\r\n", "From: Carol Reed <carol@example.test>", "To: " + StartApp.USER,
                    "Subject: A forwarded note", "MIME-Version: 1.0", "Content-Type: multipart/mixed; boundary=\"b\"", "",
                    "--b", "Content-Type: text/plain", "", "See below.", "--b", "Content-Type: message/rfc822", "",
                    "From: Dan Hill <dan@example.test>", "Subject: Budget for March", "Date: Mon, 14 Dec 2026 09:30:00 +0000",
                    "", "The March budget is agreed.", "--b--", "").getBytes());
            StartApp app = new StartApp();
            app.mail = mail;
            app.start();
            // the first tap downloads the attached message, the second opens it
            app.play("deliver:" + eml + ";" + SettingsFromStartTest.MANUAL_SETUP
                    + ";tap:OK;tap:item_message;wait:3000;tap:part2;wait:3000;tap:part2;wait:3000");
            // The whole screen text is passed as the assertion message, so a failure shows what
            // was actually rendered.
            String texts = app.texts();
            // The Date header 14 Dec 2026 09:30 +0000 must appear as "Dec 14, 2026" on the line
            // after the inner sender's name.
            assertTrue(texts, texts.contains("Dan Hill\nDec 14, 2026")
                    && texts.contains("[page] Budget for March The March budget is agreed."));
        } finally {
            // Stops the servers in every case, including a failed assertion.
            mail.stop();
        }
    }
}

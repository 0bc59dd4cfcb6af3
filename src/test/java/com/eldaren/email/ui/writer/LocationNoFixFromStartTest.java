package com.eldaren.email.ui.writer;

import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.new_reader.ReaderEmlAttachmentTest;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start command (job 37, location): without a position fix the composer's location
 * lookup ends as a failed one (a timeout, the GPS left waiting), not as "no permission".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationNoFixFromStartTest {
    @Test
    public void noFixEndsAsATimeout() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            app.play(ReaderEmlAttachmentTest.SETUP + ";tap:OK;tap:Compose;wait:2000;tap:iv_add_attachment;wait:500;tap:Add attachment location;wait:16000");
            String texts = app.texts();
            assertTrue(texts, texts.contains("== toast: Location timeout"));
        } finally {
            mail.stop();
        }
    }
}

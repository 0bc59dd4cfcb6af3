/*
 * Sets an account up by hand, then shares two temporary files and a text into the app. It checks
 * that the composer is the top screen, shows the text and lists both files in its attachment grid.
 */
package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import cn.eldaren.himail.R;
import com.eldaren.email.ui.writer.MessageCompose;
import com.icegreen.greenmail.util.GreenMail;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Another app shares two files and a text (README "Start", share step): the composer opens with them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareToMailFromStartTest {
    @Test
    public void sharedFilesOpenTheComposer() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            // Both files get content first, and the share step passes their paths joined by a
            // comma, with the text after the bar.
            File plan = File.createTempFile("plan", ".txt");
            File sheet = File.createTempFile("sheet", ".csv");
            Files.write(plan.toPath(), "Plan for Friday".getBytes());
            Files.write(sheet.toPath(), "a,b\n1,2\n".getBytes());
            StartApp app = new StartApp();
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";share:" + plan + "," + sheet + "|See these;wait:2000");
            assertTrue("the composer has the text", app.top() instanceof MessageCompose && app.shows("See these"));
            // The grid's adapter count is the number of attachments, so 2 matches the two shared
            // files.
            assertEquals("both files attached", 2, ((RecyclerView) app.top().findViewById(R.id.msg_attachment_grid)).getAdapter().getItemCount());
        } finally {
            mail.stop();
        }
    }
}

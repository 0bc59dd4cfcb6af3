package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 19: on an empty folder, pull pulls its list (the empty view) and syncs it, and a tap on the
 * folder's name opens the home list's drop-down, whose attachment row opens the attachment list;
 * its first row brings the folder's mail back (the home list is hidden under the attachment list,
 * not replaced). In the attachment list a held tile's footer button forwards the file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeDropdownFromStartTest {
    @Test
    public void pullSyncsAndTapOpensTheDropDown() throws Exception {
        StartApp app = new StartApp();
        app.mail = StartApp.servers();
        try {
            File plan = new File(Files.createTempDirectory("att").toFile(), "plan.txt");
            Files.write(plan.toPath(), "Plan for Friday".getBytes());
            app.start();
            app.play("deliver:ann@example.test|Files for you|See attached|" + plan + ";" + SettingsFromStartTest.MANUAL_SETUP + ";back;drawer;tap:Drafts;wait:2000;file:Drafts|ann@example.test|Filed draft|Hi;pull;wait:5000");
            String texts = app.texts();
            assertTrue(texts, texts.contains("Filed draft") && !texts.contains("== popup"));
            app.play("tap:Drafts;wait:500;tap:Actionbar dropdown menu attachment;wait:2000");
            assertTrue(((android.support.v4.app.FragmentActivity) app.top()).getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof com.eldaren.email.ui.home.AttachmentListFragment && f.isVisible()));
            // Forward, beside Download and Save in the selection's footer, takes its own tap: the composer opens with the file
            app.play("long:plan.txt;wait:500;tap:Forward attachment;wait:2000");
            assertTrue(app.texts(), app.top() instanceof com.eldaren.email.ui.writer.MessageCompose && app.shows("plan.txt"));
            app.play("back;wait:1000");
            // back to the folder's mail from the attachment list: the home list shows its rows again
            app.play("tap:dropdown_spinner;wait:500;tap:Drafts;wait:2000");
            assertTrue(app.texts(), app.shows("Filed draft"));
        } finally {
            app.mail.stop();
        }
    }
}

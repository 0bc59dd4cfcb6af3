/*
 * Plays the app from its start through a scripted series of taps to the About screen, then checks
 * that the version shown equals the build-info text up to its first underscore. The mail servers
 * that StartApp.servers starts are stopped in the finally block, so a failed step still frees
 * them.
 */
package com.eldaren.email.ui.setting;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.new_reader.ReaderEmlAttachmentTest;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start command (job 50): About, opened from the settings, shows the package's version,
 * the one that its build info (AppRuntime's version name) begins with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutFromStartTest {
    @Test
    public void aboutShowsTheVersionOfItsBuildInfo() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            // After the shared setup steps, the script dismisses a dialog with OK, opens the home
            // overflow menu, then Settings and About, waiting a second for each screen to settle.
            app.play(ReaderEmlAttachmentTest.SETUP + ";tap:OK;menu:home_more;tap:Setting actionbar title;wait:1000;tap:settings_about;wait:1000");
            String version = ((TextView) app.top().findViewById(R.id.tv_about_version)).getText().toString();
            String build = ((TextView) app.top().findViewById(R.id.about_build_info)).getText().toString();
            // A build text of "3.2.1_xyz" must match a version of "3.2.1". With no underscore,
            // indexOf gives -1 and substring throws before the assertion runs; the full build text
            // is the failure message.
            assertEquals(build, version, build.substring(0, build.indexOf('_')));
        } finally {
            mail.stop();
        }
    }
}

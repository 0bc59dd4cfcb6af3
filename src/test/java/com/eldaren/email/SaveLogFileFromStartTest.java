/*
 * Sets an account up by hand, opens Settings from the home overflow and taps the save-log row. It
 * then checks that the log file in the app's external files directory has content and that the
 * latest toast ends with that file's name.
 */
package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import cn.eldaren.himail.R;
import com.icegreen.greenmail.util.GreenMail;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings' "save log file" from the README start, with storage mounted: the log is written to
 * the app's external files and the toast names the file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLogFileFromStartTest {
    @Test
    public void saveLogFileWritesTheLogAndSaysSo() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;menu:home_more;tap:" + app.top().getString(R.string.setting_actionbar_title)
                    + ";tap:save_logfile_tosdcard");
            // getExternalFilesDir(null) is the app-specific root directory with no type subfolder,
            // so the file is looked for directly under it.
            File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "HiMail_LocalErrorLog.txt");
            // File.length() returns 0 for a file that doesn't exist, so this one check fails both
            // when nothing was written and when the file is empty.
            assertTrue(log.length() > 0);
            assertTrue(((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message))
                    .getText().toString().endsWith(log.getName()));
        } finally {
            mail.stop();
        }
    }
}

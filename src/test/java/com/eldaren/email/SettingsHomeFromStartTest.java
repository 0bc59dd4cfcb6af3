package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.eldaren.himail.R;
import com.eldaren.email.ui.setup.SetupActivity;
import com.icegreen.greenmail.util.GreenMail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Settings home from the README start (home overflow, Settings): one bar, and its add-account
 * row opens the setup, which refuses an address already set up.
 * (An account set up here stays in the app's singletons, so the test has its class's JVM alone.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsHomeFromStartTest {
    @Test
    public void oneBarAndTheAddAccountRowOpensTheSetup() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;menu:home_more;tap:" + app.top().getString(R.string.setting_actionbar_title));
            // the screen's own bar with its title, and no window bar with the app's name above it
            assertTrue(app.shows(app.top().getString(R.string.settings_activity_title)));
            assertFalse(app.shows(app.top().getString(R.string.app_name)));
            app.play("tap:" + app.top().getString(R.string.general_preference_add_account_title) + ";type:account_email=" + StartApp.USER
                    + ";type:account_password_editor=" + StartApp.PASSWORD + ";tap:next;wait:3000");
            assertEquals(SetupActivity.class, app.top().getClass());
            assertTrue(app.shows(app.top().getString(R.string.account_duplicate_dlg_message_fmt)));
        } finally {
            mail.stop();
        }
    }
}

package com.eldaren.email;

import static org.junit.Assert.assertEquals;

import cn.eldaren.himail.R;
import com.eldaren.email.ui.home.HomeActivity;
import com.eldaren.email.ui.setting.SettingsActivity;
import com.icegreen.greenmail.util.GreenMail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The home toolbar's overflow from the README start: the menu key and the "More" entry show the
 * popup, whose Settings row opens the settings.
 * (An account set up here stays in the app's singletons, so the test has its class's JVM alone.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeOverflowFromStartTest {
    @Test
    public void homeOverflowOpensSettings() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            String settings = app.top().getString(R.string.setting_actionbar_title);
            app.play(SettingsFromStartTest.MANUAL_SETUP);
            assertEquals(HomeActivity.class, app.top().getClass());

            app.play("key:MENU;tap:" + settings);
            assertEquals("the menu key's popup", SettingsActivity.class, app.top().getClass());
            app.play("back;tap:OK;menu:home_more;tap:" + settings);
            assertEquals("the More entry's popup", SettingsActivity.class, app.top().getClass());
        } finally {
            mail.stop();
        }
    }
}

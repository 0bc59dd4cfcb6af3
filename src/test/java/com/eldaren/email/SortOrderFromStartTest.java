package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.eldaren.email.ui.home.HomeActivity;
import com.eldaren.email.ui.home.viewcustom.HomeCustomizeActivity;
import com.icegreen.greenmail.util.GreenMail;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A folder's list display from the README start (job 20): the sort order chosen on the customize
 * screen shows once the user is back on the list, which takes it when it starts again; back on the
 * chooser closes only the chooser.
 * (An account set up here stays in the app's singletons, so the test has its class's JVM alone.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SortOrderFromStartTest {
    @Test
    public void sortOrderShowsAfterComingBack() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.mail = mail;
            app.play("deliver:amy@example.test|Apples|one;deliver:zed@example.test|Bananas|two");
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";tap:OK");
            List<String> byDate = shown(app.top().getWindow().getDecorView(), new ArrayList<>());
            assertTrue("newest first", byDate.indexOf("Bananas") < byDate.indexOf("Apples"));
            // the chooser opened and backed out of: back closes it, the customize screen stays
            app.play("menu:home_more;tap:Action customize list;tap:list_customize_sorting;back");
            assertEquals(HomeCustomizeActivity.class, app.top().getClass());
            app.play("tap:list_customize_sorting;tap:Choose type dialog by sender;back");
            assertEquals(HomeActivity.class, app.top().getClass());
            List<String> bySender = shown(app.top().getWindow().getDecorView(), new ArrayList<>());
            assertTrue("amy before zed: " + bySender, bySender.indexOf("Apples") >= 0 && bySender.indexOf("Apples") < bySender.indexOf("Bananas"));
        } finally {
            mail.stop();
        }
    }

    private static List<String> shown(View v, List<String> texts) {
        if (v instanceof TextView && v.isShown()) {
            texts.add(String.valueOf(((TextView) v).getText()));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            shown(((ViewGroup) v).getChildAt(i), texts);
        }
        return texts;
    }
}

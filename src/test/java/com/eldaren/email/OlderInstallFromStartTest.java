/*
 * Plays an update over an older install: the "older" property is set, the servers and app start,
 * an account is set up by hand and the app restarts. A listener then records each fragment that
 * resumes during the following idle step, and the test looks for MigrationFragment in that record
 * and for the swipe guide hint on the top screen.
 */
package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app updated over an older version that holds an account (README "Start", -Dolder, restart):
 * Welcome shows the migration screen, whose steps run on that data (an update shows the swipe guide again).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderInstallFromStartTest {
    @Test
    public void updateMigratesTheAccountsData() throws Exception {
        // Set before the servers and the app start, so code run from either already sees it.
        System.setProperty("older", "1601050000");
        com.icegreen.greenmail.util.GreenMail mail = StartApp.servers();
        StartApp app = new StartApp();
        app.start();
        app.play(SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;restart");
        List<String> shown = new ArrayList<>();
        // Registered after the restart and before idle, so only what resumes during idle is
        // recorded.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentResumed(FragmentManager fm, Fragment f) {
                        // Simple names let the check below compare against "MigrationFragment"
                        // without a package.
                        shown.add(f.getClass().getSimpleName());
                    }
                }, true);
            }

            // The remaining callbacks exist only to satisfy the interface.
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        try {
            app.play("idle");
        } finally {
            // Stopped right after idle; the checks below read only the recorded names and the
            // current screen.
            mail.stop();
        }
        assertTrue("the migration screen showed: " + shown, shown.contains("MigrationFragment"));
        // The hint is read from the top activity's resources, so the text matches the
        // configuration set by @Config.
        assertTrue("the swipe guide shows again", app.shows(app.top().getString(cn.eldaren.himail.R.string.guide_swipe_hint)));
    }
}

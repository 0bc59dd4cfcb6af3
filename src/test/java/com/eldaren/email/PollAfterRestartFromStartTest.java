package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import cn.eldaren.himail.R;
import com.icegreen.greenmail.util.GreenMail;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Polling after the process started anew (README "Start", restart and wait; jobs 54, 55): the app
 * left, the boot broadcast and the poll's alarm still reach the manifest's receivers, and a mail that
 * arrived meanwhile is fetched into the app's database, with no screen opened, not even by reading
 * the launcher (texts; jobs 54, 60) or a screenshot (png); a widget placed then opens only its
 * configuration (job 59).
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PollAfterRestartFromStartTest {
    @Test
    public void theNewProcessPollsWithTheAppLeft() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.mail = mail;
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;menu:home_more;tap:" + app.top().getString(R.string.setting_actionbar_title)
                    + ";tap:Example;tap:account_sync_interval;tap:" + app.top().getString(R.string.account_setup_options_mail_check_frequency_15min)
                    + ";back;back;back;restart;boot;deliver:carol@example.test|Fresh after restart|hello");
            List<Activity> opened = new ArrayList<>();
            RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity a, Bundle b) { opened.add(a); }
                public void onActivityStarted(Activity a) { }
                public void onActivityResumed(Activity a) { }
                public void onActivityPaused(Activity a) { }
                public void onActivityStopped(Activity a) { }
                public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                public void onActivityDestroyed(Activity a) { }
            });
            app.play("wait:1300000;texts");
            String db = RuntimeEnvironment.getApplication().getDatabasePath("eldaren.db").getPath();
            try (android.database.sqlite.SQLiteDatabase read = android.database.sqlite.SQLiteDatabase.openDatabase(db, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY)) {
                assertTrue("the poll fetched the new mail, the account's only one", android.database.DatabaseUtils.queryNumEntries(read, "Message") == 1);
            }
            assertTrue("no screen opened: " + opened, opened.isEmpty());
            // nor by a screenshot, which saves nothing, or the widget placed from the launcher: its configuration opens alone
            java.io.File png = new java.io.File("target/left.png");
            png.delete();
            app.play("png:" + png + ";widget;back;texts");
            assertTrue("nothing saved", !png.exists());
            assertTrue("only the widget's configuration opened: " + opened, opened.size() == 1 && opened.get(0) instanceof com.eldaren.email.ui.widget.SelectAccountActivity);
        } finally {
            mail.stop();
        }
    }
}

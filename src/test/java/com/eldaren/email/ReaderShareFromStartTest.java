package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import cn.eldaren.himail.R;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Sharing a message from the README start: the reader's message options offer share, whose
 * dialog hands the message as an .eml file to another app.
 * (An account set up here stays in the app's singletons, so the test has its class's JVM alone.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderShareFromStartTest {
    @Test
    public void readerSharesTheMessageWithAnotherApp() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            GreenMailUtil.sendTextEmail(StartApp.USER, "friend@example.test", "Notes for later", "Worth keeping", mail.getSmtp().getServerSetup());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            StartApp app = SettingsFromStartTest.start();
            // the message's options in the reader's header, then share, then another app
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";tap:item_message;wait:2000;tap:message_ops");
            SettingsFromStartTest.listRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.top().getString(R.string.share_action));
            app.play("idle");
            SettingsFromStartTest.listRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.top().getString(R.string.share_by_other_app));
            Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            try (InputStream eml = app.top().getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
                assertTrue(new String(eml.readAllBytes()).contains("Subject: Notes for later"));
            }
        } finally {
            mail.stop();
        }
    }
}

package com.eldaren.email.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.context.Preferences;
import com.eldaren.email.ui.setting.AboutActivity;
import com.eldaren.email.upgrade.check.UpdateCallback;
import com.eldaren.email.upgrade.check.UpdateChecker;
import com.eldaren.email.upgrade.check.UpdateInfo;
import com.eldaren.email.upgrade.download.UpgradeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.update.UpdateServerStandIn;

/**
 * "Check for updates" on the About screen runs the program's update check (UpgradeSetup,
 * UpdateChecker, UpdateTask) against the update-server stand-in, which the "serverUrl" setting
 * points at; an offered version opens the upgrade dialog with the parsed description, and a
 * server that cannot be reached is reported as an error. The application is the program's own
 * (app.Email).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private UpdateServerStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the upgrade dialog opens only with a storage path to download into
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new UpdateServerStandIn(1601060700, "2.0", 4096, "Faster sync", "/app/himail.apk");
        server.start();
        Preferences.getInstance().setServerUrl(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps "check for updates" and works the main thread until the check has answered. */
    private Intent checkForUpdates() throws InterruptedException {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.iv_about_check_update).performClick();
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(about).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void offeredVersionOpensTheUpgradeDialog() throws Exception {
        Preferences.getInstance().setUpdateVersionIgnored("1601060700");   // About's forced check offers it even so
        Intent dialog = checkForUpdates();
        assertNotNull("no upgrade dialog", dialog);
        assertEquals(UpgradeDialogActivity.class.getName(), dialog.getComponent().getClassName());
        UpdateInfo info = (UpdateInfo) dialog.getSerializableExtra("update");
        assertEquals(100, info.getVersionCode());
        assertEquals(1601060700, info.getSdkVersion());
        assertEquals("2.0", info.getChangeLog());
        assertEquals(server.getBaseUrl() + "/app/himail.apk", info.getMd5());   // the download URL

        UpgradeDialogActivity shown = Robolectric.buildActivity(UpgradeDialogActivity.class, dialog).setup().get();
        String text = ((TextView) shown.findViewById(R.id.jjdxm_update_content)).getText().toString();
        assertTrue(text, text.contains("2.0") && text.contains("Faster sync"));
    }

    @Test
    public void serverDownReportsAnError() throws Exception {
        server.stop();
        final int[] error = {0};
        final boolean[] offered = {false};
        UpgradeSetup.prepare();   // as AboutActivity and Welcome start the check
        UpdateChecker.getInstance().setCallback(new UpdateCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                error[0] = errorCode;
            }

            @Override
            public void onSuccess(UpdateInfo upgradeInfo) {
                offered[0] = true;
            }
        }).start();
        for (int i = 0; i < 100 && error[0] == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(103, error[0]);   // the status UpdateTask reports for a failed request
        assertFalse(offered[0]);
    }

    /** After a restart no download runs: the lingering notification's retry, pause and cancel do nothing. */
    @Test
    public void notificationButtonsWithoutADownload() {
        for (int action = 0; action < 3; action++) {
            UpgradeManager.getInstance().handleIntent(new Intent().putExtra("action", action));
        }
    }
}

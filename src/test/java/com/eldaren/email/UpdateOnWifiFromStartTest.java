package com.eldaren.email;

import static org.junit.Assert.assertEquals;

import com.eldaren.email.context.Preferences;
import com.eldaren.email.ui.setup.SetupActivity;
import com.eldaren.email.upgrade.UpgradeDialogActivity;
import com.icegreen.greenmail.util.GreenMail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.update.UpdateServerStandIn;

/**
 * The update check from the README start on Wi-Fi (the update server's stand-in offers version 2.0, code 1601060700):
 * Welcome opens the setup screen, then the checker's dialog over it; backing out of the dialog
 * leaves the setup screen, and the next start offers it again; once ticked "ignore", it is not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateOnWifiFromStartTest {
    @Test
    public void updateDialogOpensOverTheSetupScreen() throws Exception {
        GreenMail mail = StartApp.servers();
        UpdateServerStandIn server = new UpdateServerStandIn(1601060700, "2.0", 4096, "Faster sync", "/app/himail.apk");
        server.start();
        Preferences.getInstance().setServerUrl(server.getBaseUrl());
        try {
            StartApp app = new StartApp();
            app.play("wifi");
            app.start();
            app.play("idle");
            assertEquals(UpgradeDialogActivity.class, app.top().getClass());
            app.play("back");
            assertEquals(SetupActivity.class, app.top().getClass());
            app.play("restart;idle");
            assertEquals(UpgradeDialogActivity.class, app.top().getClass());
            app.play("tap:Jjdxm update id check;tap:Jjdxm update id cancel;restart;idle");
            assertEquals(SetupActivity.class, app.top().getClass());
        } finally {
            server.stop();
            mail.stop();
        }
    }
}

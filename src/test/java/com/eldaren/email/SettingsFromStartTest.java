package com.eldaren.email;

import static org.junit.Assert.assertEquals;

import com.eldaren.email.ui.setup.qq.QQSetupActivity;
import com.icegreen.greenmail.util.GreenMail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Setup jobs from the README start, with no account: a qq.com address takes the QQ login. Its setup steps also serve
 * the tests that set an account up (each in its own class, so its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsFromStartTest {
    static final String MANUAL_SETUP = "type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
            + ";key:MENU;tap:Dialog positive label;tap:imap;type:account_server=127.0.0.1;scroll:scroll_container;tap:account_security_type;type:account_port=3143"
            + ";tap:account_security_type_smtp;type:account_server_smtp=127.0.0.1;type:account_port_smtp=3025"
            + ";tap:actionbar_done;wait:3000";

    @Test
    public void qqAddressTakesTheQqLogin() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            // the switch between auth code and password, tapped twice, comes back to the code
            app.play("type:account_email=someone@qq.com;tap:qq_switch_mode;tap:qq_switch_mode;tap:next");
            assertEquals(QQSetupActivity.class, app.top().getClass());
        } finally {
            mail.stop();
        }
    }
}

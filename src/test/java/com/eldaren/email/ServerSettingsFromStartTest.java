package com.eldaren.email;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The account's password changed in its server settings (job 13): the server checks the settings
 * anew and the account keeps the name the user gave it. The server form labels its fields and
 * masks the password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerSettingsFromStartTest {
    @Test
    public void revalidatedAccountKeepsItsName() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.mail = mail;
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;menu:home_more;tap:Setting actionbar title;tap:Example"
                    + ";tap:Account display name;type:value=Work box;tap:Account sender name;back"
                    + ";password:secret2;tap:Work box;tap:account_setting_server;type:account_password_editor=secret2;scroll:scroll_container");
            String form = app.texts();
            assertTrue("each field has its label", form.contains("Incoming port") && form.contains("SMTP port") && form.contains("SMTP server"));
            assertFalse("the password shows as dots", form.contains("secret2"));
            app.play("tap:actionbar_done;wait:3000");
            assertTrue(app.shows("Work box"));
            assertFalse(app.shows("600"));
            // a password with a leading space reaches the outgoing server's check whole
            app.play("password: secret3;tap:account_setting_server;type:account_password_editor= secret3;tap:actionbar_done;wait:3000");
            assertTrue(app.shows("Work box"));
        } finally {
            mail.stop();
        }
    }
}

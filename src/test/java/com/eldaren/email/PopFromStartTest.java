package com.eldaren.email;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A POP3 account set up by hand from the start (README "Start"): a wrong password first gives the
 * failed-login dialog with the server's answer as details, folded until show_details is tapped;
 * with the right one, a message delivered after the setup shows in the inbox once the user
 * confirms the first-run guide and pulls the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopFromStartTest {
    @Test
    public void pullShowsMailDeliveredAfterSetup() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            GreenMailUtil.sendTextEmail(StartApp.USER, "friend@example.test", "Before the setup", "Old mail", mail.getSmtp().getServerSetup());
            StartApp app = new StartApp();
            app.start();
            app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=wrong"
                    + ";key:MENU;tap:Dialog positive label;tap:pop;type:account_server=127.0.0.1;scroll:scroll_container;tap:account_security_type;type:account_port=3110"
                    + ";tap:account_security_type_smtp;type:account_server_smtp=127.0.0.1;type:account_port_smtp=3025"
                    + ";tap:actionbar_done;wait:3000");
            assertFalse("the details are folded at first", app.shows("Authentication failed"));
            app.play("tap:show_details");
            assertTrue("show_details unfolds them", app.shows("Authentication failed"));
            app.play("tap:Dialog positive label;type:account_password_editor=" + StartApp.PASSWORD + ";tap:actionbar_done;wait:3000");
            GreenMailUtil.sendTextEmail(StartApp.USER, "friend@example.test", "After the setup", "New mail", mail.getSmtp().getServerSetup());
            app.play("tap:OK;pull;wait:5000");
            assertTrue("the pulled POP3 inbox shows the new message", app.shows("After the setup"));
        } finally {
            mail.stop();
        }
    }
}

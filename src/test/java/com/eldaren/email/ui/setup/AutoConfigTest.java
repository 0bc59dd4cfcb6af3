package com.eldaren.email.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.home.HomeActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.cloud.CloudServiceStandIn;

/**
 * Auto-config, played from the start as a user does (StartApp): an address and a password alone
 * set the account up, with the server settings that the cloud stand-in registers for its domain
 * (GreenMail), and the home list shows the mail; the login is reported to the cloud.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoConfigTest {
    private static final String AUTO_CONFIG = "type:account_email=" + StartApp.USER + ";type:account_password_editor="
            + StartApp.PASSWORD + ";tap:next;wait:5000";

    private GreenMail mail;
    private CloudServiceStandIn cloud;
    private StartApp app;

    @Before
    public void setUp() throws Exception {
        mail = StartApp.servers();
        cloud = StartApp.cloud();
        app = new StartApp();
    }

    @After
    public void tearDown() {
        mail.stop();
        cloud.stop();
    }

    @Test
    public void addressAndPasswordSetTheAccountUp() throws Exception {
        GreenMailUtil.sendTextEmail(StartApp.USER, "friend@example.test", "Lunch on Friday", "At noon?", mail.getSmtp().getServerSetup());
        app.start();
        app.play(AUTO_CONFIG);
        assertEquals(HomeActivity.class, app.top().getClass());
        assertTrue("the home list shows the delivered message", app.shows("Lunch on Friday"));
        assertTrue(cloud.getArrived().get(0).contains("\"IsSuccess\":\"1\""));
    }
}

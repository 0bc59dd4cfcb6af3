package com.eldaren.email.log;

import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.cloud.CloudServiceStandIn;

/**
 * Log upload, played from the start as a user does (StartApp): on Wi-Fi, a setup that fails (a
 * wrong password) is reported to the cloud, whose answer turns the online log on, and the log
 * goes up to the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogUploadTest {
    private GreenMail mail;
    private CloudServiceStandIn cloud;

    @Before
    public void setUp() throws Exception {
        mail = StartApp.servers();
        cloud = StartApp.cloud();
    }

    @After
    public void tearDown() {
        mail.stop();
        cloud.stop();
    }

    @Test
    public void failedLoginUploadsTheLog() throws Exception {
        StartApp app = new StartApp();
        app.start();
        app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=wrong;wifi;tap:next;wait:5000");
        String arrived = String.join("\n", cloud.getArrived());
        assertTrue(arrived, arrived.contains("\"IsSuccess\":\"0\"") && arrived.contains("/api/UploadLog {DeviceApp=1"));
    }
}

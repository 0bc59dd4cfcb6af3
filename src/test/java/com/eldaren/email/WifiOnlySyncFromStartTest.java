package com.eldaren.email;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Sync on Wi-Fi only from the start command (job 45): with background sync over mobile data
 * switched off, new mail is held on mobile data and comes once the phone is on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiOnlySyncFromStartTest {
    private final StartApp app = new StartApp();
    private standin.cloud.CloudServiceStandIn cloud;

    @After
    public void tearDown() {
        app.mail.stop();
        cloud.stop();
    }

    @Test
    public void mailHeldOnMobileDataComesOnWifi() throws Exception {
        app.mail = StartApp.servers();
        cloud = StartApp.cloud();
        app.start();
        app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                + ";tap:next;wait:5000;tap:OK;menu:home_more;tap:Setting actionbar title;tap:Settings network;tap:background_sync;back;back"
                + ";deliver:ann@example.test|Held on mobile|Hi;wait:20000");
        assertFalse(app.shows("Held on mobile"));
        app.play("wifi;wait:20000");
        assertTrue(app.shows("Held on mobile"));
    }
}

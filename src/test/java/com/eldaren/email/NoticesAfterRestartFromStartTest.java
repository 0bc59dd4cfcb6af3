package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Notices after the process started anew (jobs 54, 60, 9): after a poll's wait put the phone's
 * clock ahead, home is opened once and left, and new mail is announced (the servers read the
 * phone's clock, so it is newer than the last sync); after a restart with the app left, the boot
 * starts EldarenService without a screen, and a refused login is announced.
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoticesAfterRestartFromStartTest {
    private final StartApp app = new StartApp();
    private standin.cloud.CloudServiceStandIn cloud;

    @After
    public void tearDown() {
        app.mail.stop();
        cloud.stop();
    }

    @Test
    public void theNewProcessAnnouncesMailAndLoginFailure() throws Exception {
        app.mail = StartApp.servers();
        cloud = StartApp.cloud();
        app.start();
        app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                + ";tap:next;wait:3000;tap:OK;wait:1300000;restart;idle;back;deliver:ann@example.test|Lunch|Noon?"
                + ";deliver:bob@example.test|Report|Numbers;wait:1300000");
        String texts = app.texts();
        assertTrue(texts, texts.contains("Notification multiple new messages: 2"));
        app.play("password:changed;restart;boot;wait:1300000");
        texts = app.texts();
        assertTrue(texts, texts.contains("Notification login failed title"));
    }
}

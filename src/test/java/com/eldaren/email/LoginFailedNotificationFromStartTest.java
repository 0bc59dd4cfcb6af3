package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Re-authorise from the login-failed notification, with the app left: the provider changed the
 * password, the background sync is refused, and a tap on the notification opens home asking for
 * the new password, with which sync goes on.
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginFailedNotificationFromStartTest {
    private final StartApp app = new StartApp();
    private standin.cloud.CloudServiceStandIn cloud;

    @After
    public void tearDown() {
        app.mail.stop();
        cloud.stop();
    }

    @Test
    public void theNotificationOpensThePasswordPrompt() throws Exception {
        app.mail = StartApp.servers();
        cloud = StartApp.cloud();
        app.start();
        app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                + ";tap:next;wait:3000;tap:OK;back;wait:2000;password:changed;deliver:ann@example.test|After the change|Hi;wait:1300000"
                + ";notification:Notification login failed title;wait:2000");
        assertTrue(app.shows("Password error info"));
        app.play("type:password_editor=changed;tap:Dialog positive label;wait:3000;pull;wait:20000");
        assertTrue(app.shows("After the change"));
    }
}

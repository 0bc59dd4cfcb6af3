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
 * Re-authorise from the start command: the provider changes the password and ends the open
 * sessions; the next sync is refused, home prompts for the password, and the new one lets sync go on
 * and clears the login-failed notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReauthoriseFromStartTest {
    private final StartApp app = new StartApp();
    private standin.cloud.CloudServiceStandIn cloud;

    @After
    public void tearDown() {
        app.mail.stop();
        cloud.stop();
    }

    @Test
    public void aPasswordChangedOnTheServerIsAskedForAndSyncGoesOn() throws Exception {
        app.mail = StartApp.servers();
        // the cloud's auto-config sets the account up from its address and password
        cloud = StartApp.cloud();
        app.start();
        app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                + ";tap:next;wait:3000;back;wait:2000;password:changed;pull;wait:30000");
        assertTrue(app.shows("Password error info"));
        app.play("type:password_editor=changed;tap:Dialog positive label;deliver:friend@example.test|After the change|Text;pull;wait:30000");
        assertFalse(app.shows("Password error info"));
        assertTrue(app.shows("After the change"));
        // the login-failed notification is gone with the right password
        android.app.NotificationManager notifications = (android.app.NotificationManager) app.top()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertTrue(org.robolectric.Shadows.shadowOf(notifications).getAllNotifications().isEmpty());
    }
}

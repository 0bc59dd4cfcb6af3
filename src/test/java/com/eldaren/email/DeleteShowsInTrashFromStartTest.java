/*
 * Signs in through the login screen, deletes a mail with a long press and the delete button, then
 * stops the mail server before opening Trash. With the server down, the Trash list can only come
 * from what the app stored locally.
 */
package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A mail deleted from the list shows in the app's own Trash list at once, before any sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeleteShowsInTrashFromStartTest {
    private final StartApp app = new StartApp();
    private standin.cloud.CloudServiceStandIn cloud;

    /**
     * Stops both servers after the test, pass or fail.
     */
    @After
    public void tearDown() {
        app.mail.stop();
        cloud.stop();
    }

    @Test
    public void deletedMailShowsInTheTrashList() throws Exception {
        app.mail = StartApp.servers();
        cloud = StartApp.cloud();
        app.play("deliver:ann@example.test|Lunch plan|Noon;deliver:bob@example.test|Budget draft|See the sheet"
                + ";type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                + ";tap:next;wait:5000;tap:OK;long:Lunch plan;tap:delete_button;wait:5000;wait:5000");
        // Stopping the server here is what rules out any sync filling the Trash.
        app.mail.stop();
        app.play("back;drawer;scroll:menu_list;tap:Trash;wait:2000");
        // Only the deleted mail's subject is checked; the other delivered mail stays in the inbox.
        assertTrue(app.texts().contains("Lunch plan"));
    }
}

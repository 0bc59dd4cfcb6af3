package com.eldaren.email;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A mail deleted in the reader moves to the server's Trash (not expunged from the inbox), also when
 * the app's Trash is opened, and synced, before the move goes out.
 * (An account set up here stays in the app's singletons, so the test has its class's JVM alone.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeleteToTrashFromStartTest {
    private final StartApp app = new StartApp();
    private standin.cloud.CloudServiceStandIn cloud;

    @After
    public void tearDown() {
        app.mail.stop();
        cloud.stop();
    }

    @Test
    public void deletedMailMovesToTheServersTrash() throws Exception {
        app.mail = StartApp.servers();
        cloud = StartApp.cloud();
        app.play("deliver:ann@example.test|Old news|Delete me;type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                + ";tap:next;wait:5000;tap:OK;tap:Old news;wait:2000;menu:list_selection_delete"
                + ";drawer;scroll:menu_list;tap:Trash;wait:10000");
        GreenMailUser user = app.mail.getUserManager().getUser(StartApp.USER);
        assertEquals(0, app.mail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
        MailFolder trash = app.mail.getManagers().getImapHostManager().getFolder(user, "Trash");
        assertEquals(1, trash.getMessageCount());
        assertEquals("Old news", trash.getMessages().get(0).getMimeMessage().getSubject());
    }
}

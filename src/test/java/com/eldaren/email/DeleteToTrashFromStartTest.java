package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * the app's Trash is opened, and synced, before the move goes out; its inbox uid does not stand for
 * the Trash's own mail with that uid, which is fetched. Then a mail swiped away in a user folder,
 * whose uid the synced Trash holds too, shows in the Trash and leaves the server's folder.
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
        app.play("folder:Work;file:Trash|old@example.test|Old invoice|Paid;file:Trash|old@example.test|Old memo|Done"
                + ";file:Work|bob@example.test|Team lunch|Friday;deliver:ann@example.test|Old news|Delete me;type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                + ";tap:next;wait:5000;tap:OK;tap:Old news;wait:2000;menu:list_selection_delete"
                + ";drawer;scroll:menu_list;tap:Trash;wait:10000");
        assertTrue(app.shows("Old invoice") && app.shows("Old news"));
        app.play("drawer;scroll:menu_list;tap:Work;wait:3000;swipe:Team lunch;drawer;scroll:menu_list;tap:Trash;wait:10000");
        assertTrue(app.shows("Team lunch"));
        GreenMailUser user = app.mail.getUserManager().getUser(StartApp.USER);
        assertEquals(0, app.mail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
        assertEquals(0, app.mail.getManagers().getImapHostManager().getFolder(user, "Work").getMessageCount());
        MailFolder trash = app.mail.getManagers().getImapHostManager().getFolder(user, "Trash");
        assertEquals(4, trash.getMessageCount());
        assertEquals("Old news", trash.getMessages().get(2).getMimeMessage().getSubject());
    }
}

package com.eldaren.email;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.store.StoredMessage;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * New-mail notifications from the start command, with the app left: the shade's "mark as read" on
 * the two-message notification marks both read on the server, and "delete" on a single message's
 * notification deletes it there once its undo time has passed.
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationActionsFromStartTest {
    private final StartApp app = new StartApp();
    private standin.cloud.CloudServiceStandIn cloud;

    @After
    public void tearDown() {
        app.mail.stop();
        cloud.stop();
    }

    /** The inbox on GreenMail: each subject, with "(read)" for those flagged seen. */
    private List<String> inbox() throws Exception {
        List<String> subjects = new ArrayList<>();
        for (StoredMessage m : app.mail.getManagers().getImapHostManager().getInbox(app.mail.getUserManager().getUser(StartApp.USER)).getMessages()) {
            subjects.add(m.getMimeMessage().getSubject() + (m.isSet(jakarta.mail.Flags.Flag.SEEN) ? " (read)" : ""));
        }
        return subjects;
    }

    @Test
    public void theShadesActionsMarkReadAndDeleteOnTheServer() throws Exception {
        app.mail = StartApp.servers();
        cloud = StartApp.cloud();
        app.start();
        app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                + ";tap:next;wait:3000;tap:OK;back;wait:2000;deliver:ann@example.test|Lunch|Noon?"
                + ";deliver:bob@example.test|Report|Numbers;wait:1300000;notification:Report=Notification mark as read multiple;wait:20000");
        assertEquals(List.of("Lunch (read)", "Report (read)"), inbox());
        app.play("deliver:cy@example.test|Party|Friday;wait:1300000;notification:Party=Notification delete single;wait:6000;wait:30000");
        assertEquals(List.of("Lunch (read)", "Report (read)"), inbox());
    }
}

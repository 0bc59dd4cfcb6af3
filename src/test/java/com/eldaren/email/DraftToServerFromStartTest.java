package com.eldaren.email;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.store.MailFolder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A draft saved from the composer (back, "Save as draft") is uploaded to the server's Drafts.
 * (An account set up here stays in the app's singletons, so the test has its class's JVM alone.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftToServerFromStartTest {
    private final StartApp app = new StartApp();
    private standin.cloud.CloudServiceStandIn cloud;

    @After
    public void tearDown() {
        app.mail.stop();
        cloud.stop();
    }

    @Test
    public void savedDraftLandsInTheServersDrafts() throws Exception {
        app.mail = StartApp.servers();
        cloud = StartApp.cloud();
        app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                + ";tap:next;wait:5000;tap:OK;tap:Compose;wait:2000;type:msg_to=bob@example.test,;type:msg_subject=Plans for Monday"
                + ";back;tap:Save as draft action;wait:10000");
        MailFolder drafts = app.mail.getManagers().getImapHostManager().getFolder(app.mail.getUserManager().getUser(StartApp.USER), "Drafts");
        assertEquals(1, drafts.getMessageCount());
        assertEquals("Plans for Monday", drafts.getMessages().get(0).getMimeMessage().getSubject());
    }
}

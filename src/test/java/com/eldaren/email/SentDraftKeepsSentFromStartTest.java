/*
 * Sends one mail, then writes a second, saves it as a draft, opens it from Drafts and sends it,
 * and finally reads the server's Sent folder. If sending the draft replaced the earlier Sent copy,
 * the folder would hold one subject instead of both. The servers are fields so that tearDown stops
 * them after the test either way.
 */
package com.eldaren.email;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.store.MailFolder;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A saved draft, opened from Drafts and sent (job 28), files its Sent copy beside the mail sent
 * before it: the copy is a new message, so its upload overwrites nothing in the server's Sent.
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SentDraftKeepsSentFromStartTest {
    private final StartApp app = new StartApp();
    private standin.cloud.CloudServiceStandIn cloud;

    @After
    public void tearDown() {
        app.mail.stop();
        cloud.stop();
    }

    @Test
    public void sentDraftLeavesTheEarlierSentMail() throws Exception {
        app.mail = StartApp.servers();
        cloud = StartApp.cloud();
        // The repeated pull and wait steps give the sends and the Sent uploads time to reach the
        // server before the folder is read.
        app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                + ";tap:next;wait:5000;tap:OK;tap:Compose;wait:2000;type:msg_to=bob@example.test,;type:msg_subject=First"
                + ";menu:menu_send;wait:12000;pull;wait:5000;tap:Compose;wait:2000;type:msg_to=bob@example.test,"
                + ";type:msg_subject=Plan;back;tap:Save as draft action;wait:5000;drawer;tap:Drafts;wait:3000"
                + ";tap:Plan;wait:3000;menu:menu_send;wait:15000;pull;wait:15000;pull;wait:10000");
        MailFolder sent = app.mail.getManagers().getImapHostManager().getFolder(app.mail.getUserManager().getUser(StartApp.USER), "Sent");
        List<String> subjects = new ArrayList<>();
        for (com.icegreen.greenmail.store.StoredMessage message : sent.getMessages()) {
            subjects.add(message.getMimeMessage().getSubject());
        }
        // An exact list in folder order: the first send, then the draft, with no duplicate and
        // nothing missing.
        assertEquals(List.of("First", "Plan"), subjects);
    }
}

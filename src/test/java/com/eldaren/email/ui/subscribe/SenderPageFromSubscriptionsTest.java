/*
 * Delivers two newsletter messages from one sender, each with a List-Unsubscribe header, plus one
 * ordinary message from someone else. It then plays a full sign-in and the path through Settings
 * and Subscriptions to that sender's message list. The page must list both newsletter subjects and
 * leave out the other sender's mail. Opening one of the messages and coming back must keep both
 * subjects on the page.
 */
package com.eldaren.email.ui.subscribe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.contact.ContactHistoryActivity;
import com.eldaren.email.ui.new_reader.ReaderActivity;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.cloud.CloudServiceStandIn;

/**
 * The sender page, played from the start as a user does (StartApp): Settings, Subscriptions, the
 * newsletter's sender, its messages; they are that sender's, and no one else's, and open in the reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SenderPageFromSubscriptionsTest {
    private GreenMail mail;
    private CloudServiceStandIn cloud;

    /**
     * The servers are started inside the test itself, and this stops them after it.
     */
    @After
    public void tearDown() {
        mail.stop();
        cloud.stop();
    }

    @Test
    public void senderPageListsTheSendersMessages() throws Exception {
        mail = StartApp.servers();
        cloud = StartApp.cloud();
        // Both newsletter messages share a sender and an unsubscribe header, so they count as one
        // subscription.
        deliver("news@shop.example.test", "Weekly offers", "<mailto:leave@shop.example.test>");
        deliver("news@shop.example.test", "Spring sale", "<mailto:leave@shop.example.test>");
        // The third message has no header and comes from another sender, so it must not show on
        // the newsletter sender's page.
        deliver("alice@example.test", "Lunch on Friday", null);
        StartApp app = new StartApp();
        app.start();
        // The first half signs in with the address and password. The second half goes through the
        // menu, Settings and Subscriptions, taps the sender and asks for its messages, waiting
        // after each screen change.
        app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD + ";tap:next;wait:5000"
                + ";key:MENU;tap:Setting actionbar title;tap:Subscriptions;wait:2000;tap:news@shop.example.test;wait:2000;tap:Show messages options;wait:2000");
        assertTrue(app.top() instanceof ContactHistoryActivity);
        assertTrue(app.shows("Weekly offers") && app.shows("Spring sale"));
        assertFalse(app.shows("Lunch on Friday"));
        // a message opened from the page (and so marked read) stays on it
        app.play("tap:Weekly offers;wait:2000");
        assertTrue(app.top() instanceof ReaderActivity);
        // Going back returns to the sender page, which must still list both messages now that one
        // is read.
        app.play("back");
        assertTrue(app.shows("Weekly offers") && app.shows("Spring sale"));
    }

    /**
     * Builds the message with a null Session, which is enough to build and hold a message. It puts
     * the message straight into the user's mailbox instead of sending it over SMTP.
     */
    private void deliver(String from, String subject, String unsubscribe) throws Exception {
        MimeMessage letter = new MimeMessage((Session) null);
        letter.setFrom(from);
        letter.setRecipients(MimeMessage.RecipientType.TO, StartApp.USER);
        letter.setSubject(subject);
        letter.setText("Hello");
        // With a null value the header is left off, so the message is ordinary mail.
        if (unsubscribe != null) {
            letter.setHeader("List-Unsubscribe", unsubscribe);
        }
        mail.getManagers().getUserManager().getUser(StartApp.USER).deliver(letter);
    }
}

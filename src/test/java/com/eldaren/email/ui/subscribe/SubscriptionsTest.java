package com.eldaren.email.ui.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.cloud.CloudServiceStandIn;

/**
 * Subscriptions, played from the start as a user does (StartApp): with the filter files that the
 * cloud stand-in serves, a delivered newsletter with a List-Unsubscribe header shows under its
 * sender, and unsubscribing sends the mail that the header asks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionsTest {
    private static final String AUTO_CONFIG = "type:account_email=" + StartApp.USER + ";type:account_password_editor="
            + StartApp.PASSWORD + ";tap:next;wait:5000";

    private GreenMail mail;
    private CloudServiceStandIn cloud;
    private StartApp app;

    @Before
    public void setUp() throws Exception {
        mail = StartApp.servers();
        cloud = StartApp.cloud();
        app = new StartApp();
    }

    @After
    public void tearDown() {
        mail.stop();
        cloud.stop();
    }

    @Test
    public void newsletterShowsInSubscriptionsAndIsUnsubscribed() throws Exception {
        MimeMessage letter = new MimeMessage((Session) null);
        letter.setFrom("news@shop.example.test");
        letter.setRecipients(MimeMessage.RecipientType.TO, StartApp.USER);
        letter.setSubject("Weekly offers");
        letter.setText("This week's offers");
        letter.setHeader("List-Unsubscribe", "<mailto:leave@shop.example.test>");
        mail.getManagers().getUserManager().getUser(StartApp.USER).deliver(letter);
        app.start();
        app.play(AUTO_CONFIG);
        SubscribeActivity.launch(app.top());
        app.play("wait:2000");
        assertTrue(app.shows("news@shop.example.test"));
        // the header's mailto link opens the writer addressed to the list; sending unsubscribes
        app.play("tap:unsubscribe_button;wait:2000;tap:Send;tap:Send anyway;wait:5000");
        MimeMessage[] sent = mail.getReceivedMessages();
        assertEquals("leave@shop.example.test", sent[sent.length - 1].getAllRecipients()[0].toString());
    }
}

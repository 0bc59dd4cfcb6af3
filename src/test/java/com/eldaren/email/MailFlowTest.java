package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.ui.home.HomeActivity;
import com.eldaren.email.ui.new_reader.ReaderActivity;
import com.eldaren.email.ui.writer.MessageCompose;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import jakarta.mail.internet.MimeMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's main job through its own screens (README "Start"): an IMAP account is set up by
 * hand against GreenMail, the home list shows the message already delivered, the reader opens it,
 * and a reply sent from the writer reaches GreenMail over SMTP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailFlowTest {
    private static final String FRIEND = "friend@example.test";
    private static final String SUBJECT = "Hello from a friend";

    @Test
    public void setUpAccountReadMessageAndReply() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            GreenMailUtil.sendTextEmail(StartApp.USER, FRIEND, SUBJECT, "The body of the friendly mail", mail.getSmtp().getServerSetup());
            StartApp app = new StartApp();
            app.start();
            // manual setup (menu key), IMAP and SMTP without SSL on GreenMail's ports
            app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                    + ";key:MENU;tap:Dialog positive label;tap:imap;type:account_server=127.0.0.1;scroll:scroll_container;tap:account_security_type;type:account_port=3143"
                    + ";tap:account_security_type_smtp;type:account_server_smtp=127.0.0.1;type:account_port_smtp=3025"
                    + ";tap:actionbar_done;wait:3000");
            assertEquals(HomeActivity.class, app.top().getClass());
            assertTrue("the home list shows the delivered message", app.shows(SUBJECT));

            // the row (the placeholder layout keeps the subject outside the row's click target)
            app.play("tap:OK;tap:item_message;wait:2000");
            assertEquals(ReaderActivity.class, app.top().getClass());

            app.play("tap:Conversation reply;wait:2000");
            assertEquals(MessageCompose.class, app.top().getClass());
            app.play("type:msg_body_text=Thanks, got it;tap:Send;wait:5000");
            MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(2, received.length);
            assertEquals("Re: " + SUBJECT, received[1].getSubject());
            assertEquals(FRIEND, received[1].getAllRecipients()[0].toString());
        } finally {
            mail.stop();
        }
    }
}

package com.eldaren.email.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.eas.EasServerStandIn;

/**
 * An Exchange account from the start (job 7): a wrong password is refused by the setup, the right
 * one sets the account up, the inbox lists the stand-in's message and a message sent from the
 * composer reaches the stand-in (Sent Items, and the Inbox as it is addressed to the user) and, through
 * the stand-in's SMTP relay, GreenMail for the other recipient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExchangeSetupTest {
    @Test
    public void wrongPasswordIsRefusedThenTheAccountListsMailAndSends() throws Exception {
        com.icegreen.greenmail.util.GreenMail mail = StartApp.servers();
        EasServerStandIn server = new EasServerStandIn(StartApp.USER, StartApp.PASSWORD);
        server.relayTo("127.0.0.1", 3025);
        server.start();
        try {
            server.deliver("friend@example.test", StartApp.USER, "Hello Exchange", "The body of the exchange mail");
            StartApp app = new StartApp();
            app.start();
            ExchangeAccount.setUp(app, server, "not-the-password");
            assertTrue(app.shows("Account setup failed dialog user password message"));

            app.play("tap:Dialog positive label;type:account_password_editor=" + StartApp.PASSWORD
                    + ";tap:actionbar_done;wait:5000");
            assertEquals(HomeActivity.class, app.top().getClass());
            assertTrue("the inbox lists the stand-in's message", app.shows("Hello Exchange"));

            app.play("tap:OK;tap:Compose;wait:1000;type:msg_to=" + StartApp.USER + ",bob@example.test,;type:msg_subject=Sent over Exchange"
                    + ";type:msg_body_text=Hello through the stand-in;tap:Send;wait:5000");
            assertTrue(server.getSubjects("4").contains("Sent over Exchange"));
            assertTrue(server.getSubjects("1").contains("Sent over Exchange"));
            assertEquals("bob's copy alone goes on to GreenMail", 1, mail.getReceivedMessages().length);
        } finally {
            mail.stop();
            server.stop();
        }
    }
}

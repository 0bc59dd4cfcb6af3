package com.eldaren.email.eas;

import static org.junit.Assert.assertTrue;

import com.eldaren.email.PhoneRunner;
import com.eldaren.email.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.eas.EasServerStandIn;

/**
 * Exchange push (jobs 7, 55): a mail that another sender sends to an account on push shows in its
 * list without a pull, long before the next poll.
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExchangePushFromStartTest {
    @Test
    public void mailSentToTheAccountIsPushed() throws Exception {
        EasServerStandIn server = new EasServerStandIn(StartApp.USER, StartApp.PASSWORD);
        server.start();
        try {
            StartApp app = new StartApp();
            app.start();
            ExchangeAccount.setUp(app, server, StartApp.PASSWORD);
            app.play("tap:OK;wait:60000");
            server.deliver("ann@example.test", StartApp.USER, "Pushed news", "hello");
            app.play("wait:30000");
            assertTrue(app.shows("Pushed news"));
        } finally {
            server.stop();
        }
    }
}

package com.eldaren.email.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.eldaren.email.model.Account2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.eas.EasServerStandIn;

/**
 * An Exchange account's "Account sync interval" row (job 45) shows the push it is made with, and a
 * tap on it offers the intervals, of which the one picked is taken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExchangeSyncIntervalFromStartTest {
    @Test
    public void theRowShowsPushAndTakesAnotherInterval() throws Exception {
        EasServerStandIn server = new EasServerStandIn(StartApp.USER, StartApp.PASSWORD);
        server.start();
        try {
            StartApp app = new StartApp();
            app.start();
            ExchangeAccount.setUp(app, server, StartApp.PASSWORD);
            app.play("tap:OK;menu:home_more;tap:Setting actionbar title;wait:1000;tap:Example;wait:1000");
            assertTrue("the row shows push", app.shows("Account setup options mail check frequency push"));
            app.play("tap:account_sync_interval;tap:Account setup options mail check frequency 30min");
            assertEquals(30, ((Account2) ExchangeAccount.account()).getWorker().getSyncFrequency());
        } finally {
            server.stop();
        }
    }
}

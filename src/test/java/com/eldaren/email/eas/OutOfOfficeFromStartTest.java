/*
 * Drives the out-of-office page from the account settings: it turns on auto reply and the time
 * interval, picks a start and an end, types a reply and saves with Done. Reopening the page must
 * show both times and the reply as the server returns them.
 */
package com.eldaren.email.eas;

import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.eas.EasServerStandIn;

/**
 * Out of office (job 47) from the start command: start and end set on the date and time picker
 * dialog, a reply, Done; the page opened again shows what the Exchange server keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutOfOfficeFromStartTest {
    @Test
    public void theTimesPickedAndTheReplyAreKeptOnTheServer() throws Exception {
        EasServerStandIn server = new EasServerStandIn(StartApp.USER, StartApp.PASSWORD);
        server.start();
        try {
            StartApp app = new StartApp();
            app.start();
            ExchangeAccount.setUp(app, server, StartApp.PASSWORD);
            // Each time is picked in two stages: first the date, then Next, then the clock time,
            // then the positive button; the wait lets the time page appear.
            app.play("tap:OK;menu:home_more;tap:Setting actionbar title;wait:1000;tap:Example;wait:1000;tap:Account setting ooo;wait:2000"
                    + ";tap:auto_reply_switch;tap:time_interval_switch"
                    + ";tap:start_time;pick:2027-01-04;tap:Dialog datetime picker next;wait:1000;pick:09:30;tap:Dialog positive label"
                    + ";tap:end_time;pick:2027-01-08;tap:Dialog datetime picker next;wait:1000;pick:17:45;tap:Dialog positive label"
                    + ";type:internal_message_editor=Away until Friday;tap:actionbar_done;wait:3000"
                    + ";tap:Account setting ooo;wait:2000");
            // The 24-hour 17:45 picked on the dialog shows as 5:45, so the check matches the
            // page's 12-hour text.
            assertTrue(app.shows("Jan 4, 2027, 9:30") && app.shows("Jan 8, 2027, 5:45") && app.shows("Away until Friday"));
        } finally {
            server.stop();
        }
    }
}

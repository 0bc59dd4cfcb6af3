/*
 * Two messages with different subjects are put on the Exchange server before the app starts, so
 * the first sync after setup must list them as two rows. Two messages are then composed and sent.
 * The drawer opens Sent Items, whose screen must show "Sent" and no "Junk" and list both sent
 * subjects.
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
 * An Exchange account's lists from the start (jobs 7, 24): each message of its own subject is its
 * own row, in the inbox and in Sent Items, which is titled as the sent folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExchangeListTest {
    @Test
    public void messagesOfTwoSubjectsAreTwoRows() throws Exception {
        EasServerStandIn server = new EasServerStandIn(StartApp.USER, StartApp.PASSWORD);
        server.start();
        try {
            // Delivering before setup means the inbox rows come from the account's first sync, not
            // from a later poll.
            server.deliver("ann@example.test", StartApp.USER, "Budget meeting", "Numbers for Q3");
            server.deliver("bob@example.test", StartApp.USER, "Team lunch", "Friday noon");
            StartApp app = new StartApp();
            app.start();
            ExchangeAccount.setUp(app, server, StartApp.PASSWORD);
            assertTrue(app.shows("Budget meeting") && app.shows("Team lunch"));

            // Each send gets 5 s to reach the server before the next compose. The drawer's menu
            // list is scrolled so the Sent Items row can be tapped.
            app.play("tap:OK;tap:Compose;wait:1000;type:msg_to=ann@example.test;type:msg_subject=Agenda;tap:Send;wait:5000"
                    + ";tap:Compose;wait:1000;type:msg_to=bob@example.test;type:msg_subject=Menu;tap:Send;wait:5000"
                    + ";drawer;scroll:menu_list;tap:Sent Items;wait:3000");
            assertTrue(app.shows("Sent") && !app.shows("Junk"));
            assertTrue(app.shows("Agenda") && app.shows("Menu"));
        } finally {
            // Only the Exchange server is started in this test, so it is the only one stopped.
            server.stop();
        }
    }
}

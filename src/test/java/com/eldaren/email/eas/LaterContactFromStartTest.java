/*
 * Sets up an Exchange account, turns contact sync on from the account's settings page and syncs
 * once. It then adds a contact on the server and checks that, after a second sync, the phone's
 * contacts data table holds the contact's email address.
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
 * From the start command (job 57): with Exchange contact sync on, a contact added on the server
 * while the app runs arrives in the phone's contacts with the next sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaterContactFromStartTest {
    @Test
    public void aContactAddedLaterArrivesWithTheNextSync() throws Exception {
        EasServerStandIn server = new EasServerStandIn(StartApp.USER, StartApp.PASSWORD);
        server.start();
        // Hands this server instance to StartApp before the app starts, so the app's later steps
        // refer to the same server.
        StartApp.eas = server;
        try {
            StartApp app = new StartApp();
            app.start();
            ExchangeAccount.setUp(app, server, StartApp.PASSWORD);
            app.play("tap:OK;menu:home_more;tap:Setting actionbar title;wait:1000;tap:Example;wait:1000;tap:enable_contact_sync;wait:2000;sync;wait:5000");
            // The first play has already synced once, so this contact can arrive only through the
            // second sync step.
            app.play("eascontact:Grace Hopper grace@example.test;sync;wait:5000");
            // Rows in the data table are matched on data1 against the email address; moveToFirst
            // returns false when no row matches, and try-with-resources closes the cursor.
            try (android.database.Cursor c = app.phoneContacts().rows("data", new String[]{"data1"}, "data1=?", new String[]{"grace@example.test"})) {
                assertTrue(c != null && c.moveToFirst());
            }
        } finally {
            server.stop();
        }
    }

}

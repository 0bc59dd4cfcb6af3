/*
 * Plays a scripted session against local mail servers, then reads the phone's contacts store
 * directly to check the sender's address was written there. The delivered mail carries a
 * List-Unsubscribe header, and the script reaches its sender through the Subscriptions list in
 * settings.
 */
package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The sender page's "Add to contact" (job 22) hands the sender to the phone's Contacts app, which
 * keeps the contact in the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddToContactsFromStartTest {
    @Test
    public void theSenderIsKeptInThePhonesContacts() throws Exception {
        StartApp app = new StartApp();
        app.mail = StartApp.servers();
        standin.cloud.CloudServiceStandIn cloud = StartApp.cloud();
        try {
            // Played before start, so the mail is already on the server when the account signs in;
            // the fields are split on "|" as sender, subject, body, an empty field, then the extra
            // header.
            app.play("deliver:news@shop.example.test|Weekly offers|Hi||List-Unsubscribe: <mailto:leave@shop.example.test>");
            app.start();
            app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                    + ";tap:next;wait:5000;tap:OK;menu:home_more;tap:Setting actionbar title;tap:Subscriptions;wait:2000"
                    + ";tap:news@shop.example.test;wait:2000;tap:add_to_contact_options;tap:Contact options create new;wait:1000");
            // Looks for any row in the provider's data table whose data1 column holds the address;
            // moveToFirst is true only when at least one row matched, and the try block closes the
            // cursor.
            try (android.database.Cursor c = app.phoneContacts().rows("data", new String[]{"data1"}, "data1=?", new String[]{"news@shop.example.test"})) {
                assertTrue(c.moveToFirst());
            }
        } finally {
            // Runs even when the assertion fails, so neither server outlives the test.
            cloud.stop();
            app.mail.stop();
        }
    }
}

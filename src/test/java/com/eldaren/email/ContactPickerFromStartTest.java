package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The compose screen's contact picker from the start command: it lists the phone's own contacts
 * (read through the contacts provider's Data view with their display names), its search finds
 * them, and the two picked go to the To row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactPickerFromStartTest {
    private final StartApp app = new StartApp();
    private standin.cloud.CloudServiceStandIn cloud;

    @After
    public void tearDown() {
        app.mail.stop();
        cloud.stop();
    }

    @Test
    public void thePickerListsThePhonesContactsAndPutsThePickedInTo() throws Exception {
        app.mail = StartApp.servers();
        cloud = StartApp.cloud();
        app.phoneContacts();
        app.play("contact:Ada Lovelace|ada@example.test|+1 555 0100;contact:Alan Turing|alan@example.test");
        app.start();
        app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                + ";tap:next;wait:3000;tap:OK;tap:Compose;wait:2000;tap:recipient_add_button;wait:2000");
        assertTrue(app.shows("ada@example.test") && app.shows("alan@example.test"));
        // A lower-case query finds a name written with capitals.
        app.play("type:input_view=lovelace;wait:1000");
        assertTrue(app.shows("ada@example.test") && !app.shows("alan@example.test"));
        app.play("type:input_view=;wait:1000");
        app.play("tap:ada@example.test;tap:alan@example.test;tap:Done;wait:1000");
        assertTrue(app.shows("Ada Lovelace") && app.shows("Alan Turing"));
    }
}

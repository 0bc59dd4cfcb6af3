package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The home-screen mail-list widget from the start command: placed on the launcher and configured
 * with the account's inbox, it shows the inbox's rows in the home list's order, and a message that
 * arrives later joins them, after a restart too, with the app not opened.
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class, shadows = StartApp.WidgetManagerShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetFromStartTest {
    private final StartApp app = new StartApp();
    private standin.cloud.CloudServiceStandIn cloud;

    @After
    public void tearDown() {
        app.mail.stop();
        cloud.stop();
    }

    @Test
    public void theWidgetShowsTheInboxAndFollowsNewMail() throws Exception {
        app.mail = StartApp.servers();
        cloud = StartApp.cloud();
        app.start();
        app.play("deliver:ann@example.test|Lunch plans|Noon?;wait:3000;deliver:bob@example.test|Quarterly report|Numbers;type:account_email=" + StartApp.USER
                + ";type:account_password_editor=" + StartApp.PASSWORD + ";tap:next;wait:3000;tap:OK;back;wait:2000;widget;tap:" + StartApp.USER + ";tap:INBOX;wait:2000");
        List<String> rows = app.widgets().get(1);
        assertEquals(2, rows.size());
        app.play("deliver:cid@example.test|Party|Saturday;wait:1300000");
        rows = app.widgets().get(1);
        // the home list's order, newest first
        assertEquals(3, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("Party") && rows.get(1).contains("Quarterly report") && rows.get(2).contains("Lunch plans"));
        // after a restart the launcher shows the widget from its initial layout and the provider gets APPWIDGET_UPDATE:
        // the new process gives it its list again from what was saved, and it follows new mail, the app not opened (job 59)
        app.play("restart;boot;wait:2000");
        assertEquals(app.widgets().get(1).toString(), 3, app.widgets().get(1).size());
        app.play("deliver:dan@example.test|Picnic|Sunday;wait:1300000");
        assertTrue(app.widgets().get(1).toString(), app.widgets().get(1).get(0).contains("Picnic"));
    }
}

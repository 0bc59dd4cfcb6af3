package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Clear trash" from the start command (jobs 14, 17): the inbox holding mail doesn't offer it; the
 * trash holding mail does, and confirming it empties the server's Trash alone.
 * (An account set up here stays in the app's singletons, so the test has its class's JVM alone.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClearTrashFromStartTest {
    private final StartApp app = new StartApp();
    private standin.cloud.CloudServiceStandIn cloud;

    @After
    public void tearDown() {
        app.mail.stop();
        cloud.stop();
    }

    @Test
    public void onlyTheTrashOffersClearTrash() throws Exception {
        app.mail = StartApp.servers();
        cloud = StartApp.cloud();
        app.play("deliver:ann@example.test|Lunch plan|Noon;deliver:bob@example.test|Budget draft|See the sheet"
                + ";file:Trash|eve@example.test|Old receipt|Paid;file:Trash|dan@example.test|Expired coupon|Gone"
                + ";type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                + ";tap:next;wait:5000;tap:OK;menu:home_more");
        assertFalse("the inbox's overflow", app.texts().contains("Action clear trash"));
        app.play("back;drawer;scroll:menu_list;tap:Trash;wait:5000;menu:home_more");
        assertTrue("the trash's overflow", app.texts().contains("Action clear trash"));
        app.play("tap:Action clear trash;tap:Dialog positive label;wait:10000");
        GreenMailUser user = app.mail.getUserManager().getUser(StartApp.USER);
        assertEquals(0, app.mail.getManagers().getImapHostManager().getFolder(user, "Trash").getMessageCount());
        assertEquals(2, app.mail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
    }
}

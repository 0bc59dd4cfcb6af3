package com.eldaren.email;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.user.GreenMailUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Move" from a row's swipe action list (job 18): the list fades out as one view (its layout has a
 * background), not row by row out of its ListView, and the mail moves to the folder picked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoveFromActionListFromStartTest {
    @Test
    public void moveFromTheActionList() throws Exception {
        StartApp app = new StartApp();
        app.mail = StartApp.servers();
        standin.cloud.CloudServiceStandIn cloud = StartApp.cloud();
        try {
            app.play("deliver:ann@example.test|Garden party|Saturday;type:account_email=" + StartApp.USER
                    + ";type:account_password_editor=" + StartApp.PASSWORD + ";tap:next;wait:5000;tap:OK"
                    + ";swipe:Garden party=100dp;wait:2000;tap:Move action;wait:2000;tap:Trash;wait:5000");
            GreenMailUser user = app.mail.getUserManager().getUser(StartApp.USER);
            assertEquals(1, app.mail.getManagers().getImapHostManager().getFolder(user, "Trash").getMessageCount());
        } finally {
            app.mail.stop();
            cloud.stop();
        }
    }
}

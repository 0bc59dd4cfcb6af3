package com.eldaren.email.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.setup.SetupActivity;
import com.icegreen.greenmail.util.GreenMail;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.cloud.CloudServiceStandIn;

/**
 * Feedback, played from the start as a user does (StartApp): a wrong password ends the setup on
 * the failure dialog, whose help icon opens the help form; the problem sent without a contact
 * (after the form's question) reaches the cloud stand-in and the form closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest {
    private GreenMail mail;
    private CloudServiceStandIn cloud;

    @Before
    public void setUp() throws Exception {
        mail = StartApp.servers();
        cloud = StartApp.cloud();
    }

    @After
    public void tearDown() {
        mail.stop();
        cloud.stop();
    }

    @Test
    public void problemReachesTheCloud() throws Exception {
        StartApp app = new StartApp();
        app.start();
        app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=wrong;tap:next;wait:5000;tap:help_icon");
        assertEquals(UserHelpActivity.class, app.top().getClass());
        app.play("type:help_edit_problem=Login fails with my password;tap:help_btn_confirm;tap:User help send anyway;wait:2000");
        assertEquals(SetupActivity.class, app.top().getClass());
        List<String> arrived = cloud.getArrived();
        String report = arrived.get(arrived.size() - 1);
        assertTrue(report, report.startsWith("/api/UserHelp") && report.contains("\"HelpProblem\":\"Login fails with my password\""));
    }
}

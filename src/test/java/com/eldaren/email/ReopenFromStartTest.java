package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import com.eldaren.email.ui.home.HomeActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Opening the app again (README "Start"): with one account, the launcher icon tapped after the
 * app was left routes through Welcome to that account's inbox; with two, the process started anew
 * (restart) routes to the inbox of all accounts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReopenFromStartTest {
    @Test
    public void openingAgainRoutesByTheAccounts() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            mail.setUser("ann@example.test", "ann@example.test", StartApp.PASSWORD);
            GreenMailUtil.sendTextEmail(StartApp.USER, "friend@example.test", "Still here", "Hi", mail.getSmtp().getServerSetup());
            StartApp app = new StartApp();
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";back;back;launch");
            assertTrue("the launcher opens the account's inbox", app.top() instanceof HomeActivity && app.shows("Still here"));
            app.play("drawer;wait:1000;tap:add_account_view;wait:1000;" + SettingsFromStartTest.MANUAL_SETUP.replace(StartApp.USER, "ann@example.test")
                    + ";restart;texts");
            assertTrue("a new process opens the inbox of all accounts", app.top() instanceof HomeActivity
                    && ((HomeActivity) app.top()).getIntent().getLongExtra("ARGUMENT_ACCOUNTID", 0) == com.eldaren.email.sync.model.MailStore.INVALID_ID);
        } finally {
            mail.stop();
        }
    }
}

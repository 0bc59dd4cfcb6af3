package com.eldaren.email.ui.home;

import static com.eldaren.email.ui.home.HomeDrawerTest.openDrawer;
import static com.eldaren.email.ui.home.HomeListTest.SETUP;
import static com.eldaren.email.ui.home.HomeListTest.deliver;
import static com.eldaren.email.ui.home.HomeListTest.message;
import static com.eldaren.email.ui.home.HomeListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.eldaren.himail.R;

import com.eldaren.email.StartApp;
import com.icegreen.greenmail.util.GreenMail;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The drawer's all-accounts row lists the mail of both accounts, newest first, under the combined view's title. Its own class: the app's accounts stay for the tests of one class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeUnifiedInboxTest {
    @Test
    public void unifiedInboxListsBothAccountsNewestFirst() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            mail.setUser("ann@example.test", "ann@example.test", StartApp.PASSWORD);
            deliver(mail, "bob@example.test", "For user", 5);
            mail.getUserManager().getUserByEmail("ann@example.test")
                    .deliver(message("carol@example.test", "ann@example.test", "For Ann", 1));
            StartApp app = new StartApp();
            app.start();
            app.play(SETUP + ";back");
            openDrawer(app);
            app.play("tap:add_account_view;wait:1000;" + SETUP.replace(StartApp.USER, "ann@example.test"));
            // the finger taps the drawer's all-accounts row, above the accounts
            app.play("drawer;tap:" + app.top().getString(R.string.account_folder_list_summary_inbox));
            app.play("wait:3000");
            assertEquals(java.util.Arrays.asList("For Ann", "For user"), rows(app));
            // the title names the combined view, not the account shown before
            assertTrue(app.shows(app.top().getString(R.string.mailbox_list_account_selector_combined_view).substring(0, 10)));
        } finally {
            mail.stop();
        }
    }
}

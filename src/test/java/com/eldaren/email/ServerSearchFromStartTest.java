package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.eldaren.himail.R;
import com.eldaren.email.ui.list.info.StatusItem;
import com.eldaren.email.ui.search.SearchActivity;
import com.eldaren.email.ui.search.SearchResultFragment;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Search from the README start: after the local results, the list's footer asks the server, and
 * the server search ends without an error (the account's local folders, Outbox among them, have
 * no server name to search). Mails filed in two other server folders, each with the inbox mail's
 * uid (uids are per folder), show as themselves above the local hit, and one opens in the reader
 * with its body.
 * (An account set up here stays in the app's singletons, so the test has its class's JVM alone.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerSearchFromStartTest {
    @Test
    public void serverSearchShowsAndOpensHitsOfOtherFolders() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            GreenMailUtil.sendTextEmail(StartApp.USER, "friend@example.test", "Plan for May", "Details", mail.getSmtp().getServerSetup());
            StartApp app = new StartApp();
            app.mail = mail;
            app.start();
            app.play("folder:Work;folder:Trips;file:Work|ann@example.test|Plan for June|Rooms booked;file:Trips|bob@example.test|Plan for July|Train at nine;"
                    + SettingsFromStartTest.MANUAL_SETUP + ";back;drawer;tap:Drafts;wait:2000;menu:home_search;type:search_view=Plan;ime:search_view=SEARCH;wait:2000;tap:"
                    + app.top().getString(R.string.message_list_load_more_messages_action) + ";wait:4000");
            SearchResultFragment results = (SearchResultFragment) ((SearchActivity) app.top()).getSupportFragmentManager().findFragmentByTag("search_result");
            assertEquals(StatusItem.State.IDLE, results.getAdapter().getFooter().getState());
            assertTrue(app.shows("Plan for June") && app.shows("Plan for July"));
            app.play("tap:Plan for July;wait:3000");
            assertTrue(app.shows("Train at nine"));
        } finally {
            mail.stop();
        }
    }
}

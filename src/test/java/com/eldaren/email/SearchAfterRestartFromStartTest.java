package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import com.eldaren.email.ui.search.SearchActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Search after the process started anew (README "Start", restart; job 21): the new process opens
 * the search index that the old one wrote, indexes a mail fetched after the restart and finds it;
 * the field list then searches the senders alone. Search shows in the bar of a folder such as
 * Drafts (the Inbox's bar hides it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchAfterRestartFromStartTest {
    @Test
    public void theNewProcessIndexesAndFinds() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            GreenMailUtil.sendTextEmail(StartApp.USER, "ann@example.test", "Lunch on Friday", "Table for two", mail.getSmtp().getServerSetup());
            StartApp app = new StartApp();
            app.mail = mail;
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;restart;deliver:carol@example.test|Noon picnic|Bring bread;pull;wait:3000"
                    + ";drawer;tap:Drafts;wait:2000;menu:home_search;type:search_view=picnic;ime:search_view=SEARCH;wait:2000");
            assertTrue("the new mail is found", app.top() instanceof SearchActivity && app.shows("Noon picnic"));
            // the field list: From picked, the keyword runs again on the senders alone
            app.play("tap:search_field_spinner;tap:From;wait:2000");
            assertTrue(app.shows("From") && !app.shows("Noon picnic"));
            app.play("type:search_view=carol;ime:search_view=SEARCH;wait:2000");
            assertTrue(app.shows("Noon picnic") && !app.shows("Lunch on Friday"));
        } finally {
            mail.stop();
        }
    }
}

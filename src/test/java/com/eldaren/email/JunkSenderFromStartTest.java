/*
 * Sets up an account against the servers StartApp starts, marks a mailing sender as junk from the
 * Subscriptions settings page, then delivers a second mail from that sender and checks where it
 * lands: missing from the home list, counted in the server's Junk folder, and shown once the
 * drawer opens Junk. The servers and the cloud service are held in fields so the @After teardown
 * stops both even when an assertion fails.
 */
package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A junk sender from the start command (job 52): after "junk sender" on the sender page, that
 * sender's new mail goes to the account's Junk folder (on the server and in the app), not the inbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JunkSenderFromStartTest {
    private final StartApp app = new StartApp();
    private standin.cloud.CloudServiceStandIn cloud;

    @After
    public void tearDown() {
        app.mail.stop();
        cloud.stop();
    }

    @Test
    public void aJunkSendersNewMailGoesToJunk() throws Exception {
        app.mail = StartApp.servers();
        cloud = StartApp.cloud();
        // The fourth field, which takes a file to attach in other tests, stays empty; the fifth
        // adds a List-Unsubscribe header, and %s takes the subject, so both deliveries share
        // sender and header.
        String news = "news@shop.example.test|%s|Hi||List-Unsubscribe: <mailto:leave@shop.example.test>";
        // Delivered before setup, so the account's first sync already holds a mail from this
        // sender.
        app.play("deliver:" + String.format(news, "Weekly offers"));
        // The three backs leave the sender page, Subscriptions and the settings for home before
        // the second delivery and the pull.
        app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                + ";tap:next;wait:5000;tap:OK;menu:home_more;tap:Setting actionbar title;tap:Subscriptions;wait:2000"
                + ";tap:news@shop.example.test;wait:2000;tap:Contact mark junk sender;tap:Dialog positive label;back;back;back"
                + ";deliver:" + String.format(news, "Spring sale") + ";pull;wait:10000");
        assertFalse(app.shows("Spring sale"));
        // Exactly 1: the earlier mail was delivered before the mark and is not expected in Junk.
        assertEquals(1, app.mail.getManagers().getImapHostManager().getFolder(app.mail.getUserManager().getUser(StartApp.USER), "Junk")
                .getMessageCount());
        app.play("drawer;scroll:menu_list;tap:Junk;wait:3000");
        assertTrue(app.shows("Spring sale"));
    }
}

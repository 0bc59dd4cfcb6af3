package com.eldaren.email.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.eldaren.email.accountsetup.LoggedInAccount;
import com.eldaren.email.event.Event;
import com.eldaren.email.event.EventFilter;
import com.eldaren.email.event.EventListener;
import com.eldaren.email.event.EventManager;
import com.eldaren.email.event.NewMessageEvent;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * New mail is announced against the mailbox's last-notified time, not its sync time, which a push
 * sync has already moved past the new messages' dates when they are added.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountWatcherTest {
    @After
    public void tearDown() throws Exception {
        com.eldaren.email.ui.ScreensTest.deleteAccounts();
    }

    @Test
    public void mailAddedAfterThePushSyncIsAnnouncedOnce() throws Exception {
        Account2 account = LoggedInAccount.imapWithInbox();
        Mailbox inbox = account.findInbox();
        new AccountWatcher(account);
        final BlockingQueue<MessageItem> announced = new LinkedBlockingQueue<>();
        EventManager.getInstance().addListener(new EventListener() {
            @Override
            public EventFilter getFilter() {
                return new EventFilter(Event.EventType.NEW_MESSAGE);
            }

            @Override
            public void onEvent(Event event) {
                announced.add(((NewMessageEvent) event).message);
            }
        });

        long now = System.currentTimeMillis();
        inbox.setSyncTime(now);
        MessageItem fresh = deliver(inbox, "Fresh", now - 60000L);
        assertSame(fresh, announced.poll(5, TimeUnit.SECONDS));

        deliver(inbox, "Older", now - 120000L);
        assertNull(announced.poll(1, TimeUnit.SECONDS));
    }

    private static MessageItem deliver(Mailbox inbox, String subject, long date) throws Exception {
        String eml = "From: Alice <alice@localhost>\r\nTo: user@localhost\r\nSubject: " + subject + "\r\n"
                + "Date: " + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(date)) + "\r\n"
                + "Message-ID: <" + subject + System.nanoTime() + "@localhost>\r\nContent-Type: text/plain\r\n\r\nHello\r\n";
        return ModelFactory.getInstance().parseEml(new ByteArrayInputStream(eml.getBytes(StandardCharsets.US_ASCII)), inbox);
    }
}

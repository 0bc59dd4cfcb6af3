/*
 * Exercises AccountWatcher against the account model in three tests. Two of them parse .eml
 * messages into an IMAP inbox and read, through a listener on the event manager, which NEW_MESSAGE
 * events come out. The third runs folder syncs against a GreenMail IMAP server, changes the
 * password between them and waits for a notification to be posted. syncFolders and deliver are
 * helpers the tests share, and collecting turns events into a queue that a test can poll with a
 * timeout.
 */
package com.eldaren.email.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.eldaren.email.accountsetup.LoggedInAccount;
import com.eldaren.email.app.Email;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.imap.ImapConnectionPool;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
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
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * A password changed on the server: the next sync's failed login brings the login-failed
 * notification. New mail is announced against the mailbox's last-notified time, not its sync time, which a push
 * sync has already moved past the new messages' dates when they are added; mail of the last announced one's
 * second is still announced.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountWatcherTest {
    @After
    public void tearDown() throws Exception {
        // Accounts saved by a test are deleted through the same helper the screen tests use, so
        // the next test starts with an empty store.
        com.eldaren.email.ui.ScreensTest.deleteAccounts();
    }

    @Test
    public void mailAddedAfterThePushSyncIsAnnouncedOnce() throws Exception {
        Account2 account = LoggedInAccount.imapWithInbox();
        Mailbox inbox = account.findInbox();
        // The watcher is built and not kept; the test only sees what it announces through the
        // event manager.
        new AccountWatcher(account);
        final BlockingQueue<MessageItem> announced = new LinkedBlockingQueue<>();
        EventManager.getInstance().addListener(collecting(announced));

        long now = System.currentTimeMillis();
        // The sync time is set to now, later than every message delivered below, as a push sync
        // leaves it; the announcement must therefore go by the last-notified time instead.
        inbox.setSyncTime(now);
        MessageItem fresh = deliver(inbox, "Fresh", now - 60000L);
        // Polls with a five second timeout: a null or any other message fails the assertSame.
        assertSame(fresh, announced.poll(5, TimeUnit.SECONDS));
        // another of the same second (dates count in whole seconds), in a later sync
        MessageItem sameSecond = deliver(inbox, "Same second", now - 60000L);
        assertSame(sameSecond, announced.poll(5, TimeUnit.SECONDS));

        // This date is two minutes back, one minute before the last announced message, so nothing
        // may be announced and the one second poll must return null.
        deliver(inbox, "Older", now - 120000L);
        assertNull(announced.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void mailIsStillAnnouncedAfterAListenerFailed() throws Exception {
        Account2 account = LoggedInAccount.imapWithInbox();
        Mailbox inbox = account.findInbox();
        new AccountWatcher(account);
        // Throws on every NEW_MESSAGE event and is registered before the collecting listener.
        EventListener failing = new EventListener() {
            @Override
            public EventFilter getFilter() {
                return new EventFilter(Event.EventType.NEW_MESSAGE);
            }

            @Override
            public void onEvent(Event event) {
                throw new IllegalStateException("listener failed");
            }
        };
        final BlockingQueue<MessageItem> announced = new LinkedBlockingQueue<>();
        EventListener collecting = collecting(announced);
        EventManager.getInstance().addListener(failing);
        EventManager.getInstance().addListener(collecting);
        // The listeners are removed in finally because EventManager is a singleton and would
        // otherwise keep them for later tests.
        try {
            long now = System.currentTimeMillis();
            inbox.setSyncTime(now);
            MessageItem first = deliver(inbox, "First", now - 60000L);
            assertSame(first, announced.poll(5, TimeUnit.SECONDS));
            // A second message after the exception shows the announcing keeps working past one
            // delivery, not just that the first event reached both listeners.
            MessageItem second = deliver(inbox, "Second", now - 30000L);
            assertSame(second, announced.poll(5, TimeUnit.SECONDS));
        } finally {
            EventManager.getInstance().removeListener(failing);
            EventManager.getInstance().removeListener(collecting);
        }
    }

    @Test
    public void aPasswordChangedOnTheServerBringsTheLoginFailedNotification() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so
        // GreenMail can bind that port for IMAP on loopback.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        GreenMail server = new GreenMail(new ServerSetup(port, "127.0.0.1", "imap"));
        server.start();
        // Login and password match what the HostAuth below passes: the account's address and
        // "password".
        server.setUser("user@localhost", "user@localhost", "password");
        try {
            Email.loadAccounts();
            HostAuth hostAuth = HostAuth.createFromParams("user@localhost", "password", "127.0.0.1", "127.0.0.1",
                    port, 3025, null, Protocol.IMAP, 0, "user@localhost", "password", false, false, false, false);
            Account2 account = (Account2) ModelFactory.getInstance().createAccount("user@localhost", hostAuth);
            account.save();
            // The first sync still has the right password and must come back with a result within
            // the helper's wait.
            assertNotNull(syncFolders(account));
            MailStore.getInstance().addAccount(account);
            new AccountWatcher(account);

            server.getUserManager().getUser("user@localhost").setPassword("changed");
            // The pool kept under the old host, port, user and password is dropped, so the next
            // sync has to connect anew and meets the changed password.
            ImapConnectionPool.getInstance().removePool(
                    new AccountConfig("127.0.0.1", port, "user@localhost", "password", null, false, false));
            Task.TaskResult failed = syncFolders(account);
            // The rejected login ends the sync with the FAIL result code.
            assertEquals(Task.TaskResult.JobResultCode.FAIL, failed.getType());
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Notification shown = null;
            // Up to 50 rounds of idling the main looper and sleeping 100 ms, about five seconds,
            // wait for the notification; the first one posted is taken.
            for (int i = 0; i < 50 && shown == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                shown = shadowOf(manager).getAllNotifications().isEmpty() ? null
                        : shadowOf(manager).getAllNotifications().get(0);
                Thread.sleep(100);
            }
            assertNotNull("no login-failed notification", shown);
        } finally {
            server.stop();
        }
    }

    /**
     * Starts a folder sync and blocks until its listener reports the result. Each of up to 300
     * rounds runs the main looper's pending work, where the callback may be delivered, then waits
     * 100 ms on the queue, so the wait is about 30 seconds; on a timeout null is returned and the
     * caller's assert fails.
     */
    private static Task.TaskResult syncFolders(Account2 account) throws InterruptedException {
        final BlockingQueue<Task.TaskResult> done = new LinkedBlockingQueue<>();
        account.syncFolders(new TaskListener.EmptyTaskListener() {
            @Override
            public void onFinished(Task task, Task.TaskResult result) {
                done.add(result);
            }
        });
        Task.TaskResult result = null;
        for (int i = 0; i < 300 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = done.poll(100, TimeUnit.MILLISECONDS);
        }
        return result;
    }

    /** A listener that queues each announced new message. */
    private static EventListener collecting(final BlockingQueue<MessageItem> announced) {
        return new EventListener() {
            @Override
            public EventFilter getFilter() {
                return new EventFilter(Event.EventType.NEW_MESSAGE);
            }

            @Override
            public void onEvent(Event event) {
                // The filter passes only NEW_MESSAGE events, which the cast to NewMessageEvent
                // depends on.
                announced.add(((NewMessageEvent) event).message);
            }
        };
    }

    /**
     * Builds a plain-text message with the given subject and date and parses it into the inbox.
     * The date is formatted to whole seconds in the US locale, so day and month names are English
     * as mail headers need. The Message-ID adds System.nanoTime, so two deliveries with one
     * subject still get distinct ids.
     */
    private static MessageItem deliver(Mailbox inbox, String subject, long date) throws Exception {
        String eml = "From: Alice <alice@localhost>\r\nTo: user@localhost\r\nSubject: " + subject + "\r\n"
                + "Date: " + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(date)) + "\r\n"
                + "Message-ID: <" + subject + System.nanoTime() + "@localhost>\r\nContent-Type: text/plain\r\n\r\nHello\r\n";
        return ModelFactory.getInstance().parseEml(new ByteArrayInputStream(eml.getBytes(StandardCharsets.US_ASCII)), inbox);
    }
}

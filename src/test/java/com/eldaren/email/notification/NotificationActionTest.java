package com.eldaren.email.notification;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.eldaren.email.accountsetup.LoggedInAccount;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The actions of a new-mail notification are broadcasts to NotificationActionReceiver (its
 * PendingIntents, as the notification carries them); the receiver readies the store through
 * NotificationSupport and NotificationCenter applies the action to the stored message.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Mailbox inbox;
    private MessageItem message;

    @Before
    public void setUp() throws Exception {
        inbox = LoggedInAccount.imapWithInbox().findInbox();
        String eml = "From: Alice <alice@localhost>\r\nTo: user@localhost\r\nSubject: Lunch\r\n"
                + "Message-ID: <lunch" + System.nanoTime() + "@localhost>\r\nContent-Type: text/plain\r\n\r\nAt noon?\r\n";
        message = ModelFactory.getInstance().parseEml(new ByteArrayInputStream(eml.getBytes(StandardCharsets.US_ASCII)), inbox);
        assertNotNull(message);
        assertFalse(message.isRead());
    }

    /** The store is a singleton that outlives each test's database: its accounts go as the settings delete them. */
    @org.junit.After
    public void tearDown() throws Exception {
        com.eldaren.email.ui.ScreensTest.deleteAccounts();
    }

    @Test
    public void markReadActionMarksTheMessageRead() throws Exception {
        NotificationActionReceiver.getMarkReadIntent(context, new long[]{message.getId()}).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(message.isRead());
    }

    /** Each notification's mark-read action keeps its own messages after a later notification is built. */
    @Test
    public void markReadActionOfAnEarlierNotificationMarksItsOwnMessage() throws Exception {
        MessageItem later = parse("Dinner");
        PendingIntent first = NotificationActionReceiver.getMarkReadIntent(context, new long[]{message.getId()});
        NotificationActionReceiver.getMarkReadIntent(context, new long[]{later.getId()});
        first.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(message.isRead());
        assertFalse(later.isRead());
    }

    /** A message deleted meanwhile does not keep the others of the notification unread. */
    @Test
    public void markReadActionSkipsAMessageThatIsGone() throws Exception {
        NotificationActionReceiver.getMarkReadIntent(context, new long[]{Long.MAX_VALUE, message.getId()}).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(message.isRead());
    }

    private MessageItem parse(String subject) {
        String eml = "From: Alice <alice@localhost>\r\nTo: user@localhost\r\nSubject: " + subject + "\r\n"
                + "Message-ID: <" + subject + System.nanoTime() + "@localhost>\r\nContent-Type: text/plain\r\n\r\nAt eight?\r\n";
        return ModelFactory.getInstance().parseEml(new ByteArrayInputStream(eml.getBytes(StandardCharsets.US_ASCII)), inbox);
    }

    /** The delete action posts an undo notification: tapping it undoes, dismissing it deletes. */
    private Notification deleteFromNotification() throws Exception {
        NotificationActionReceiver.getDeleteIntent(context, new long[]{message.getId()}).send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (posted.getId() >= 805306368) {   // the group ids of NotificationCenter.showNewMessageGroup
                return posted.getNotification();
            }
        }
        throw new AssertionError("no undo notification");
    }

    @Test
    public void dismissingTheUndoNotificationDeletesTheMessage() throws Exception {
        Notification undo = deleteFromNotification();
        assertTrue(inbox.getThreads().contains(message));
        undo.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(inbox.getThreads().contains(message));
    }

    @Test
    public void tappingTheUndoNotificationKeepsTheMessage() throws Exception {
        Notification undo = deleteFromNotification();
        undo.contentIntent.send();
        undo.deleteIntent.send();   // the dismissal that follows finds nothing left to delete
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(inbox.getThreads().contains(message));
    }
}

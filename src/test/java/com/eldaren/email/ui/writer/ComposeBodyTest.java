/*
 * Sets up a GreenMail server with IMAP and SMTP on loopback and an account synced against it, then
 * drives MessageCompose under Robolectric. One test fills recipient, subject and body, taps Send,
 * and then runs the main looper while firing due alarms until the SMTP server holds a message. The
 * other checks that a line break inserted into the subject comes out as a space. setUp must
 * finish, with a successful folder sync and the account added to MailStore, before either test
 * opens the composer; tearDown drops the IMAP pool built for this host, port and login.
 */
package com.eldaren.email.ui.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.eldaren.himail.R;

import com.eldaren.email.app.Email;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.imap.ImapConnectionPool;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.ui.writer.editor.BodyEditText;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A new mail written in MessageCompose (opened by ComposeLauncher as the list's compose button
 * does) and sent with the Send action reaches the SMTP server with the body typed into the
 * body editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeBodyTest {
    private static final String USER = "writer@localhost";
    private GreenMail greenMail;
    private Account2 account;
    /**
     * Kept in a field so tearDown can build the same AccountConfig that the pool for this server
     * is matched by; the SMTP port is only needed inside setUp.
     */
    private int imapPort;

    /**
     * Binding port 0 lets the OS pick an unused port; the socket is closed before returning, so
     * the port is free for GreenMail but not held for it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** An IMAP/SMTP account as LoginTask leaves it: saved, folders synced, added to the store. */
    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so runtime permission checks in the
        // compose and sync code pass without dialogs.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        imapPort = freePort();
        int smtpPort = freePort();
        greenMail = new GreenMail(new ServerSetup[]{new ServerSetup(imapPort, "127.0.0.1", "imap"),
                new ServerSetup(smtpPort, "127.0.0.1", "smtp")});
        greenMail.start();
        greenMail.setUser(USER, USER, "password");
        Email.loadAccounts();
        // Uses the same user and password for the incoming and outgoing sides, matching the single
        // user registered with GreenMail above.
        HostAuth hostAuth = HostAuth.createFromParams(USER, "password", "127.0.0.1", "127.0.0.1",
                imapPort, smtpPort, null, Protocol.IMAP, 0, USER, "password", false, false, false, false);
        account = (Account2) ModelFactory.getInstance().createAccount(USER, hostAuth);
        account.save();
        final BlockingQueue<Task.TaskResult> results = new LinkedBlockingQueue<>();
        // The sync result arrives through the listener, so it is handed over in a queue that the
        // test thread can wait on.
        account.syncFolders(new TaskListener.EmptyTaskListener() {
            @Override
            public void onFinished(Task task, Task.TaskResult result) {
                results.add(result);
            }
        });
        Task.TaskResult result = null;
        // Alternates running the main looper with waiting up to 100 ms for the result, for at most
        // 300 rounds; if none arrives, result stays null and the assertion fails with "null" as
        // its message.
        for (int i = 0; i < 300 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = results.poll(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(String.valueOf(result), result != null && result.isSuccess());
        // The account joins MailStore only after a successful sync, so the composer finds it with
        // its folders in place.
        MailStore.getInstance().addAccount(account);
    }

    @After
    public void tearDown() {
        // Removes the pool opened by the sync for this server, so its connections are not left
        // behind for later tests using other ports.
        ImapConnectionPool.getInstance().removePool(
                new AccountConfig("127.0.0.1", imapPort, USER, "password", null, false, false));
        greenMail.stop();
    }

    /**
     * Fifty rounds of running the main looper with 20 ms sleeps, about one second, so work
     * finished on other threads can post its results back.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first search in child order that returns the view itself if it is an EditText, else
     * the first one below it, else null; the msg_to, msg_subject and msg_body_text ids can name
     * containers around the actual input.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void typedBodyIsTheBodySent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher only records the intent under Robolectric; getNextStartedActivity takes it
        // back, and setup runs the activity through create, start and resume.
        ComposeLauncher.startComposeForAccount(app, account.getId2(), "");
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle();

        // The trailing comma ends the address, so it is taken as a recipient before Send.
        firstEditText(compose.findViewById(R.id.msg_to)).setText("bob@example.com,");
        firstEditText(compose.findViewById(R.id.msg_subject)).setText("Lunch");
        EditText body = firstEditText(compose.findViewById(R.id.msg_body_text));
        assertTrue(body instanceof BodyEditText);
        body.setText("See you at noon");
        idle();

        // Runs the same handler as choosing Send from the options menu.
        shadowOf(compose).clickMenuItem(R.id.menu_send);
        idle();
        // the mail waits out the unsend hint on a wall-clock alarm
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Robolectric's AlarmManager never fires by itself, so each round of up to 100 runs the
        // looper, sleeps 100 ms and fires any alarm whose time has passed; the loop ends once
        // GreenMail holds a message.
        for (int i = 0; i < 100 && greenMail.getReceivedMessages().length == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.triggerAtTime <= System.currentTimeMillis()) {
                    alarms.fireAlarm(alarm);
                }
            }
        }

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Lunch", received[0].getSubject());
        String sent = String.valueOf(received[0].getContent());   // the decoded body part
        assertTrue(sent, sent.contains("See you at noon"));
        assertTrue(sent, !sent.contains("<jade-"));   // the editor's own tags stay in the editor
    }

    @Test
    public void pastedTwoLinesKeepTheSubjectTyped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComposeLauncher.startComposeForAccount(app, account.getId2(), "");
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle();

        EditText subject = firstEditText(compose.findViewById(R.id.msg_subject));
        subject.setText("Lunch");
        // Inserting at offset 5 places the text right after the typed word; the expected value
        // shows the subject field turns the line break into a space.
        subject.getText().insert(5, "\nat noon");   // a paste of two lines after the typed word
        assertEquals("Lunch at noon", subject.getText().toString());
    }
}

package com.eldaren.email.ui.new_reader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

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
import com.eldaren.email.ui.home.HomeActivity;
import com.eldaren.email.ui.home.HomeIntents;
import com.eldaren.email.ui.reader.widget.MessageView;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * A message delivered to an IMAP account, opened from the home list as a tap on its row opens it,
 * shows its body: the reader renders it into the message's web view.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderBodyTest {
    private static final String USER = "user@localhost";

    @Test
    public void openedMessageShowsItsBody() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        GreenMail mail = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        mail.start();
        try {
            mail.setUser(USER, USER, "password").deliver(GreenMailUtil.createTextEmail(USER, "friend@example.test",
                    "Hello", "The body of the friendly mail", mail.getImap().getServerSetup()));
            Account2 account = loggedIn(mail.getImap().getPort());

            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeIntents.accountIntent(app, account.getId())).setup().get();
            for (int i = 0; i < 100 && home.getMessageListAdapter().getDataCount() == 0; i++) {
                idle();
            }
            home.openMessageById(home.getMessageListAdapter().getEntityAt(0).getId2());   // a tap on the first row
            Intent intent = shadowOf(home).getNextStartedActivity();
            ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup().visible();
            Activity reader = controller.get();

            // One render thread serves all readers in turn, and each render waits up to 30 s for its
            // page's script to report (no script runs under Robolectric), so renders left by earlier
            // tests' readers may come first.
            String page = null;
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(150); page == null && System.nanoTime() < end; ) {
                idle();
                page = shownPage(reader.getWindow().getDecorView());
            }
            assertNotNull("no message view of the reader loaded a page", page);
            assertTrue(page, page.contains("The body of the friendly mail"));
            controller.pause().stop().destroy();   // its render is cancelled, not left to later tests
        } finally {
            ImapConnectionPool.getInstance().removePool(new AccountConfig("127.0.0.1", mail.getImap().getPort(), USER, "password", null, false, false));
            mail.stop();
        }
    }

    /** An IMAP account as the login leaves it: created, saved, its folders synced, added to the store. */
    private static Account2 loggedIn(int port) throws InterruptedException {
        Email.loadAccounts();
        HostAuth hostAuth = HostAuth.createFromParams(USER, "password", "127.0.0.1", "127.0.0.1",
                port, 3025, null, Protocol.IMAP, 0, USER, "password", false, false, false, false);
        Account2 account = (Account2) ModelFactory.getInstance().createAccount(USER, hostAuth);
        account.save();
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
        assertTrue(String.valueOf(result), result != null && result.isSuccess());
        MailStore.getInstance().addAccount(account);
        return account;
    }

    /**
     * The page the message view of the shown conversation gave its web view (Robolectric renders no
     * web content; the web view shows once the page's script reports its height).
     */
    private static String shownPage(View view) {
        if (view instanceof MessageView && view.isShown()) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf(((MessageView) view).getMessageWebView()).getLastLoadDataWithBaseURL();
            return data == null ? null : data.data;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String page = shownPage(((ViewGroup) view).getChildAt(i));
                if (page != null) {
                    return page;
                }
            }
        }
        return null;
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}

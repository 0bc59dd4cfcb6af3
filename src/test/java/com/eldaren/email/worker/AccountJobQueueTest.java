package com.eldaren.email.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eldaren.email.app.Email;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.exception.AccountException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.imap.ImapConnectionPool;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An IMAP account's folder sync is queued on the account's AccountWorker, as the login does
 * (LoginTask: createAccount, save, syncFolders), runs against GreenMail on loopback and reports
 * its finish result to the listener. The application is the program's own (app.Email).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobQueueTest {
    private static final String USER = "user@localhost";
    private GreenMail greenMail;

    @Before
    public void setUp() {
        greenMail = new GreenMail(new ServerSetup(3143, "127.0.0.1", "imap"));
        greenMail.start();
        greenMail.setUser(USER, USER, "password");
    }

    @After
    public void tearDown() {
        // pooled connections die with the server
        ImapConnectionPool.getInstance().removePool(
                new AccountConfig("127.0.0.1", 3143, USER, "password", null, false, false));
        greenMail.stop();
    }

    private static Account2 imapAccount(String password) {
        Email.loadAccounts();   // as Welcome does before setup: the store and its id counters
        HostAuth hostAuth = HostAuth.createFromParams(USER, password, "127.0.0.1", "127.0.0.1",
                3143, 3025, null, Protocol.IMAP, 0, USER, password, false, false, false, false);
        Account2 account = (Account2) ModelFactory.getInstance().createAccount(USER, hostAuth);
        account.save();
        return account;
    }

    /** Runs the folder sync through the worker's queue and waits for its finish result. */
    private static Task.TaskResult syncFolders(Account2 account) throws InterruptedException {
        final BlockingQueue<Task.TaskResult> results = new LinkedBlockingQueue<>();
        account.syncFolders(new TaskListener.EmptyTaskListener() {
            @Override
            public void onFinished(Task task, Task.TaskResult result) {
                results.add(result);
            }
        });
        Task.TaskResult result = null;
        for (int i = 0; i < 300 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();   // work the job posts to the main thread
            result = results.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull("the folder sync job did not finish", result);
        return result;
    }

    @Test
    public void folderSyncJobFinishesAndAddsTheInbox() throws Exception {
        Account2 account = imapAccount("password");
        Task.TaskResult result = syncFolders(account);
        assertTrue(String.valueOf(result), result.isSuccess());
        assertNotNull(account.findMailboxByServerId("INBOX"));
        assertNotNull(account.findInbox());
    }

    @Test
    public void folderSyncJobWithWrongPasswordFailsWithLoginError() throws Exception {
        Task.TaskResult result = syncFolders(imapAccount("wrong"));
        assertEquals(Task.TaskResult.JobResultCode.FAIL, result.getType());
        // AccountJob reports a failed login as an AccountException wrapping the LoginException
        assertTrue(String.valueOf(result.getError()), result.getError() instanceof AccountException
                && result.getError().getCause() instanceof LoginException);
    }
}

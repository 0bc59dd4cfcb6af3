/*
 * Builds an IMAP account as a completed login leaves it, against a GreenMail server that lives
 * only for this call. A free port is picked, the server is started with one user, and the account
 * is created and saved. Its folders are synced while the main looper is pumped, and the account
 * must have an inbox before it is added to MailStore. The finally block drops the pooled
 * connection for that host, port and user and stops the server, so the returned account keeps its
 * stored folders but has no server behind it.
 */
package com.eldaren.email.accountsetup;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * For tests: an IMAP account as the login leaves it (LoginTask: createAccount, save, folder
 * sync, MailStore.addAccount), logged in to GreenMail on a free loopback port.
 */
public final class LoggedInAccount {
    private LoggedInAccount() {
    }

    public static Account2 imapWithInbox() throws InterruptedException {
        int port;
        // Binding port 0 makes the OS pick a free port. The socket closes before GreenMail binds
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", "imap"));
        greenMail.start();
        // GreenMail's setUser takes the address, the login name and the password.
        greenMail.setUser("user@localhost", "user@localhost", "password");
        try {
            Email.loadAccounts();
            HostAuth hostAuth = HostAuth.createFromParams("user@localhost", "password", "127.0.0.1", "127.0.0.1",
                    port, 3025, null, Protocol.IMAP, 0, "user@localhost", "password", false, false, false, false);
            Account2 account = (Account2) ModelFactory.getInstance().createAccount("user@localhost", hostAuth);
            account.save();
            final BlockingQueue<Task.TaskResult> done = new LinkedBlockingQueue<>();
            account.syncFolders(new TaskListener.EmptyTaskListener() {
                @Override
                public void onFinished(Task task, Task.TaskResult result) {
                    done.add(result);
                }
            });
            // This loop waits at most 300 rounds of 100 ms, about 30 seconds, and stops as soon as
            // onFinished queues a result. The result's content is not checked; the inbox check
            // below is.
            for (int i = 0; i < 300 && done.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // This fails both when the sync timed out and when it found no inbox.
            assertNotNull(account.findInbox());
            MailStore.getInstance().addAccount(account);
            return account;
        } finally {
            // The AccountConfig repeats the HostAuth's host, port, user and password, so it names
            // the same pool the sync used.
            ImapConnectionPool.getInstance().removePool(
                    new AccountConfig("127.0.0.1", port, "user@localhost", "password", null, false, false));
            greenMail.stop();
        }
    }
}

/*
 * Logs in to the one-client server from XOAuth2LoginTest, which answers APPEND with a tagged NO
 * and IDLE with a tagged BAD. Waiting on each of these commands must then raise
 * NoResponseException and BadResponseException respectively.
 */
package com.eldaren.email.imap;

import static org.junit.Assert.assertThrows;

import com.eldaren.email.imap.command.AuthenticateCommand;
import com.eldaren.email.imap.command.IdleCommand;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.send.AccountConfig;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A server that answers APPEND or IDLE with a tagged NO or BAD instead of a continuation request:
 * NO gives NoResponseException and BAD gives BadResponseException, as for the other commands.
 */
@RunWith(RobolectricTestRunner.class)
public class RefusedCommandTest {
    @Test
    public void noAndBadInsteadOfAContinuationKeepTheirExceptionTypes() throws Exception {
        // The queue collects the XOAUTH2 strings, but this test never reads it.
        final ServerSocket server = XOAuth2LoginTest.serve(new LinkedBlockingQueue<String>());

        AccountConfig account = new AccountConfig("127.0.0.1", server.getLocalPort(), "user@example.test",
                false, false, "access-token-1", "refresh-token-1", "secret", null, null);
        final ImapConnection connection = new ImapConnection(account, 10000);
        try {
            connection.openAndLogin();
            // sendCommand returns the tag it used, and the waiting method matches the tagged reply
            // against that tag.
            final String appendTag = connection.sendCommand("APPEND \"INBOX\" {4}");
            assertThrows(NoResponseException.class, () -> new AuthenticateCommand(connection).awaitContinuation(appendTag, "Append"));
            final String idleTag = connection.sendCommand("IDLE");
            // IDLE takes the same refusal path, with BAD in place of NO.
            assertThrows(BadResponseException.class, () -> new IdleCommand(connection).idle(idleTag, 0, null));
        } finally {
            // The client connection is closed first, which ends the server thread's read loop, and
            // the listening socket is closed after it.
            connection.close();
            server.close();
        }
    }
}

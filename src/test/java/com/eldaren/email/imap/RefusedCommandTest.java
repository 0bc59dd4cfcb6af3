package com.eldaren.email.imap;

import static org.junit.Assert.assertThrows;

import com.eldaren.email.imap.command.AuthenticateCommand;
import com.eldaren.email.imap.command.IdleCommand;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.send.AccountConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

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
        final ServerSocket server = new ServerSocket(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket client = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                    OutputStream out = client.getOutputStream();
                    out.write("* OK ready\r\n".getBytes(StandardCharsets.US_ASCII));
                    for (String line; (line = in.readLine()) != null; ) {
                        String[] words = line.split(" ");
                        String reply = words[0] + " OK done\r\n";
                        if (words.length > 1 && words[1].equalsIgnoreCase("CAPABILITY")) {
                            reply = "* CAPABILITY IMAP4rev1 AUTH=XOAUTH2\r\n" + reply;
                        } else if (words.length > 1 && words[1].equalsIgnoreCase("APPEND")) {
                            reply = words[0] + " NO mailbox full\r\n";
                        } else if (words.length > 1 && words[1].equalsIgnoreCase("IDLE")) {
                            reply = words[0] + " BAD unknown command\r\n";
                        }
                        out.write(reply.getBytes(StandardCharsets.US_ASCII));
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();

        AccountConfig account = new AccountConfig("127.0.0.1", server.getLocalPort(), "user@example.test",
                false, false, "access-token-1", "refresh-token-1", "secret", null, null);
        final ImapConnection connection = new ImapConnection(account, 10000);
        try {
            connection.openAndLogin();
            final String appendTag = connection.sendCommand("APPEND \"INBOX\" {4}");
            assertThrows(NoResponseException.class, () -> new AuthenticateCommand(connection).awaitContinuation(appendTag, "Append"));
            final String idleTag = connection.sendCommand("IDLE");
            assertThrows(BadResponseException.class, () -> new IdleCommand(connection).idle(idleTag, 0, null));
        } finally {
            connection.close();
            server.close();
        }
    }
}

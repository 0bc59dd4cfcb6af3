package com.eldaren.email.imap;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.eldaren.email.send.AccountConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An OAuth account logs in to IMAP with AUTHENTICATE XOAUTH2 naming its user and its access token
 * (GreenMail's IMAP has no XOAUTH2, so a few lines of server answer here and keep what came).
 */
@RunWith(RobolectricTestRunner.class)
public class XOAuth2LoginTest {
    @Test
    public void xoauth2SendsTheUserAndTheAccessToken() throws Exception {
        final BlockingQueue<String> authentications = new LinkedBlockingQueue<>();
        final ServerSocket server = serve(authentications);

        AccountConfig account = new AccountConfig("127.0.0.1", server.getLocalPort(), "user@example.test",
                false, false, "access-token-1", "refresh-token-1", "secret", null, null);
        ImapConnection connection = new ImapConnection(account, 10000);
        try {
            connection.openAndLogin();
        } finally {
            connection.close();
            server.close();
        }
        assertEquals("user=user@example.test\u0001auth=Bearer access-token-1\u0001\u0001",
                authentications.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Serves one IMAP client on a free port: it keeps each XOAUTH2 string that comes, refuses APPEND
     * with NO and IDLE with BAD, and answers everything else OK.
     */
    static ServerSocket serve(final BlockingQueue<String> authentications) throws IOException {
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
                        } else if (words.length > 2 && words[1].equalsIgnoreCase("AUTHENTICATE")) {
                            authentications.add(new String(Base64.decode(words[3], Base64.DEFAULT), StandardCharsets.US_ASCII));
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
        return server;
    }
}

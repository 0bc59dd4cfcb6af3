package com.eldaren.email.imap;

import static org.junit.Assert.assertEquals;

import com.eldaren.email.imap.response.ImapResponseParser;
import com.eldaren.email.imap.response.ListResponse;
import com.eldaren.email.imap.response.MailboxInfo;
import com.eldaren.email.send.AccountConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A LIST reply gives the mailbox its name and its hierarchy delimiter, each in its own field.
 */
@RunWith(RobolectricTestRunner.class)
public class ListResponseTest {
    @Test
    public void listReplyKeepsNameAndDelimiterApart() throws Exception {
        final String reply = "* LIST (\\HasNoChildren) \".\" \"Projects.Alpha\"\r\n";
        AccountConfig account = new AccountConfig("127.0.0.1", 143, "user@example.test", "password", null, false, false);
        ImapConnection connection = new ImapConnection(account, 10000) {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(reply.getBytes(StandardCharsets.US_ASCII));
            }
        };
        MailboxInfo mailbox = ((ListResponse) new ImapResponseParser(connection).readResponse()).getMailbox();
        assertEquals("Projects.Alpha", mailbox.getName());
        assertEquals(".", mailbox.getDelimiter());
    }
}

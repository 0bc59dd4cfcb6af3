/*
 * Feeds fixed IMAP replies to the program's parsers by overriding ImapConnection.getInputStream,
 * so the reply is read from a string rather than from a server. One test reads a LIST line through
 * ImapResponseParser. The other runs AbstractFetchCommand on a FETCH BODYSTRUCTURE reply and
 * captures the parsed part through setResult.
 */
package com.eldaren.email.imap;

import static org.junit.Assert.assertEquals;

import com.eldaren.email.imap.command.AbstractFetchCommand;
import com.eldaren.email.imap.command.ResultCommand;
import com.eldaren.email.imap.response.BodyPart;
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
        // The delimiter is the quoted "." and the name Projects.Alpha contains that same dot, so
        // the name must stay whole rather than be split at it.
        final String reply = "* LIST (\\HasNoChildren) \".\" \"Projects.Alpha\"\r\n";
        AccountConfig account = new AccountConfig("127.0.0.1", 143, "user@example.test", "password", null, false, false);
        // Only getInputStream is replaced; the parser reads the whole reply from this stream.
        ImapConnection connection = new ImapConnection(account, 10000) {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(reply.getBytes(StandardCharsets.US_ASCII));
            }
        };
        // The cast assumes that readResponse yields a ListResponse for a LIST line; any other type
        // would throw ClassCastException.
        MailboxInfo mailbox = ((ListResponse) new ImapResponseParser(connection).readResponse()).getMailbox();
        assertEquals("Projects.Alpha", mailbox.getName());
        assertEquals(".", mailbox.getDelimiter());
    }

    /** A single part's extension data gives its MD5 first and its location fourth (RFC 3501). */
    @Test
    public void singlePartBodyStructureKeepsItsLocation() throws Exception {
        // After type, subtype, parameters, id, description, encoding, size 5 and line count 1 come
        // the extension fields: the MD5, a NIL disposition, a NIL language and then the location.
        // The tagged 1 OK ends the command.
        final String reply = "* 1 FETCH (BODYSTRUCTURE (\"TEXT\" \"PLAIN\" (\"CHARSET\" \"us-ascii\") NIL NIL \"7BIT\" 5 1"
                + " \"Q2hlY2sgSW50ZWdyaXR5IQ==\" NIL NIL \"http://example.test/note.txt\"))\r\n1 OK done\r\n";
        AccountConfig account = new AccountConfig("127.0.0.1", 143, "user@example.test", "password", null, false, false);
        ImapConnection connection = new ImapConnection(account, 10000) {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(reply.getBytes(StandardCharsets.US_ASCII));
            }
        };
        // A one-element array lets the anonymous class pass the result out.
        final BodyPart[] fetched = new BodyPart[1];
        new AbstractFetchCommand<BodyPart>(connection) {
            @Override
            public void setResult(BodyPart result) {
                fetched[0] = result;
            }
        }.fetch("1", new ResultCommand<BodyPart>() {
            // onBody keeps the part that the parser delivers, and getResult hands it on; reset has
            // nothing to clear.
            private BodyPart part;

            @Override
            public void reset() {
            }

            @Override
            public BodyPart getResult() {
                return part;
            }

            @Override
            public void onBody(BodyPart bodyPart) {
                part = bodyPart;
            }
        });
        // The location is taken from the fourth extension field, not from the MD5 in the first.
        assertEquals("http://example.test/note.txt", fetched[0].getLocation());
    }
}

/*
 * Runs the program's SMTP, IMAP and POP3 code against a GreenMail server started fresh for each
 * test on fixed loopback ports, with one user. send builds a message with one attachment, sends it
 * over SMTP and waits for delivery; the IMAP and POP tests then fetch it and check it with
 * assertIntact. Other tests skip SMTP: one parses raw MIME directly, one delivers a raw message
 * straight into the mailbox, one reopens a POP session to delete by UID, and one feeds
 * PopRetrInputStream a fixed reply. tearDown drops the IMAP pool before stopping the server so no
 * pooled connection outlives it.
 */
package com.eldaren.email.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.imap.ImapConnectionPool;
import com.eldaren.email.imap.ImapFolder;
import com.eldaren.email.mime.MessageBuilder;
import com.eldaren.email.mime.MimeCallback;
import com.eldaren.email.pop.PopFolder;
import com.eldaren.email.pop.PopRetrInputStream;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.MailboxInfo;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.smtp.SmtpTransport;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The program's SMTP code sends a message with an attachment to GreenMail on loopback; its IMAP
 * and POP3 code then log in and fetch it back with subject, body and attachment intact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailRoundTripTest {
    /**
     * Used as the login, the mailbox address and the From and To of every message.
     */
    private static final String USER = "user@localhost";
    private static final String PASSWORD = "password";
    private static final String SUBJECT = "Round trip";
    private static final String BODY = "Hello from the SMTP code";
    /**
     * Ends in CRLF and is 15 ASCII chars, so its char length equals its byte length.
     */
    private static final String ATTACHMENT = "attached text\r\n";

    private GreenMail greenMail;

    @Before
    public void setUp() {
        // As app.Email.onCreate does; PathProvider keeps the parts it parses in the cache dir.
        AppRuntime.getInstance(RuntimeEnvironment.getApplication());
        // These ports must match the numbers passed to config in send, the tests and tearDown.
        greenMail = new GreenMail(new ServerSetup[]{
                new ServerSetup(3025, "127.0.0.1", "smtp"), new ServerSetup(3143, "127.0.0.1", "imap"),
                new ServerSetup(3110, "127.0.0.1", "pop3")});
        greenMail.start();
        greenMail.setUser(USER, USER, PASSWORD);
    }

    @After
    public void tearDown() {
        ImapConnectionPool.getInstance().removePool(config(3143));   // its connections die with the server
        greenMail.stop();
    }

    private static AccountConfig config(int port) {
        // The same host and credentials serve every protocol; only the port selects SMTP, IMAP or
        // POP3.
        return new AccountConfig("127.0.0.1", port, USER, PASSWORD, null, false, false);
    }

    private void send() throws Exception {
        MailMessage message = new MailMessage();
        message.setSender(USER);              // From
        message.setReplyTo(USER);             // To
        message.setConversationId(SUBJECT);   // Subject
        message.setMailboxName("<round-trip@localhost>"); // Message-ID
        message.setTimestamp(System.currentTimeMillis());
        MailboxInfo envelope = new MailboxInfo();
        envelope.setLegacyDn(BODY);           // plain body
        MessageDetail attachment = new MessageDetail();
        attachment.setItemKey("note.txt");
        attachment.setParentKey("text/plain");
        attachment.setContent(ATTACHMENT.getBytes(StandardCharsets.US_ASCII));
        // The cast to long is needed because setContentLength takes a Long; 15 is also the byte
        // count under US-ASCII.
        attachment.setContentLength((long) ATTACHMENT.length());
        SendMailRequest request = new SendMailRequest.Builder(message).withEnvelope(envelope)
                .withAttachments(Collections.singletonList(attachment)).build();

        SmtpTransport smtp = new SmtpTransport(config(3025));
        smtp.open();
        smtp.send(MessageBody.load(request), null);
        smtp.close();
        // Waits up to 5000 ms for one delivered message; without it a fetch could find an empty
        // mailbox.
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
    }

    private static void assertIntact(SendContext context) throws Exception {
        assertEquals(SUBJECT, context.getMessage().getConversationId());
        // trim drops any line break the parser leaves after the body.
        assertEquals(BODY, context.getMailbox().getLegacyDn().trim());
        assertEquals(1, context.getAttachments().size());
        MessageDetail part = context.getAttachments().get(0);
        assertEquals("note.txt", part.getItemKey());
        // MessageBuilder stores the decoded part in a file named by the content id.
        byte[] saved = Files.readAllBytes(new File(part.getContentId()).toPath());
        // Compared byte for byte, so the CRLF at the end of the attachment must survive sending
        // and parsing.
        assertEquals(ATTACHMENT, new String(saved, StandardCharsets.US_ASCII));
    }

    @Test
    public void imapFetchesWhatSmtpSent() throws Exception {
        send();
        ImapFolder imap = new ImapFolder(config(3143));
        imap.open();
        boolean inbox = false;
        for (MessageOptions folder : imap.listFolders()) {
            // The folder's name is carried in getSubjectPrefix, and it is compared without regard
            // to case.
            inbox |= "INBOX".equalsIgnoreCase(folder.getSubjectPrefix());
        }
        assertTrue(inbox);
        assertEquals(1, imap.countMessages("INBOX"));
        // With no bounds the search returns every UID in the folder, which must be just the one
        // sent.
        Set<String> uids = imap.searchSince("INBOX", null, null);
        assertEquals(1, uids.size());
        final List<SendContext> fetched = new ArrayList<>();
        // The callback only collects each parsed message; progress reports are ignored.
        imap.fetchMime("INBOX", uids, new MimeCallback() {
            @Override
            public void handle(SendContext context) {
                fetched.add(context);
            }

            @Override
            public void onProgress(long total, long finished) {
            }
        });
        imap.close();
        assertEquals(1, fetched.size());
        assertIntact(fetched.get(0));
    }

    @Test
    public void bareCarriageReturnsBecomeLineBreaks() throws Exception {
        String raw = "From: " + USER + "\r\nTo: " + USER + "\r\nSubject: " + SUBJECT
                + "\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\none\r\rtwo\r\r\nthree\r\n";
        SendContext context = new MessageBuilder(SendContext.createDefault(), false)
                .parseMessage(new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII)));
        // Each bare CR becomes CRLF while an existing CRLF is kept: "one\r\rtwo" gives
        // "one\r\n\r\ntwo", and "\r\r\n" gives "\r\n\r\n" before three.
        assertEquals("one\r\n\r\ntwo\r\n\r\nthree", context.getMailbox().getLegacyDn().trim());
    }

    @Test
    public void popFetchesWhatSmtpSent() throws Exception {
        send();
        PopFolder pop = new PopFolder(config(3110));
        pop.open();
        // POP numbers messages from 1, and the single sent message is number 1.
        assertEquals(1, pop.getMessageCount());
        assertNotNull(pop.getUid(1));
        SendContext context = pop.openMessage(1, null);
        pop.close();
        assertIntact(context);
    }

    @Test
    public void popFetchKeepsAPartMarkedAttachmentWithoutParametersAnAttachment() throws Exception {
        String raw = "From: friend@localhost\r\nTo: " + USER + "\r\nSubject: " + SUBJECT
                + "\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=part\r\n\r\n"
                + "--part\r\nContent-Type: text/plain\r\n\r\n" + BODY + "\r\n"
                + "--part\r\nContent-Type: text/html\r\nContent-Disposition: attachment\r\n\r\n"
                + "<p>attached page</p>\r\n--part--\r\n";
        // Delivered straight into the user's mailbox, parsed with no Session, so the headers reach
        // POP exactly as written.
        greenMail.getManagers().getUserManager().getUser(USER).deliver(new MimeMessage((Session) null,
                new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII))));
        PopFolder pop = new PopFolder(config(3110));
        pop.open();
        SendContext context = pop.openMessage(1, null);
        pop.close();
        assertEquals(BODY, context.getMailbox().getLegacyDn().trim());
        assertEquals(1, context.getAttachments().size());
        // The part has an attachment disposition but no filename or name parameter; it must still
        // count as an attachment, with its content type kept in parentKey.
        assertEquals("text/html", context.getAttachments().get(0).getParentKey());
    }

    @Test
    public void popDeletesByUidAfterTheSessionOpensAgain() throws Exception {
        send();
        PopFolder pop = new PopFolder(config(3110));
        pop.open();
        // loadUidMap maps message numbers to UIDs. Closing and reopening means the delete must
        // find the message by UID in a new session.
        String uid = pop.loadUidMap().get(1);
        pop.close();
        pop.open();
        assertTrue(pop.deleteMessage(uid));
        pop.close();
    }

    @Test
    public void popDrainStopsAtTheEndOfTheMessage() throws Exception {
        // As a socket, the server's stream has nothing after the reply: a read there would block.
        ByteArrayInputStream server = new ByteArrayInputStream("a\r\nb\r\n.\r\n".getBytes(StandardCharsets.US_ASCII)) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // The assertion fails the test if drain asks for more after the terminator, where
                // a real socket would block.
                assertTrue("read past the reply", available() > 0);
                return super.read(b, off, len);
            }
        };
        PopRetrInputStream reply = new PopRetrInputStream(server);
        assertEquals('a', reply.read());
        // After 'a', drain must consume "\r\nb\r\n.\r\n" up to the terminating dot line and stop
        // there, leaving nothing to read.
        reply.drain();
    }
}

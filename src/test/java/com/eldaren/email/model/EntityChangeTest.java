/*
 * Exercises two pieces of model bookkeeping on an IMAP account with an inbox: change notices sent
 * when a field setter changes a value, and dropping a conversation once its only message leaves
 * the inbox. Notices are collected in a blocking queue, so the test can wait for them with a
 * timeout. The accounts are deleted after each test.
 */
package com.eldaren.email.model;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.eldaren.email.accountsetup.LoggedInAccount;
import com.eldaren.email.sync.model.EntityListener;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.sync.model.Observable2;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A change of a field that the metas mark (HeaderEncoder, the metas' name for QueryMethod) tells
 * the entity's listeners, once per change; setting the value it already holds tells nobody.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityChangeTest {
    @After
    public void tearDown() throws Exception {
        // Deletes the accounts that LoggedInAccount created, so the next test starts without them.
        com.eldaren.email.ui.ScreensTest.deleteAccounts();
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void aMarkedFieldChangeNotifiesTheListeners() throws Exception {
        Account2 account = LoggedInAccount.imapWithInbox();
        final BlockingQueue<Object> changed = new LinkedBlockingQueue<>();
        ((Entity2) account).onAdded(new EntityListener() {
            @Override
            public void onAdded(Observable2 entity) {
                changed.add(entity);
            }

            @Override
            public void onRemoved(Observable2 entity) {
            }
        });
        account.setDisplayName("Work");
        assertSame(account, changed.poll(5, TimeUnit.SECONDS));
        account.setDisplayName("Work");
        // Setting the same name a second time must bring no notice within one second.
        assertNull(changed.poll(1, TimeUnit.SECONDS));
    }

    /** A conversation that loses its last message leaves the account: a later mail starts anew. */
    @Test
    public void removingTheLastMessageDropsTheConversation() throws Exception {
        Account2 account = LoggedInAccount.imapWithInbox();
        String eml = "From: Alice <alice@localhost>\r\nTo: user@localhost\r\nSubject: Lunch\r\n"
                + "Message-ID: <lunch@localhost>\r\nContent-Type: text/plain\r\n\r\nAt noon?\r\n";
        // Parsing into the inbox links the message to a conversation that the account can then
        // find by its id.
        MailMessage message = (MailMessage) ModelFactory.getInstance().parseEml(
                new ByteArrayInputStream(eml.getBytes(StandardCharsets.US_ASCII)), account.findInbox());
        Conversation conversation = message.getConversationLink();
        assertNotNull(account.findThreadById(conversation.getId()));
        account.findInbox().removeMessageFromMailbox(message);
        assertNull(account.findThreadById(conversation.getId()));
    }
}

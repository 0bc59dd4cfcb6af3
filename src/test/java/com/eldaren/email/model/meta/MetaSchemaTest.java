/*
 * Round-trips an account, its inbox and one message through the greenDAO SQLite schema. It then
 * reads them back through a second session on the same database to check the stored values, an
 * unset column and the queries by foreign key.
 */
package com.eldaren.email.model.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.List;
import org.greenrobot.greendao.database.Database;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MetaSchemaTest {
    @Test
    public void accountFolderAndMessageRoundTripThroughSqlite() {
        // DropAllOpenHelper opens a writable database named meta.db in the test application's
        // storage; no cursor factory is passed.
        Database db = new MetaSchema.DropAllOpenHelper(RuntimeEnvironment.getApplication(), "meta.db", null).getWritableDb();
        MetaDaoSession session = new MetaSchema(db).newSession();

        AccountMeta account = new AccountMeta();
        account.setEmailAddress("user@localhost");
        account.setDisplayName("User");
        account.setSyncWindow(3);
        // Insertion sets the generated id on the entity, and the folder and message below use that
        // id as their foreign key, so the account must be inserted first.
        session.getAccountMetaDao().insert(account);

        MailboxMeta inbox = new MailboxMeta();
        inbox.setDisplayName("INBOX");
        inbox.setAccountKey(account.getId());
        inbox.setType(0);
        session.getMailboxMetaDao().insert(inbox);

        MessageMeta message = new MessageMeta();
        message.setSubject("Hello");
        message.setFlagRead(true);
        message.setMailboxKey(inbox.getId());
        message.setAccountKey(account.getId());
        session.getMessageMetaDao().insert(message);

        // A new session has its own identity scope, so the loads below come from SQLite rather
        // than from the objects cached by the first session.
        MetaDaoSession fresh = new MetaSchema(db).newSession();
        AccountMeta readAccount = fresh.getAccountMetaDao().load(account.getId());
        assertEquals("user@localhost", readAccount.getEmailAddress());
        assertEquals(Integer.valueOf(3), readAccount.getSyncWindow());
        // The signature was never set, so it reads back as null.
        assertNull(readAccount.getSignature());

        List<MailboxMeta> folders = fresh.getMailboxMetaDao().queryBuilder()
                .where(MailboxMetaDao.Properties.AccountKey.eq(account.getId())).list();
        assertEquals(1, folders.size());
        assertEquals("INBOX", folders.get(0).getDisplayName());

        List<MessageMeta> messages = fresh.getMessageMetaDao().queryBuilder()
                .where(MessageMetaDao.Properties.mailboxKey.eq(inbox.getId())).list();
        assertEquals(1, messages.size());
        assertEquals("Hello", messages.get(0).getSubject());
        assertTrue(messages.get(0).getFlagRead());
    }
}

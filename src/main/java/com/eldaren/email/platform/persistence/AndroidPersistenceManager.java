/*
 * Central storage access built on one greenDAO session: the constructor opens the session through
 * GreenDaoUtils and wraps each generated greenDAO DAO in an entity DAO, and the getters hand out
 * those same instances. saveAccount resets an account's stored mail data inside one SQLite
 * transaction, and runInTransaction lets callers group their own writes the same way.
 * getAccountIdMap reads the SQLite autoincrement counters. postTask hands work to one background
 * thread shared by all instances.
 */
package com.eldaren.email.platform.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.meta.AccountMeta;
import com.eldaren.email.model.meta.AttachmentMetaDao;
import com.eldaren.email.model.meta.ContactMeta;
import com.eldaren.email.model.meta.DaoSession;
import com.eldaren.email.model.meta.HostAuthMeta;
import com.eldaren.email.model.meta.MailboxMeta;
import com.eldaren.email.model.meta.MailboxMetaDao;
import com.eldaren.email.model.meta.MessageMetaDao;
import com.eldaren.email.model.meta.OperationMeta;
import com.eldaren.email.model.meta.OperationMetaDao;
import com.eldaren.email.model.meta.PolicyMeta;

import de.greenrobot.dao.query.WhereCondition;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class AndroidPersistenceManager implements IPersistenceManager {
    /**
     * Built once per class load: a started HandlerThread supplies the looper, so every task posted
     * through any instance runs on that single thread, one after another.
     */
    private static final Handler handler;

    static {
        final HandlerThread entityWriteBackThread = new HandlerThread("EntityWriteBack");
        entityWriteBackThread.start();
        Looper looper = entityWriteBackThread.getLooper();
        handler = new Handler(looper);
    }

    private DaoSession daoSession;
    private IEntityDAO<AccountMeta> accountDao;
    private IEntityDAO<MailboxMeta> mailboxDao;
    private IEntityDAO<HostAuthMeta> hostAuthDao;
    private IEntityDAO<PolicyMeta> policyDao;
    private IMessageDAO messageDao;

    private IBodyDAO bodyDao;
    private IAttachmentDAO attachmentDao;
    private IEntityDAO<OperationMeta> operationDao;
    private IEntityDAO<ContactMeta> contactDao;

    /**
     * GreenDaoUtils.initialize must run before getSession so the session exists. Messages, bodies
     * and attachments get specialised DAO classes; the other entity types use the generic
     * EntityDAO.
     */
    public AndroidPersistenceManager(Context context) {
        GreenDaoUtils.initialize(context);
        daoSession = GreenDaoUtils.getSession();

        accountDao = new EntityDAO<AccountMeta>(daoSession, daoSession.getAccountMetaDao());
        mailboxDao = new EntityDAO<MailboxMeta>(daoSession, daoSession.getMailboxMetaDao());
        hostAuthDao = new EntityDAO<HostAuthMeta>(daoSession, daoSession.getHostAuthMetaDao());
        policyDao = new EntityDAO<PolicyMeta>(daoSession, daoSession.getPolicyMetaDao());

        messageDao = new MessageDAO(daoSession, daoSession.getMessageMetaDao());

        bodyDao = new BodyDAO(daoSession, daoSession.getBodyMetaDao());

        attachmentDao = new AttachmentDAO(daoSession, daoSession.getAttachmentMetaDao());
        operationDao = new EntityDAO<OperationMeta>(daoSession, daoSession.getOperationMetaDao());
        contactDao = new EntityDAO<ContactMeta>(daoSession, daoSession.getContactMetaDao());
    }

    @Override
    public IEntityDAO<AccountMeta> getAccountDao() {
        return accountDao;
    }

    @Override
    public IEntityDAO<MailboxMeta> getMailboxDao() {
        return mailboxDao;
    }

    @Override
    public IMessageDAO getMessageDao() {
        return messageDao;
    }

    @Override
    public IBodyDAO getBodyDao() {
        return bodyDao;
    }

    @Override
    public IAttachmentDAO getAttachmentDao() {
        return attachmentDao;
    }

    @Override
    public IEntityDAO<HostAuthMeta> getHostAuthDao() {
        return hostAuthDao;
    }

    @Override
    public IEntityDAO<PolicyMeta> getPolicyDao() {
        return policyDao;
    }

    @Override
    public IEntityDAO<OperationMeta> getOperationDao() {
        return operationDao;
    }

    @Override
    public IEntityDAO<ContactMeta> getContactDao() {
        return  contactDao;
    }

    /**
     * Deletes the account's bodies, attachments, messages, mailboxes and queued operations, then
     * writes the given account, policy and host-auth rows. All of this happens in one transaction,
     * so a failure leaves every table unchanged.
     */
    @Override
    public void saveAccount(long accountId, AccountMeta account,
            PolicyMeta policy, HostAuthMeta hostAuth) {
        SQLiteDatabase db = daoSession.getDatabase();
        try {
            db.beginTransaction();
            // Bodies have no account column, so they are matched through their message's
            // ACCOUNT_KEY. For accountId 7 the condition reads "7 = (SELECT ACCOUNT_KEY FROM
            // MESSAGE WHERE MESSAGE._ID = BODY.MESSAGE_KEY)". This must run before messages are
            // deleted; afterwards the subquery would return NULL and no body would match.
            String bodySql = accountId  + " = (SELECT ACCOUNT_KEY FROM MESSAGE WHERE " +
                    "MESSAGE._ID = BODY.MESSAGE_KEY)";
            daoSession.getBodyMetaDao().queryBuilder().where(new WhereCondition.StringCondition(bodySql), new WhereCondition[0]).buildDelete().executeDeleteWithoutDetachingEntities();
            daoSession.getAttachmentMetaDao().queryBuilder().where(AttachmentMetaDao.Properties.AccountKey.eq(accountId), new WhereCondition[0]).buildDelete().executeDeleteWithoutDetachingEntities();
            daoSession.getMessageMetaDao().queryBuilder().where(MessageMetaDao.Properties.AccountKey.eq(accountId), new WhereCondition[0]).buildDelete().executeDeleteWithoutDetachingEntities();
            daoSession.getMailboxMetaDao().queryBuilder().where(MailboxMetaDao.Properties.AccountKey.eq(accountId), new WhereCondition[0]).buildDelete().executeDeleteWithoutDetachingEntities();

            // Policy and host-auth are optional. A null value skips its update, and the account
            // row is still written.
            if (policy != null) {
                daoSession.getPolicyMetaDao().update(policy);
            }
            if (hostAuth != null) {
                daoSession.getHostAuthMetaDao().update(hostAuth);
            }

            daoSession.getOperationMetaDao().queryBuilder().where(OperationMetaDao.Properties.AccountKey.eq(accountId), new WhereCondition[0]).buildDelete().executeDeleteWithoutDetachingEntities();
            daoSession.getAccountMetaDao().update(account);

            // Without this mark, endTransaction in the finally block rolls back every delete and
            // update above; the logged error is thrown again to the caller.
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            LogUtils.b("JadeMail", e ,"Failed to delete  account.");
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public <V> V runInTransaction(Callable<V> task) throws Exception {
        return daoSession.callInTx(task);
    }

    @Override
    public Map<String, Long> getAccountIdMap() {
        Cursor c = null;
        Map<String, Long> results = new HashMap<String, Long>();
        try {
            // sqlite_sequence holds one row per AUTOINCREMENT table with its highest id issued so
            // far, so a row ("MESSAGE", 42) becomes the entry MESSAGE -> 42. If the database has
            // no such table, the query throws and the map stays empty.
            c = daoSession.getDatabase().rawQuery("select name, seq from sqlite_sequence", null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                results.put(c.getString(0), c.getLong(1));
                c.moveToNext();
            }
        } catch (SQLiteException e) {
            // Return whatever has been read so far.
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return results;
    }

    @Override
    public void postTask(Runnable task, long delay) {
        // The delay is in milliseconds; the task runs on the shared write-back thread, not on the
        // caller's thread.
        handler.postDelayed(task, delay);
    }
}

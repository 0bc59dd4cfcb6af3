/*
 * Builds one repository per entity kind over a single greenDAO session and hands them to callers,
 * along with account-wide deletion, transactions, a table-to-sequence snapshot and delayed
 * background work. The constructor initializes DatabaseManager and takes its default session.
 * Every repository, deleteAccount, runInTransaction and getIdLookup then share that session.
 * Delayed tasks run on one background thread common to all instances.
 */
package com.eldaren.email.platform.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.meta.AccountMeta;
import com.eldaren.email.model.meta.AttachmentMetaDao;
import com.eldaren.email.model.meta.HostAuthMeta;
import com.eldaren.email.model.meta.IAccountMeta;
import com.eldaren.email.model.meta.IContactMeta;
import com.eldaren.email.model.meta.IHostAuthMeta;
import com.eldaren.email.model.meta.IMailboxMeta;
import com.eldaren.email.model.meta.IOperationMeta;
import com.eldaren.email.model.meta.IPolicyMeta;
import com.eldaren.email.model.meta.MailboxMetaDao;
import com.eldaren.email.model.meta.MessageMetaDao;
import com.eldaren.email.model.meta.MetaDaoSession;
import com.eldaren.email.model.meta.OperationMetaDao;
import com.eldaren.email.model.meta.PolicyMeta;
import com.eldaren.email.model.meta.TaskMetaDao;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class EntityDatabase implements MetaProvider2 {

    /**
     * Shared by every instance; posted work runs on the EntityWriteBack thread, not on the
     * caller's thread.
     */
    private static final Handler handler;

    static {
        // Started once when the class loads; getLooper waits until the started thread has prepared
        // its looper, so the Handler gets a live one.
        HandlerThread thread = new HandlerThread("EntityWriteBack");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private MetaDaoSession metaStore;

    private Repository<IAccountMeta> accountRepository;
    private Repository<IMailboxMeta> mailboxRepository;
    private Repository<IHostAuthMeta> hostAuthRepository;
    private Repository<IPolicyMeta> policyRepository;
    private MessageRepository messageRepository;

    private BodyRepository bodyRepository;
    private AttachmentRepository attachmentRepository;

    private Repository<IOperationMeta> operationRepository;
    private Repository<IContactMeta> contactRepository;
    private TaskMetaRepository taskRepository;

    public EntityDatabase(Context context) {
        // init runs before the default session is requested, and every repository below receives
        // that same session.
        DatabaseManager.init(context);
        metaStore = DatabaseManager.getDefaultSession();

        accountRepository = new AccountMetaRepository(metaStore, metaStore.getAccountMetaDao());
        mailboxRepository = new MailboxMetaRepository(metaStore, metaStore.getMailboxMetaDao());
        hostAuthRepository = new HostAuthMetaRepository(metaStore, metaStore.getHostAuthMetaDao());
        policyRepository = new PolicyMetaRepository(metaStore, metaStore.getPolicyMetaDao());


        messageRepository = new MessageMetaRepository(metaStore, metaStore.getMessageMetaDao());
        bodyRepository = new BodyMetaRepository(metaStore, metaStore.getBodyMetaDao());
        attachmentRepository = new AttachmentMetaRepository(metaStore, metaStore.getAttachmentMetaDao());
        operationRepository = new OperationMetaRepository(metaStore, metaStore.getOperationMetaDao());
        contactRepository = new ContactMetaRepository(metaStore, metaStore.getContactMetaDao());

        taskRepository = new TaskMetaRepositoryImpl(metaStore, metaStore.getTaskMetaDao());
    }

    @Override
    public Repository<IAccountMeta> getAccountRepository() {
        return accountRepository;
    }

    @Override
    public Repository<IMailboxMeta> getMailboxRepository() {
        return mailboxRepository;
    }

    @Override
    public MessageRepository getMessageRepository() {
        return messageRepository;
    }

    /**
     * Returns the body repository; getMessageQuery below returns the attachment repository.
     */
    @Override
    public BodyRepository getMetaQueryHelper() {
        return bodyRepository;
    }

    @Override
    public AttachmentRepository getMessageQuery() {
        return attachmentRepository;
    }

    @Override
    public Repository<IHostAuthMeta> getHostAuthRepository() {
        return hostAuthRepository;
    }

    @Override
    public Repository<IPolicyMeta> getPolicyRepository() {
        return policyRepository;
    }

    @Override
    public Repository<IOperationMeta> getOperationRepository() {
        return operationRepository;
    }

    @Override
    public Repository<IContactMeta> getContactRepository() {
        return contactRepository;
    }

    @Override
    public TaskMetaRepository getTaskRepository() {
        return taskRepository;
    }


    /**
     * Removes every row tied to accountId: bodies, attachments, messages, mailboxes, operations
     * and tasks. It then removes the account itself, plus the given policy and host auth when they
     * are not null. db.endTransaction() sits in finally, so it runs whether the steps succeed or throw.
     */
    @Override
    public void deleteAccount(long accountId, IAccountMeta account, IPolicyMeta policy, IHostAuthMeta hostAuth) {
        org.greenrobot.greendao.database.Database db = metaStore.getDatabase();
        try {
            db.beginTransaction();

            // A body is matched through its message: for accountId 7 the condition reads 7 =
            // (SELECT ACCOUNT_KEY FROM MESSAGE WHERE MESSAGE._ID = BODY.MESSAGE_KEY). A body whose
            // message is missing gets NULL there and is not deleted.
            String condition = String.valueOf(accountId) + " = (SELECT ACCOUNT_KEY FROM MESSAGE WHERE MESSAGE._ID = BODY.MESSAGE_KEY)";
            // Must run before the message delete, because the subquery reads MESSAGE rows; once
            // they are gone, no body would match.
            metaStore.getBodyMetaDao().queryBuilder().where(new org.greenrobot.greendao.query.WhereCondition.StringCondition(condition)).buildDelete().executeDeleteWithoutDetachingEntities();

            // executeDeleteWithoutDetachingEntities removes rows but leaves entities already
            // loaded into the session's identity scope attached.
            metaStore.getAttachmentMetaDao().queryBuilder().where(AttachmentMetaDao.Properties.AccountKey.eq(accountId)).buildDelete().executeDeleteWithoutDetachingEntities();
            metaStore.getMessageMetaDao().queryBuilder().where(MessageMetaDao.Properties.accountKey.eq(accountId)).buildDelete().executeDeleteWithoutDetachingEntities();
            metaStore.getMailboxMetaDao().queryBuilder().where(MailboxMetaDao.Properties.AccountKey.eq(accountId)).buildDelete().executeDeleteWithoutDetachingEntities();

            // Policy and host auth are removed only when given, and they must be a PolicyMeta and
            // a HostAuthMeta, or the cast throws.
            if (policy != null) {
                metaStore.getPolicyMetaDao().delete((PolicyMeta) policy);
            }
            if (hostAuth != null) {
                metaStore.getHostAuthMetaDao().delete((HostAuthMeta) hostAuth);
            }

            metaStore.getOperationMetaDao().queryBuilder().where(OperationMetaDao.Properties.accountRowId.eq(accountId)).buildDelete().executeDeleteWithoutDetachingEntities();
            metaStore.getTaskMetaDao().queryBuilder().where(TaskMetaDao.Properties.AccountKey.eq(accountId)).buildDelete().executeDeleteWithoutDetachingEntities();

            // The account row goes last, and account must be an AccountMeta.
            metaStore.getAccountMetaDao().delete((AccountMeta) account);

            // Reached only when every delete succeeded; otherwise endTransaction rolls all of them
            // back.
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            Logger2.error("JadeMail", e, "Failed to delete  account.");
            // Logged, then rethrown unchanged, so callers still see the failure.
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public <V> V runInTransaction(Callable<V> callable) throws Exception {
        // greenDAO commits when the callable returns, rolls back and rethrows if it throws, and
        // passes the callable's value back.
        return metaStore.callInTx(callable);
    }

    @Override
    public Map<String, Long> getIdLookup() {
        Cursor cursor = null;
        // The map is returned even on failure. A SQLiteException, such as sqlite_sequence being
        // absent because no AUTOINCREMENT table exists yet, is swallowed, and the rows read so
        // far, possibly none, come back.
        Map<String, Long> result = new HashMap<>();
        try {
            // sqlite_sequence holds the last AUTOINCREMENT value per table, so a table whose last
            // generated id was 120 maps its name to 120.
            cursor = metaStore.getDatabase().rawQuery("select name, seq from sqlite_sequence", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.put(cursor.getString(0), cursor.getLong(1));
                cursor.moveToNext();
            }
        } catch (SQLiteException e) {
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public void postDelayed(Runnable toRun, long delayMillis) {
        // toRun executes on the EntityWriteBack thread after at least delayMillis; the Handler's
        // boolean result is dropped.
        handler.postDelayed(toRun, delayMillis);
    }
}

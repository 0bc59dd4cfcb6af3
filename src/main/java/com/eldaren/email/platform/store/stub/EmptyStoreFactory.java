/*
 * Supplies repositories that hold no data: each getter builds a fresh empty store, account
 * deletion does nothing and the id lookup is the immutable empty map. runInTransaction and
 * postDelayed both run their work on the caller's thread, the first with no transaction around it
 * and the second only after blocking for the delay.
 */
package com.eldaren.email.platform.store.stub;

import com.eldaren.email.model.meta.IAccountMeta;
import com.eldaren.email.model.meta.IContactMeta;
import com.eldaren.email.model.meta.IHostAuthMeta;
import com.eldaren.email.model.meta.IMailboxMeta;
import com.eldaren.email.model.meta.IOperationMeta;
import com.eldaren.email.model.meta.IPolicyMeta;
import com.eldaren.email.platform.database.AttachmentRepository;
import com.eldaren.email.platform.database.BodyRepository;
import com.eldaren.email.platform.database.MessageRepository;
import com.eldaren.email.platform.database.MetaProvider2;
import com.eldaren.email.platform.database.Repository;
import com.eldaren.email.platform.database.TaskMetaRepository;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

public class EmptyStoreFactory implements MetaProvider2 {
    @Override
    public Repository<IAccountMeta> getAccountRepository() {
        // A new instance on every call; the stores keep no state, so separate calls have nothing
        // to share.
        return new EmptyMetaStore<IAccountMeta>();
    }

    @Override
    public Repository<IMailboxMeta> getMailboxRepository() {
        return new EmptyMetaStore<IMailboxMeta>();
    }

    @Override
    public MessageRepository getMessageRepository() {
        return new EmptyMessageStore();
    }

    @Override
    public BodyRepository getMetaQueryHelper() {
        return new EmptyBodyStore();
    }

    @Override
    public AttachmentRepository getMessageQuery() {
        return new EmptyAttachmentStore();
    }

    @Override
    public Repository<IHostAuthMeta> getHostAuthRepository() {
        return new EmptyMetaStore<IHostAuthMeta>();
    }

    @Override
    public Repository<IPolicyMeta> getPolicyRepository() {
        return new EmptyMetaStore<IPolicyMeta>();
    }

    @Override
    public Repository<IOperationMeta> getOperationRepository() {
        return new EmptyMetaStore<IOperationMeta>();
    }

    @Override
    public Repository<IContactMeta> getContactRepository() {
        return new EmptyMetaStore<IContactMeta>();
    }

    @Override
    public TaskMetaRepository getTaskRepository() {
        return new EmptyTaskStore();
    }

    @Override
    public void deleteAccount(long id, IAccountMeta account, IPolicyMeta policy, IHostAuthMeta hostAuth) {
    }

    @Override
    public <V> V runInTransaction(Callable<V> operation) {
        // The callable runs directly; any exception it throws is printed and swallowed and null is
        // returned, so null means either a failure or a null result.
        try {
            return operation.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Map<String, Long> getIdLookup() {
        return Collections.emptyMap();
    }

    @Override
    public void postDelayed(Runnable runnable, long delay) {
        try {
            // Blocks the calling thread for delay milliseconds before running; if the sleep is
            // interrupted, the stack trace is printed and the runnable never runs.
            Thread.sleep(delay);
            runnable.run();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Declares the entry point that gives access to each model repository, together with a transaction
 * runner, account deletion, delayed posting and a map from strings to ids. MetaManager stores one
 * implementation and returns it from getProvider.
 */
package com.eldaren.email.platform.database;

import com.eldaren.email.model.meta.IAccountMeta;
import com.eldaren.email.model.meta.IContactMeta;
import com.eldaren.email.model.meta.IHostAuthMeta;
import com.eldaren.email.model.meta.IMailboxMeta;
import com.eldaren.email.model.meta.IOperationMeta;
import com.eldaren.email.model.meta.IPolicyMeta;

import java.util.Map;
import java.util.concurrent.Callable;

public interface MetaProvider2 {
    /**
     * Declared to throw Exception, so callers must catch or propagate whatever the callable or the
     * transaction raises. The result type V is the callable's.
     */
    public <V> V runInTransaction(Callable<V> runnable) throws  Exception;
    public void deleteAccount(long id, final IAccountMeta account, final IPolicyMeta policy,
                              final IHostAuthMeta hostAuth);
    void postDelayed(Runnable r, long delayMillis);

    Repository<IAccountMeta> getAccountRepository();
    Repository<IPolicyMeta> getPolicyRepository();
    Repository<IHostAuthMeta> getHostAuthRepository();
    Repository<IMailboxMeta> getMailboxRepository();
    TaskMetaRepository getTaskRepository();
    Repository<IOperationMeta> getOperationRepository();
    MessageRepository getMessageRepository();
    Repository<IContactMeta> getContactRepository();
    BodyRepository getMetaQueryHelper();
    AttachmentRepository getMessageQuery();

    Map<String, Long> getIdLookup();
}

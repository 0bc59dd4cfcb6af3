/*
 * Contract for the storage layer. It provides a DAO per entity type, with richer interfaces for
 * messages, bodies and attachments, and runs a Callable inside a transaction, returning its value.
 * It also posts tasks with a delay, saves an account together with its policy and incoming host
 * auth under one account id, and maps String keys to account ids.
 */
package com.eldaren.email.platform.persistence;

import com.eldaren.email.model.meta.AccountMeta;
import com.eldaren.email.model.meta.ContactMeta;
import com.eldaren.email.model.meta.HostAuthMeta;
import com.eldaren.email.model.meta.MailboxMeta;
import com.eldaren.email.model.meta.OperationMeta;
import com.eldaren.email.model.meta.PolicyMeta;

import java.util.Map;
import java.util.concurrent.Callable;

public interface IPersistenceManager{
    <V> V runInTransaction(Callable<V> callable) throws Exception;

    void postTask(Runnable task, long delayInMillisecond);

    IEntityDAO<MailboxMeta> getMailboxDao();

    IMessageDAO getMessageDao();

    IBodyDAO getBodyDao();

    IAttachmentDAO getAttachmentDao();

    IEntityDAO<HostAuthMeta> getHostAuthDao();

    IEntityDAO<PolicyMeta> getPolicyDao();

    IEntityDAO<OperationMeta> getOperationDao();

    void saveAccount(long accountId, AccountMeta accountMeta, PolicyMeta policyMeta, HostAuthMeta incomingHostAuth);

    IEntityDAO<AccountMeta> getAccountDao();

    IEntityDAO<ContactMeta> getContactDao();

    Map<String, Long> getAccountIdMap();
}

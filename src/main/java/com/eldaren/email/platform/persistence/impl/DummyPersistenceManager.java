/*
 * Persistence manager that Persistence installs when a getter runs before init. Every DAO getter
 * builds a new dummy object on each call, so two calls never return the same instance. saveAccount
 * does nothing, getAccountIdMap returns an empty map, and runInTransaction just runs the callable.
 */
package com.eldaren.email.platform.persistence.impl;

import com.eldaren.email.model.meta.AccountMeta;
import com.eldaren.email.model.meta.ContactMeta;
import com.eldaren.email.model.meta.HostAuthMeta;
import com.eldaren.email.model.meta.MailboxMeta;
import com.eldaren.email.model.meta.OperationMeta;
import com.eldaren.email.model.meta.PolicyMeta;
import com.eldaren.email.platform.persistence.IAttachmentDAO;
import com.eldaren.email.platform.persistence.IBodyDAO;
import com.eldaren.email.platform.persistence.IEntityDAO;
import com.eldaren.email.platform.persistence.IMessageDAO;
import com.eldaren.email.platform.persistence.IPersistenceManager;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

public class DummyPersistenceManager implements IPersistenceManager {

    @Override
    public IEntityDAO<AccountMeta> getAccountDao() {
        return new DummyEntityDAO<AccountMeta>();
    }

    @Override
    public IEntityDAO<MailboxMeta> getMailboxDao() {
        return new DummyEntityDAO<MailboxMeta>();
    }

    @Override
    public IMessageDAO getMessageDao() {
        return new DummyMessageDAO();
    }

    @Override
    public IBodyDAO getBodyDao() {
        return new DummyBodyDAO();
    }

    @Override
    public IAttachmentDAO getAttachmentDao() {
        return new DummyAttachmentDAO();
    }

    @Override
    public IEntityDAO<HostAuthMeta> getHostAuthDao() {
        return new DummyEntityDAO<HostAuthMeta>();
    }

    @Override
    public IEntityDAO<PolicyMeta> getPolicyDao() {
        return new DummyEntityDAO<PolicyMeta>();
    }

    @Override
    public IEntityDAO<OperationMeta> getOperationDao() {
        return new DummyEntityDAO<OperationMeta>();
    }

    @Override
    public IEntityDAO<ContactMeta> getContactDao() {
        return new DummyEntityDAO<ContactMeta>();
    }

    @Override
    public void saveAccount(long accountOldId, AccountMeta accountMeta, PolicyMeta policyMeta, HostAuthMeta hostAuthMeta) {
    }

    /**
     * Runs the callable and returns its result. Any exception reaches the caller as it was thrown.
     */
    @Override
    public <V> V runInTransaction(Callable<V> callable) throws Exception {
        return callable.call();
    }

    @Override
    public Map<String, Long> getAccountIdMap() {
        return Collections.emptyMap();
    }

    /**
     * Runs the task on the calling thread after sleeping for delay milliseconds, so the caller
     * blocks for the whole delay and the task itself.
     */
    @Override
    public void postTask(Runnable runnable, long delay) {
        try {
            // A negative delay makes Thread.sleep throw IllegalArgumentException, which is not
            // caught here and reaches the caller.
            Thread.sleep(delay);
            runnable.run();
        } catch (InterruptedException e) {
            // If the sleep is interrupted, the task is never run, and the thread's interrupt
            // status has already been cleared by Thread.sleep.
            e.printStackTrace();
        }
    }
}

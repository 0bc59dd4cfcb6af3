/*
 * Holds one instance of each of the nine metadata DAOs, each built on a private copy of the
 * master's configs. It registers them by entity class so greenDAO's generic session methods can
 * route an entity to its DAO. Configs are copied and given their identity scope first, then DAOs
 * are built on those copies, then registered. The getters return the same DAO instances for the
 * whole life of the session.
 */
package com.eldaren.email.model.meta;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession 
{
    /**
     * Per-session copies of the master's configs; they carry this session's identity scope, so
     * entities cached here are not seen by other sessions.
     */
    private final DaoConfig accountMetaConfig;
    private final DaoConfig attachmentMetaConfig;
    private final DaoConfig bodyMetaConfig;
    private final DaoConfig contactMetaConfig;
    private final DaoConfig hostAuthMetaConfig;
    private final DaoConfig mailboxMetaConfig;
    private final DaoConfig messageMetaConfig;
    private final DaoConfig policyMetaConfig;
    private final DaoConfig operationMetaConfig;
    
    /**
     * Built once in the constructor and shared by every caller of the matching getter.
     */
    private final AccountMetaDao accountMetaDao;
    private final AttachmentMetaDao attachmentMetaDao;
    private final BodyMetaDao bodyMetaDao;
    private final ContactMetaDao contactMetaDao;
    private final HostAuthMetaDao hostAuthMetaDao;
    private final MailboxMetaDao mailboxMetaDao;
    private final MessageMetaDao messageMetaDao;
    private final PolicyMetaDao policyMetaDao;
    private final OperationMetaDao operationMetaDao;
    
    /**
     * daoConfigMap must hold an entry for each DAO class below, as DaoMaster registers them; a
     * missing entry makes get return null and the clone call throw NullPointerException.
     */
    public DaoSession(final SQLiteDatabase db, final IdentityScopeType type, final Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        (this.accountMetaConfig = daoConfigMap.get(AccountMetaDao.class).clone()).initIdentityScope(type);
        (this.attachmentMetaConfig = daoConfigMap.get(AttachmentMetaDao.class).clone()).initIdentityScope(type);
        (this.bodyMetaConfig = daoConfigMap.get(BodyMetaDao.class).clone()).initIdentityScope(type);
        (this.contactMetaConfig = daoConfigMap.get(ContactMetaDao.class).clone()).initIdentityScope(type);
        (this.hostAuthMetaConfig = daoConfigMap.get(HostAuthMetaDao.class).clone()).initIdentityScope(type);
        (this.mailboxMetaConfig = daoConfigMap.get(MailboxMetaDao.class).clone()).initIdentityScope(type);
        (this.messageMetaConfig = daoConfigMap.get(MessageMetaDao.class).clone()).initIdentityScope(type);
        (this.policyMetaConfig = daoConfigMap.get(PolicyMetaDao.class).clone()).initIdentityScope(type);
        (this.operationMetaConfig = daoConfigMap.get(OperationMetaDao.class).clone()).initIdentityScope(type);
        
        // Each DAO receives this session so it can reach its sibling DAOs through it.
        this.accountMetaDao = new AccountMetaDao(this.accountMetaConfig, this);
        this.attachmentMetaDao = new AttachmentMetaDao(this.attachmentMetaConfig, this);
        this.bodyMetaDao = new BodyMetaDao(this.bodyMetaConfig, this);
        this.contactMetaDao = new ContactMetaDao(this.contactMetaConfig, this);
        this.hostAuthMetaDao = new HostAuthMetaDao(this.hostAuthMetaConfig, this);
        this.mailboxMetaDao = new MailboxMetaDao(this.mailboxMetaConfig, this);
        this.messageMetaDao = new MessageMetaDao(this.messageMetaConfig, this);
        this.policyMetaDao = new PolicyMetaDao(this.policyMetaConfig, this);
        this.operationMetaDao = new OperationMetaDao(this.operationMetaConfig, this);
        
        // Maps each entity class to its DAO; AbstractDaoSession's generic insert, load and delete
        // look up the DAO by the entity's class, so an entity type not registered here cannot be
        // used with them.
        this.registerDao(AccountMeta.class, this.accountMetaDao);
        this.registerDao(AttachmentMeta.class, this.attachmentMetaDao);
        this.registerDao(BodyMeta.class, this.bodyMetaDao);
        this.registerDao(ContactMeta.class, this.contactMetaDao);
        this.registerDao(HostAuthMeta.class, this.hostAuthMetaDao);
        this.registerDao(MailboxMeta.class, this.mailboxMetaDao);
        this.registerDao(MessageMeta.class, this.messageMetaDao);
        this.registerDao(PolicyMeta.class, this.policyMetaDao);
        this.registerDao(OperationMeta.class, this.operationMetaDao);
    }
    
    public AccountMetaDao getAccountMetaDao() {
        return this.accountMetaDao;
    }
    
    public AttachmentMetaDao getAttachmentMetaDao() {
        return this.attachmentMetaDao;
    }
    
    public BodyMetaDao getBodyMetaDao() {
        return this.bodyMetaDao;
    }
    
    public ContactMetaDao getContactMetaDao() {
        return this.contactMetaDao;
    }
    
    public HostAuthMetaDao getHostAuthMetaDao() {
        return this.hostAuthMetaDao;
    }
    
    public MailboxMetaDao getMailboxMetaDao() {
        return this.mailboxMetaDao;
    }
    
    public MessageMetaDao getMessageMetaDao() {
        return this.messageMetaDao;
    }
    
    public PolicyMetaDao getPolicyMetaDao() {
        return this.policyMetaDao;
    }
    
    public OperationMetaDao getOperationMetaDao() {
        return this.operationMetaDao;
    }
}

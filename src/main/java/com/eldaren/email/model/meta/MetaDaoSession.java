/*
 * Builds one greenDAO session that owns a DAO for each of ten entity types. The constructor copies
 * each DAO's configuration from the supplied map and gives the copy an identity scope of the
 * requested type. It then creates the DAO over that copy and this session, and registers it under
 * its entity class so the inherited generic session methods can route an entity to its DAO. The
 * DAOs are created once, and the getters always hand back those same instances.
 */
package com.eldaren.email.model.meta;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class MetaDaoSession extends AbstractDaoSession {

    /**
     * These are per-session copies of the shared configurations, each holding this session's own
     * identity scope.
     */
    private final DaoConfig accountDaoConfig;
    private final DaoConfig attachmentDaoConfig;
    private final DaoConfig bodyDaoConfig;
    private final DaoConfig contactDaoConfig;
    private final DaoConfig hostAuthDaoConfig;
    private final DaoConfig mailboxDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig operationDaoConfig;
    private final DaoConfig policyDaoConfig;
    private final DaoConfig taskDaoConfig;
    /**
     * One DAO per entity type, built once in the constructor.
     */
    private final AccountMetaDao accountMetaDao;
    private final AttachmentMetaDao attachmentMetaDao;
    private final BodyMetaDao bodyMetaDao;
    private final ContactMetaDao contactMetaDao;
    private final HostAuthMetaDao hostAuthMetaDao;
    private final MailboxMetaDao mailboxMetaDao;
    private final MessageMetaDao messageMetaDao;
    private final OperationMetaDao operationMetaDao;
    private final PolicyMetaDao policyMetaDao;
    private final TaskMetaDao taskMetaDao;

    /**
     * The map must hold an entry for every one of the ten DAO classes; a missing entry makes get
     * return null, and the clone call then throws NullPointerException.
     */
    public MetaDaoSession(Database db, IdentityScopeType identityScope,
        Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
        daoConfigMap) {
        super(db);
        // Cloning keeps the identity scope created next local to this session; initializing the
        // map's object directly would make all sessions built from the same map share one cache.
        accountDaoConfig = daoConfigMap.get(AccountMetaDao.class).clone();
        accountDaoConfig.initIdentityScope(identityScope);

        attachmentDaoConfig = daoConfigMap.get(AttachmentMetaDao.class).clone();
        attachmentDaoConfig.initIdentityScope(identityScope);

        bodyDaoConfig = daoConfigMap.get(BodyMetaDao.class).clone();
        bodyDaoConfig.initIdentityScope(identityScope);

        contactDaoConfig = daoConfigMap.get(ContactMetaDao.class).clone();
        contactDaoConfig.initIdentityScope(identityScope);

        hostAuthDaoConfig = daoConfigMap.get(HostAuthMetaDao.class).clone();
        hostAuthDaoConfig.initIdentityScope(identityScope);

        mailboxDaoConfig = daoConfigMap.get(MailboxMetaDao.class).clone();
        mailboxDaoConfig.initIdentityScope(identityScope);

        messageDaoConfig = daoConfigMap.get(MessageMetaDao.class).clone();
        messageDaoConfig.initIdentityScope(identityScope);

        operationDaoConfig = daoConfigMap.get(OperationMetaDao.class).clone();
        operationDaoConfig.initIdentityScope(identityScope);

        policyDaoConfig = daoConfigMap.get(PolicyMetaDao.class).clone();
        policyDaoConfig.initIdentityScope(identityScope);

        taskDaoConfig = daoConfigMap.get(TaskMetaDao.class).clone();
        taskDaoConfig.initIdentityScope(identityScope);

        // DAOs are built only after every config is initialized, since each DAO takes its config
        // and this session.
        accountMetaDao = new AccountMetaDao(accountDaoConfig, this);
        attachmentMetaDao = new AttachmentMetaDao(attachmentDaoConfig, this);
        bodyMetaDao = new BodyMetaDao(bodyDaoConfig, this);
        contactMetaDao = new ContactMetaDao(contactDaoConfig, this);
        hostAuthMetaDao = new HostAuthMetaDao(hostAuthDaoConfig, this);
        mailboxMetaDao = new MailboxMetaDao(mailboxDaoConfig, this);
        messageMetaDao = new MessageMetaDao(messageDaoConfig, this);
        operationMetaDao = new OperationMetaDao(operationDaoConfig, this);
        policyMetaDao = new PolicyMetaDao(policyDaoConfig, this);
        taskMetaDao = new TaskMetaDao(taskDaoConfig, this);

        // Registration maps each entity class to its DAO, so inherited calls such as insert or
        // load can find the DAO from the entity's class; an unregistered class would have no DAO
        // to route to.
        registerDao(AccountMeta.class, accountMetaDao);
        registerDao(AttachmentMeta.class, attachmentMetaDao);
        registerDao(BodyMeta.class, bodyMetaDao);
        registerDao(ContactMeta.class, contactMetaDao);
        registerDao(HostAuthMeta.class, hostAuthMetaDao);
        registerDao(MailboxMeta.class, mailboxMetaDao);
        registerDao(MessageMeta.class, messageMetaDao);
        registerDao(OperationMeta.class, operationMetaDao);
        registerDao(PolicyMeta.class, policyMetaDao);
        registerDao(TaskMeta.class, taskMetaDao);
    }

    public AccountMetaDao getAccountMetaDao() {
        return accountMetaDao;
    }

    public AttachmentMetaDao getAttachmentMetaDao() {
        return attachmentMetaDao;
    }

    public BodyMetaDao getBodyMetaDao() {
        return bodyMetaDao;
    }

    public ContactMetaDao getContactMetaDao() {
        return contactMetaDao;
    }

    public HostAuthMetaDao getHostAuthMetaDao() {
        return hostAuthMetaDao;
    }

    public MailboxMetaDao getMailboxMetaDao() {
        return mailboxMetaDao;
    }

    public MessageMetaDao getMessageMetaDao() {
        return messageMetaDao;
    }

    public OperationMetaDao getOperationMetaDao() {
        return operationMetaDao;
    }

    public PolicyMetaDao getPolicyMetaDao() {
        return policyMetaDao;
    }

    public TaskMetaDao getTaskMetaDao() {
        return taskMetaDao;
    }

}

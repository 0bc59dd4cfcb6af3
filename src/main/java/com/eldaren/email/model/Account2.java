/*
 * Models one mail account as a folder-like entity. It holds the account's stored settings behind a
 * proxy, along with its mailbox tree, aliases, threads and per-mailbox message sets. Sync,
 * provisioning and remote work go to an AccountWorker that each protocol subclass builds. The
 * static factories pick the EAS, IMAP or POP3 subclass from the host settings. Mailbox changes run
 * inside UnitOfWork begin/commit pairs and are then announced to the node listeners. Deletion sets
 * flag 16 first, which stops saving, and runs off the calling thread.
 */
package com.eldaren.email.model;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.MessageMeta2;
import com.eldaren.email.convert.MetaConverter;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.mime.SmimeTypes;
import com.eldaren.email.sync.ContentDownloadTask;
import com.eldaren.email.job.RemoteTask;
import com.eldaren.email.sync.SyncJobFactory;
import com.eldaren.email.sync.eas.EasAccountUtils;
import com.eldaren.email.sync.eas.EasJobFactory;
import com.eldaren.email.sync.eas.ProvisionEnforcer;
import com.eldaren.email.sync.imap.ImapSyncJobFactory;
import com.eldaren.email.sync.pop.SyncFactory;
import com.eldaren.email.sync.pop.SessionCache;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.meta.IAccountMeta;
import com.eldaren.email.model.meta.IHostAuthMeta;
import com.eldaren.email.model.meta.IMailboxMeta;
import com.eldaren.email.model.meta.IPolicyMeta;
import com.eldaren.email.imap.ImapConnectionPool;
import com.eldaren.email.oauth.GoogleAuthenticator;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.EasException;
import com.eldaren.email.eas.EasException2;
import com.eldaren.email.eas.ProtocolVersion;
import com.eldaren.email.eas.httpstatus.RedirectException;
import com.eldaren.email.eas.settings.UserInfo;
import com.eldaren.email.eas.status.BaseStatus;
import com.eldaren.email.eas.status.ItemStatus;
import com.eldaren.email.eas.status.SearchStatus;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.event.EventManager;
import com.eldaren.email.event.ProvisionStatusChangedEvent;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.sync.model.AbstractNodeListener;
import com.eldaren.email.sync.model.Loadable;
import com.eldaren.email.sync.model.Cancellable;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.DownloadSizeLimit;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.EncryptionAlgorithm;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.HashAlgorithm;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.ItemCache;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.sync.model.Result;
import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.sync.model.SyncConfig;
import com.eldaren.email.sync.model.ProvisionCallback;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.fetch.FetchRequest;
import com.eldaren.email.sync.session.SyncState;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.d.sort.MessageStates;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.task.TaskStatusChecker;
import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.mailutil.AccountNames;
import com.eldaren.email.mailutil.AttachmentFiles;
import com.eldaren.email.mailutil.BodyFiles;
import com.eldaren.email.mailutil.MailHelper;
import com.eldaren.email.worker.AccountWorker;
import com.eldaren.email.worker.IndexWorker;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every constructor is private, so instances come only from create or createAccount through the
 * nested subclasses, each of which supplies createWorker and the sync hooks.
 */
public abstract class Account2 extends Entity2<AbstractNodeListener> implements Folder {
    /**
     * Holds the proxy from wrapMeta, not the object passed in, so reads and writes through this
     * field pass through Entity2.MetaInvocationHandler together with this account.
     */
    private final IAccountMeta meta;

    /**
     * Top-level mailboxes only, kept in Mailbox.COMPARATOR order; children live under their parent
     * and land here only when addMailboxes or addMailboxFromList cannot find a parent.
     */
    private final ItemCache<Mailbox> mailboxes = new ItemCache<Mailbox>(Mailbox.COMPARATOR);
    /**
     * Every mailbox of the account, children included, keyed by id; getSubfolders and most lookups
     * read this map rather than the sorted cache.
     */
    private final Map<Long, Mailbox> mailboxById = new HashMap<Long, Mailbox>();
    /**
     * Conversation lookup by thread id, cleared together with the mailboxes in clearMailboxes.
     */
    private final ConversationCache threadIndex = new ConversationCache(this);
    private SecurityPolicy policy;
    private HostAuth hostAuth;

    /**
     * Alias operations; every method below that touches this set synchronizes on it.
     */
    private final Collection<Operation> aliases = new HashSet<Operation>();

    /**
     * Messages grouped per mailbox; addMessage and removeMessage keep a mailbox key here only
     * while its set is non-empty.
     */
    private final Map<Mailbox, Collection<MailMessage>> messagesByMailbox = new HashMap<Mailbox, Collection<MailMessage>>();
    /**
     * Guards the read-modify-write of the new-message count held in meta; increase, decrease and
     * clear all take it.
     */
    private Lock lock2;
    protected AccountWorker worker;
    /**
     * Set by tryStartSync and cleared by finishSync, both under the instance monitor, so
     * runProvision starts at most one provisioning run at a time.
     */
    private boolean syncInProgress;
    /**
     * Parsed sync frequency config, kept in step with the JSON stored in meta by setSyncEngine and
     * setupAccountIndex.
     */
    private SyncConfig syncFrequency;
    /**
     * Runs provisioning for runProvision and receives the callbacks handed to it there.
     */
    private ProvisionEnforcer syncer;
    /**
     * Handed out only for Gmail accounts, through getStateIfGmail.
     */
    private DuplicateFinder state;

    private Account2(IAccountMeta meta, HostAuth hostAuth) {
        // The entity counts as already stored when meta carries a positive id.
        super(meta.getId() != null && meta.getId() > 0);
        this.lock2 = new ReentrantLock();
        this.syncInProgress = false;
        this.syncer = new ProvisionEnforcer(this);
        this.state = new DuplicateFinder();

        this.meta = wrapMeta(meta);
        this.hostAuth = hostAuth;
        // Reads the raw meta passed in, not the proxy; an unparsable config is logged and replaced
        // by the default frequency.
        String frequencyConfig = meta.getAutoSyncFrequencyConfig();
        SyncConfig frequency = SyncConfig.fromJson(frequencyConfig);
        if (frequency == null) {
            Logger2.error("Account", "Parse sync frequency config fail from database, configStr: " + frequencyConfig);
            frequency = new SyncConfig(Defaults.DEFAULT_SYNC_FREQUENCY);
        }
        this.syncFrequency = frequency;
        // Runs last, from the base constructor, so subclass field initializers have not run yet
        // when createWorker assigns worker.
        createWorker();
    }

    /**
     * Each subclass assigns worker with its own job factory; getWorker returns null until this has
     * run.
     */
    protected abstract void createWorker();


    public DuplicateFinder getStateIfGmail() {
        return isGmail() ? state : null;
    }

    /**
     * Builds a dynamic proxy that implements only IAccountMeta, loaded by the meta's own class
     * loader, so every call on the result is routed through the handler along with this account.
     */
    private IAccountMeta wrapMeta(IAccountMeta meta) {
        Class<?>[] interfaces = new Class<?>[]{IAccountMeta.class};

        return (IAccountMeta) Proxy
                .newProxyInstance(meta.getClass().getClassLoader(), interfaces, new Entity2.MetaInvocationHandler(meta, this,
                        IAccountMeta.class));
    }

    /**
     * Builds fresh meta for a new account: the display name is set only when the username resolves
     * to one, email auto sync is on and the default sync window applies. EAS accounts store a
     * frequency config of -2 and the other types the default; create then picks the subclass.
     */
    public static Account2 createAccount(String username, HostAuth hostAuth) {
        IAccountMeta meta = MetaManager.getFactory().createAccountMeta();
        meta.setEmailAddress(username);
        String accountName = AccountNames.resolveAccountName(username);
        if (accountName != null) {
            meta.setDisplayName(accountName);
        }
        meta.setEmailAutoSync(true);
        meta.setSyncWindow(Defaults.DEFAULT_SYNC_WINDOW);
        if (hostAuth.isImap()) {
            // Unset flags count as 0, so a new IMAP meta ends with exactly 0x800 set.
            meta.setFlags(Defaults.firstNonNull(meta.getFlags(), 0) | 0x800);
        }
        if (hostAuth.isEas()) {
            meta.setAutoSyncFrequencyConfig(new SyncConfig(-2).toJson());
        } else {
            meta.setAutoSyncFrequencyConfig(new SyncConfig(Defaults.DEFAULT_SYNC_FREQUENCY).toJson());
        }
        return Account2.create(meta, hostAuth);
    }

    /**
     * Picks the subclass by host type, tested in the order EAS, IMAP, POP3; any other host type
     * throws InvalidParameterException with the username in the message.
     */
    public static Account2 create(IAccountMeta meta, HostAuth hostAuth) {
        Account2 account;
        if (hostAuth.isEas()) {
            account = new Account2.EasAccount(meta, hostAuth);
        } else if (hostAuth.isImap()) {
            account = new Account2.ImapAccount(meta, hostAuth);
        } else if (hostAuth.isPop3()) {
            account = new Account2.Pop3Account(meta, hostAuth);
        } else {
            throw new InvalidParameterException("Unknown account type, HostAuth{" + hostAuth.getUsername() + "}");
        }
        return account;
    }

    /**
     * A default mailbox is created only when no inbox exists and the provision status is 1 or 2.
     * The account index always comes from AccountManager2. IMAP accounts that use IDLE switch to
     * frequency -2, both in the field and in the stored JSON.
     */
    public void setupAccountIndex() {
        if (findInbox() == null && (getAttempts() == 1 || getAttempts() == 2)) {
            addMailbox(Mailbox.createDefault());
        }
        meta.setAccountIndex(AccountManager2.getSingleton().nextAccountIndex());
        if (this instanceof ImapAccount && ((ImapAccount) this).usesIdle()) {
            syncFrequency = new SyncConfig(-2);
            meta.setAutoSyncFrequencyConfig(syncFrequency.toJson());
        }
    }

    /**
     * Clears each mailbox, then the thread index and maps, and finally drops the listeners. The
     * two mailbox maps are cleared together under the instance monitor, so the synchronized
     * lookups never see one cleared without the other.
     */
    private void clearMailboxes() {
        for (Mailbox mailbox : getSubfolders()) {
            mailbox.clear();
        }
        threadIndex.clear();
        synchronized (this) {
            mailboxes.clear();
            mailboxById.clear();
        }
        messagesByMailbox.clear();
        aliases.clear();
        clearListeners();
    }

    /**
     * For each supported type that has no mailbox yet, builds options for it, sets the
     * read-receipt option from isTypeEnabled and adds the mailbox at top level.
     */
    public void addMissingTypes() {
        for (int type : getSupportedTypes()) {
            if (findMailboxByType(type) == null) {
                MessageOptions options = Mailbox.buildOptions(type);
                options.setReadReceipt(isTypeEnabled(type));
                addMailbox(Mailbox.createFromOptions(options));
            }
        }
    }

    /**
     * Types 0 and 5 are always on. 65/81 follow calendar auto sync, 66/82 are on unless contact
     * sync is set without contact auto sync, and 67/83 follow task sync; any other type is off.
     * Example: type 66 with isSyncContacts true and isContactAutoSync false gives false.
     */
    public boolean isTypeEnabled(int type) {
        boolean enabled = false;
        switch (type) {
            case 0:
            case 5:
                enabled = true;
                break;
            case 65:
            case 81:
                enabled = isCalendarAutoSync();
                break;
            case 66:
            case 82:
                enabled = !isSyncContacts() || isContactAutoSync();
                break;
            case 67:
            case 83:
                enabled = isSyncTask();
                break;
            default:
                break;
        }
        return enabled;
    }

    /**
     * Listeners are iterated over a copy, and each listener's Throwable is logged and skipped, so
     * one failing listener does not stop the rest; the other notify methods below follow the same
     * pattern.
     */
    private void notifyMailboxAdded(Mailbox mailbox) {
        for (AbstractNodeListener listener : getListenersCopy()) {
            try {
                listener.onMailboxAdded(mailbox);
            } catch (Throwable t) {
                Logger2.exception(Logger2.LogCategory.ENTITY, t, "Error occurred when notify add mailbox! %s", t.getMessage());
            }
        }
    }
    
    private void notifyMailboxesAdded(List<Message2> mailboxes) {
        for (AbstractNodeListener listener : getListenersCopy()) {
            try {
                listener.onMailboxesAdded(mailboxes);
            } catch (Throwable t) {
                Logger2.exception(Logger2.LogCategory.ENTITY, t, "Error occurred when notify add mailbox! %s", t.getMessage());
            }
        }
    }

    private void notifyMailboxDeleted(Mailbox mailbox) {
        for (AbstractNodeListener listener : getListenersCopy()) {
            try {
                listener.onMailboxRemoved(mailbox);
            } catch (Throwable t) {
                Logger2.exception(Logger2.LogCategory.ENTITY, t, "Error occurred when notify delete mailbox! %s", t.getMessage());
            }
        }
    }

    void notifyAttachmentAdded(EmailSummary attachment) {
        for (AbstractNodeListener listener : getListenersCopy()) {
            try {
                listener.onSummaryAdded(attachment);
            } catch (Throwable t) {
                Logger2.exception(Logger2.LogCategory.ENTITY, t, "Error occurred when notify add attachment! %s", t.getMessage());
            }
        }
    }

    void notifyAttachmentsAdded(Collection<EmailSummary> attachments) {
        for (AbstractNodeListener listener : getListenersCopy()) {
            try {
                listener.onSummariesAdded(attachments);
            } catch (Throwable t) {
                Logger2.exception(Logger2.LogCategory.ENTITY, t, "Error occurred when notify add attachment! %s", t.getMessage());
            }
        }
    }

    void notifyAttachmentDeleted(EmailSummary attachment) {
        for (AbstractNodeListener listener : getListenersCopy()) {
            try {
                listener.onSummaryRemoved(attachment);
            } catch (Throwable t) {
                Logger2.exception(Logger2.LogCategory.ENTITY, t, "Error occurred when notify delete attachment! %s", t.getMessage());
            }
        }
    }

    void notifyAttachmentsDeleted(Collection<EmailSummary> attachments) {
        for (AbstractNodeListener listener : getListenersCopy()) {
            try {
                listener.onSummariesRemoved(attachments);
            } catch (Throwable t) {
                Logger2.exception(Logger2.LogCategory.ENTITY, t, "Error occurred when notify delete attachment! %s", t.getMessage());
            }
        }
    }

    /**
     * Task listeners are registered on the worker, not on the account, so they hear about the
     * worker's jobs.
     */
    @Override
    public void setObserver(TaskListener listener) {
        getWorker().addJobListener(listener);
    }

    @Override
    public void removeObserver(TaskListener listener) {
        getWorker().removeJobListener(listener);
    }

    /**
     * A missing id reads as Defaults.DEFAULT_ID.
     */
    @Override
    public Long getId2() {
        return Defaults.firstNonNull(meta.getId(), Defaults.DEFAULT_ID);
    }

    @Override
    public void setId2(long id) {
        meta.setId(id);
    }

    /**
     * Saving stops once deletion has set flag 16. Otherwise it happens only while the
     * AccountManager2 behind MailStore.getInstance() still contains this account.
     */
    @Override
    protected boolean needsSave() {
        return !hasFlag(16) && ((AccountManager2) MailStore.getInstance()).containsAccount(this);
    }

    /**
     * Copies the host-auth and policy ids into meta before it is written, so the stored keys point
     * at the current objects.
     */
    @Override
    protected void prepareMeta() {
        meta.setHostAuthKey(hostAuth.getId2());
        if (policy != null) {
            meta.setPolicyKey(policy.getId2());
        }
    }

    /**
     * Saves the host settings, the policy when present and every mailbox in getSubfolders,
     * children included.
     */
    @Override
    protected void onSave() {
        hostAuth.save();
        if (policy != null) {
            policy.save();
        }
        // Save mailboxes
        List<Mailbox> mailboxToSave = getSubfolders();
        for (Mailbox mailbox : mailboxToSave) {
            mailbox.save();
        }
    }

    @Override
    protected void onDelete() {
    }

    /**
     * Deletes the account. Flag 16 is set at once so needsSave turns false, then the work runs on
     * the serial executor at EMERGENCY priority. The worker's jobs are released before
     * removeAccount, and for IMAP the connection pool for this login is dropped after it returns.
     * Any Throwable reports onFailure to a non-null callback.
     */
    @Override
    public void setCallback(final Folder.SimpleCallback callback) {
        addFlag(16);
        TaskExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger2.debug("Account", "account: %s delete", getEmailAddress());
                    getWorker().releaseAll();
                    removeAccount(callback);

                    if (isImap()) {
                        AccountConfig authInfo = getHostAuth().buildAuthInfo(true);
                        ImapConnectionPool.getInstance().removePool(authInfo);
                    }
                } catch (Throwable t) {
                    Logger2.info("Account", t, "delete account fail : %s", t.getMessage());
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        }, Task.TaskPriority.EMERGENCY);
    }

    /**
     * Deletes the stored rows first, passing copies of the account, policy and host metas. Only
     * when that succeeds are the files and index removed and the in-memory removal posted. On a
     * database failure flag 16 is cleared, so the account can be saved again, and onFailure is
     * reported.
     */
    private void removeAccount(final Folder.SimpleCallback callback) {
        boolean dbSuccess = false;
        try {
            IAccountMeta account = (IAccountMeta) getAccountMeta().copy();
            IPolicyMeta policy = getSecurityPolicy() == null ? null : (IPolicyMeta) getSecurityPolicy().getPolicyMeta().copy();
            IHostAuthMeta hostAuth = (IHostAuthMeta) getHostAuth().getHostAuthMeta().copy();
            MetaManager.getProvider().deleteAccount(getId2(), account, policy, hostAuth);
            dbSuccess = true;
        } catch (Throwable t) {
            Logger2.info("MailApp", t, "Failed to delete  account.");
        }
        if (dbSuccess) {
            // Failures while removing files or index data are only logged; the account is still
            // removed from memory afterwards.
            try {
                deleteBodyDirectory();
                deleteAttachmentDirectory();

                IndexWorker.deleteFolder(this);
            } catch (Throwable t) {
                Logger2.info("MailApp", t, "Failed to delete  folder or delete index data.");
            }

            // Removal from AccountManager2, the success callback and clearMailboxes run as a
            // Runnable posted to the platform; an exception there reports onFailure instead.
            PlatformServices.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AccountManager2 am = (AccountManager2) MailStore.getInstance();
                        am.removeAccount(Account2.this);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        // Runs after onSuccess, so the callback still sees the mailboxes.
                        clearMailboxes();
                    } catch (Throwable t) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }
            });
        } else {
            if (hasFlag(16)) {
                removeFlag(16);
            }
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Calls delete on every mailbox, children included, taken from a snapshot list.
     */
    public void deleteMailboxes() {
        for (Mailbox mailbox : getSubfolders()) {
            mailbox.delete();
        }
    }

    /**
     * Removes the account's body directory recursively; commons-io deleteDirectory returns quietly
     * when the directory is absent.
     */
    private void deleteBodyDirectory() throws IOException {
        org.apache.commons.io.FileUtils.deleteDirectory(BodyFiles.getBodyDir(getId2()));
    }

    private void deleteAttachmentDirectory() throws IOException {
        org.apache.commons.io.FileUtils.deleteDirectory(AttachmentFiles.getAttachmentDir(getId2()));
    }

    @Override
    protected void onDestroy() {
        clearListeners();
    }

    /**
     * -1 when meta has no index yet.
     */
    public int getAccountIndex() {
        return Defaults.firstNonNull(meta.getAccountIndex(), -1);
    }

    /**
     * The Folder count slot carries the account index.
     */
    @Override
    public int getTotalCount() {
        return getAccountIndex();
    }

    void setAccountIndex(int accountIndex) {
        meta.setAccountIndex(accountIndex);
    }

    /**
     * Adds a top-level mailbox under the instance monitor; see addMailbox(Mailbox, Mailbox).
     */
    public synchronized void addMailbox(Mailbox mailbox) {
        addMailbox(mailbox, null);
    }

    /**
     * Known when its id is non-negative and indexed, or when an indexed mailbox has the same
     * server id (getSubject); an empty server id never matches.
     */
    private boolean containsMailbox(Mailbox mailbox) {
        long id = mailbox.getId2();
        return (id >= 0 && findMailboxById(id) != null)
                || findMailboxByServerId(mailbox.getSubject()) != null;
    }

    /**
     * Loads a batch of mailboxes in one unit of work without saving them. parentKey -1 makes a
     * top-level mailbox; otherwise the parent must be in the same batch, or the mailbox stays
     * top-level. Every mailbox is indexed by id, and one listener call follows the commit.
     */
    synchronized void addMailboxes(List<Mailbox> mailboxes) {
        UnitOfWork.begin();
        try {
            // The first pass indexes the whole batch, so a child can find a parent listed after
            // it.
            Map<Long, Mailbox> mailboxesById = new HashMap<Long, Mailbox>();
            for (Mailbox mailbox : mailboxes) {
                mailboxesById.put(mailbox.getId2(), mailbox);
            }
            for (Mailbox mailbox: mailboxes) {  
                mailbox.setAccount(this);
                long parentKey = mailbox.getParentKey();
                if (parentKey == -1) {
                    this.mailboxes.add(mailbox);
                    mailboxById.put(mailbox.getId2(), mailbox);
                } else {
                    Mailbox parent = mailboxesById.get(parentKey);
                    if (parent != null) {
                        mailbox.setParent(parent);
                        parent.addChild(mailbox);
                    } else {
                        this.mailboxes.add(mailbox);
                    }
                    mailboxById.put(mailbox.getId2(), mailbox);
                }
            }
        } finally {
            UnitOfWork.current().commit();
        }
        notifyMailboxesAdded(new ArrayList<Message2>(mailboxes));
    }

    /**
     * Adds only mailboxes not yet known, parents before children, in one unit of work, and
     * notifies once after commit when anything was new. Example: with the batch [child, parent]
     * and the child's parent server id equal to the parent's, the child's recursion adds the
     * parent, and the loop turn for the parent then returns early.
     */
    public synchronized void addNewMailboxes(List<Mailbox> mailboxes) {
        ArrayList<Mailbox> addList = new ArrayList<Mailbox>();
        UnitOfWork.begin();
        try {
            for (Mailbox mailbox : mailboxes) {
                if (!containsMailbox(mailbox)) {
                    addList.add(mailbox);
                }
            }
            for (Mailbox mailbox : addList) {
                addMailboxFromList(mailbox, addList);
            }
        } finally {
            UnitOfWork.current().commit();
        }
        if (addList.size() > 0) {
            notifyMailboxesAdded(new ArrayList<Message2>(addList));
        }
    }

    /**
     * Recursive helper for addNewMailboxes; it returns early when the mailbox is already indexed.
     * A non-empty parent server id is looked up among known mailboxes first, then in the batch,
     * where a found parent is added first by recursion. Without a parent the mailbox becomes
     * top-level.
     */
    private void addMailboxFromList(Mailbox mailbox, List<Mailbox> list) {

        Mailbox parent = null;
        // Each call opens its own begin/commit pair, and the finally commits it even on the early
        // return.
        UnitOfWork.begin();
        try {
            // && binds tighter than ||: the id test applies only to ids other than -1, while the
            // server id test always runs.
            if (mailbox.getId2() != -1 && findMailboxById(mailbox.getId2()) != null
                    || findMailboxByServerId(mailbox.getSubject()) != null) {
                return;
            }

            boolean parentNeedAdd = false;
            if (!TextUtils2.isEmpty(mailbox.getParentServerId())) {
                parentNeedAdd = true;
            }
            if (parentNeedAdd) {
                parent = findMailboxByServerId(mailbox.getParentServerId());
                if (parent == null) {
                    parent = findInList(mailbox.getParentServerId(), list);
                    if (parent != null) {
                        addMailboxFromList(parent, list);
                    }
                }
            }

            if (parent == null) {
                mailbox.setAccount(this);
                // A sync window of 0 is replaced by the account's, resolved through getSyncWindow,
                // before the mailbox is saved.
                if (mailbox.getSyncWindow() == 0) {
                    Logger2.error("Account",
                            "Sync window is null for mailbox : " + mailbox.getDisplayName());
                    mailbox.setSyncWindow(getSyncWindow());
                }
                // The save runs before indexing, so the map key is the id read after saving.
                mailbox.save();
                mailboxes.add(mailbox);
                mailboxById.put(mailbox.getId2(), mailbox);
            } else {
                mailbox.setAccount(this);
                mailbox.setParent(parent);
                if (mailbox.getSyncWindow() == 0) {
                    Logger2.error("Account",
                            "Sync window is null for mailbox : " + mailbox.getDisplayName());
                    mailbox.setSyncWindow(getSyncWindow());
                }
                mailbox.save();
                mailboxById.put(mailbox.getId2(), mailbox);
                parent.addChild(mailbox);
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }

    /**
     * Linear search of the batch by server id; a null list, an empty id or no match gives null,
     * and null entries are skipped.
     */
    private Mailbox findInList(String serverId, List<Mailbox> list) {
        if (list == null || TextUtils2.isEmpty(serverId)) {
            return null;
        }
        for (Mailbox mb : list) {
            if (mb == null || !serverId.equals(mb.getSubject())) {
                continue;
            }
            return mb;
        }
        return null;
    }

    /**
     * A top-level mailbox leaves the sorted cache and a child leaves its parent; both leave the id
     * index and are announced to listeners.
     */
    synchronized void removeMailbox(Mailbox mailbox) {
        Mailbox parent = mailbox.getParent();
        if (parent == null) {
            mailboxes.remove(mailbox);
            mailboxById.remove(mailbox.getId2());
            notifyMailboxDeleted(mailbox);
        } else {
            parent.removeChild(mailbox);
            mailboxById.remove(mailbox.getId2());
            notifyMailboxDeleted(mailbox);
        }
    }

    /**
     * Does nothing when the mailbox is already known. With no parent it becomes top-level, and
     * with a known parent it becomes that parent's child. An unknown parent only logs an error and
     * adds nothing. Each added mailbox is saved, indexed and announced on its own.
     */
    synchronized void addMailbox(Mailbox mailbox, Mailbox parent) {
        if (!containsMailbox(mailbox)) {
            UnitOfWork.begin();
            try {
                if (parent == null) {
                    mailbox.setAccount(this);
                    // The cast selects the setParent overload that takes a Mailbox.
                    mailbox.setParent((Mailbox) null);
                    if (mailbox.getSyncWindow() == 0) {
                        Logger2.error("Account",
                                "Sync window is null for mailbox : " + mailbox.getDisplayName());
                        mailbox.setSyncWindow(getSyncWindow());
                    }
                    mailbox.save();
                    mailboxes.add(mailbox);
                    mailboxById.put(mailbox.getId2(), mailbox);
                    notifyMailboxAdded(mailbox);
                } else if (containsMailbox(parent)) {
                    mailbox.setAccount(this);
                    mailbox.setParent(parent);
                    if (mailbox.getSyncWindow() == 0) {
                        Logger2.error("Account",
                                "Sync window is null for mailbox : " + mailbox.getDisplayName());
                        mailbox.setSyncWindow(getSyncWindow());
                    }
                    mailbox.save();
                    parent.addChild(mailbox);
                    mailboxById.put(mailbox.getId2(), mailbox);
                    notifyMailboxAdded(mailbox);
                } else {
                    Logger2.error("Account", "parent mailbox does not exist! mailbox : "
                            + mailbox.getDisplayName() + " : parent mailbox " + parent.getDisplayName());
                }
            } finally {
                UnitOfWork.current().commit();
            }
        }
    }

    /**
     * Top-level mailboxes from the sorted cache only; getSubfolders includes children.
     */
    @Override
    public synchronized Collection<Mailbox> getMessages() {
        return mailboxes.getAll();
    }

    /**
     * A fresh copy under the monitor, so callers can iterate while mailboxes are added or removed.
     */
    @Override
    public synchronized List<Mailbox> getSubfolders() {
        return new ArrayList<Mailbox>(mailboxById.values());
    }

    /**
     * Keeps only mailboxes with a non-empty server id.
     */
    public List<Mailbox> getNamedMailboxes() {
        List<Mailbox> namedMailboxes = new ArrayList<Mailbox>();
        for (Mailbox mailbox : getSubfolders()) {
            if (!TextUtils2.isEmpty(mailbox.getSubject())) {
                namedMailboxes.add(mailbox);
            }
        }
        return namedMailboxes;
    }

    /**
     * Mailboxes with auto sync enabled; getPushMailboxes below tests isSyncEnabled instead.
     */
    @Override
    public List<Mailbox> getChildren() {
        List<Mailbox> syncedMailboxes = new ArrayList<>();
        for (Mailbox mailbox : getSubfolders()) {
            if (mailbox.isAutoSyncEnabled()) {
                syncedMailboxes.add(mailbox);
            }
        }
        return syncedMailboxes;
    }
    
    List<Mailbox> getPushMailboxes() {
        List<Mailbox> pushMailboxes = new ArrayList<>();
        for (Mailbox mailbox : getSubfolders()) {
            if (mailbox.isSyncEnabled()) {
                pushMailboxes.add(mailbox);
            }
        }
        return pushMailboxes;
    }

    public List<Mailbox> getCalendarMailboxes() {
        List<Mailbox> calendarMailboxes = new ArrayList<>();
        for (Mailbox mailbox : getSubfolders()) {
            if (mailbox.isCalendar()) {
                calendarMailboxes.add(mailbox);
            }
        }
        return calendarMailboxes;
    }

    public List<Mailbox> getContactMailboxes() {
        List<Mailbox> contactMailboxes = new ArrayList<>();
        for (Mailbox mailbox : getSubfolders()) {
            if (mailbox.isContacts()) {
                contactMailboxes.add(mailbox);
            }
        }
        return contactMailboxes;
    }
    
    public List<Mailbox> getTaskMailboxes() {
        List<Mailbox> taskMailboxes = new ArrayList<>();
        for (Mailbox mailbox : getSubfolders()) {
            if (mailbox.isTasks()) {
                taskMailboxes.add(mailbox);
            }
        }
        return taskMailboxes;
    }
 
    /**
     * Folder callers look mailboxes up by id, server id and type under these names.
     */
    @Override
    public Mailbox getMessageById(long mailboxId) {
        return findMailboxById(mailboxId);
    }

    @Override
    public Mailbox getMessageByName(String serverId) {
        return findMailboxByServerId(serverId);
    }

    @Override
    public Mailbox getMessageAt(int type) {
        return findMailboxByType(type);
    }

    /**
     * Id lookup under the monitor; an unknown id gives null.
     */
    public synchronized Mailbox findMailboxById(long id) {
        return mailboxById.get(id);
    }

    /**
     * Linear scan by server id; a null or empty id gives null, and the first match in HashMap
     * order wins.
     */
    public synchronized Mailbox findMailboxByServerId(String serverId) {
        if (!TextUtils2.isEmpty(serverId)) {
            for (Mailbox mailbox : mailboxById.values()) {
                if (serverId.equals(mailbox.getSubject())) {
                    return mailbox;
                }
            }
        }
        return null;
    }

    /**
     * Prefers a mailbox of the type with a non-empty server id, and otherwise keeps the first one
     * of that type seen. Example: a type-0 mailbox with no server id seen before one with a server
     * id yields the second.
     */
    public Mailbox findMailboxByType(int type) {
        Mailbox result = null;
        for (Mailbox mailbox : getSubfolders()) {
            if (mailbox.getType() == type) {
                if (!TextUtils2.isEmpty(mailbox.getSubject())) {
                    result = mailbox;
                    break;
                }
                if (result == null) {
                    result = mailbox;
                }
            }
        }
        return result;
    }

    /**
     * A type 81 mailbox wins at once; otherwise the first type 65 seen, or null. The contacts and
     * tasks lookups below apply the same rule to 82/66 and 83/67.
     */
    public Mailbox findCalendarFolder() {
        Mailbox result = null;
        for (Mailbox box : getSubfolders()) {
            if (81 == box.getType()) {
                result = box;
                break;
            } else if (65 == box.getType() && result == null) {
                result = box;
            }
        }
        return result;
    }

    public Mailbox findContactsFolder() {
        Mailbox result = null;
        for (Mailbox box : getSubfolders()) {
            if (82 == box.getType()) {
                result = box;
                break;
            } else if (66 == box.getType() && result == null) {
                result = box;
            }
        }
        return result;
    }

    public Mailbox findTasksFolder() {
        Mailbox result = null;
        for (Mailbox box : getSubfolders()) {
            if (83 == box.getType()) {
                result = box;
                break;
            } else if (67 == box.getType() && result == null) {
                result = box;
            }
        }
        return result;
    }

    public Mailbox findInbox() {
        return findMailboxByType(0);
    }

    public Mailbox findOutbox() {
        return findMailboxByType(4);
    }

    /**
     * Draft.queueForSend puts calendar replies here: the outbox.
     */
    @Override
    public Message2 getParent() {
        return findOutbox();
    }

    /**
     * Collects messages from every mailbox except search mailboxes.
     */
    @Override
    public List<MailMessage> getMessageList() {
        List<MailMessage> result = new ArrayList<MailMessage>();
        for (Mailbox mailbox : getSubfolders()) {
            if (!mailbox.isSearchMailbox()) {
                result.addAll(mailbox.getMessages());
            }
        }
        return result;
    }

    /**
     * Asks each top-level mailbox from getMessages in turn and stops at the first hit; null when
     * none has the id.
     */
    public MailMessage findMessageById(long id) {
        MailMessage result = null;
        Collection<Mailbox> mailboxes = getMessages();
        for (Mailbox mailbox : mailboxes) {
            result = (MailMessage) mailbox.getMessage(id);
            if (result != null) {
                break;
            }
        }
        return result;
    }
    
    /**
     * An EntityException from one mailbox is skipped, and the search goes on with the next one.
     */
    public MessageItem findMessageByServerId(String serverId) {
        MessageItem message = null;
        Collection<Mailbox> mailboxes = getMessages();
        for (Mailbox mailbox : mailboxes) {
            try {
            message = mailbox.getMessageByKey(serverId);
            if (message != null) {
                break;
            }
            } catch (EntityException e) {
                continue;
            }
        }
        return message;
    }

    /**
     * The id is normalized by MailHelper.stripToAngleBrackets and compared with each message's
     * getMessageId2. Search mailboxes are skipped, an empty id gives null and the first match is
     * returned.
     */
    @Override
    public MessageItem getMessageByKey(String messageId) {
        messageId = MailHelper.stripToAngleBrackets(messageId);
        if (!TextUtils2.isEmpty(messageId)) {
            for (Mailbox mailbox : getSubfolders()) {
                if (mailbox.isSearchMailbox()) {
                    continue;
                }
                for (MailMessage message : mailbox.getMessages()) {
                    if (messageId.equals(message.getMessageId2())) {
                        return message;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gathers getMessageTerms from every mailbox, search mailboxes included.
     */
    @Override
    public List<Attachment> getAttachments() {
        List<Attachment> result = new ArrayList<Attachment>();
        for (Mailbox mailbox : getSubfolders()) {
            result.addAll(mailbox.getMessageTerms());
        }
        return result;
    }

    /**
     * Addresses of the alias operations, read under the alias lock; empty addresses are left out.
     */
    public List<String> getAliasAddresses() {
        List<String> aliases = new ArrayList<>();
        synchronized (this.aliases) {
            for (Operation operation : this.aliases) {
                String address = operation.getMessageServerId();
                if (!TextUtils2.isEmpty(address)) {
                    aliases.add(address);
                }
            }
            return aliases;
        }
    }
    
    /**
     * A copy of the aliases that have a non-empty address, so callers never hold the live set.
     */
    public List<Operation> getAliases() {
        synchronized (aliases) {
            List<Operation> clone = new ArrayList<>();
            for (Operation operation : aliases) {
                String address = operation.getMessageServerId();
                if (!TextUtils2.isEmpty(address)) {
                    clone.add(operation);
                }
            }
            return clone;
        }
    }

    /**
     * The operation is added and saved under the alias lock. For non-POP3 accounts with an
     * address, the name is also reserved in its mailbox. A sync is then requested outside the
     * lock, except in test mode.
     */
    public void addAlias(Operation operation) {
        synchronized (aliases) {
            aliases.add(operation);
            operation.save();
            if (!isPop3() && !TextUtils2.isEmpty(operation.getMessageServerId())) {
                operation.getMailbox().reserveName(operation.getMessageServerId());
            }
        }
        if (!Logger2.TEST_MODE) {
            getWorker().requestSync();
        }
    }
    
    /**
     * Releases the reserved name before removing and destroying the operation, the reverse of
     * addAlias.
     */
    public void removeAlias(Operation operation) {
        synchronized (aliases) {
            if (!isPop3() && !TextUtils2.isEmpty(operation.getMessageServerId())) {
                operation.getMailbox().removeReservedName(operation.getMessageServerId());
            }
            aliases.remove(operation);
            operation.destroy();
        }
    }
    
    /**
     * Matching is by mailbox identity. The operations stay in the alias set; only their stored
     * mailbox server id is refreshed.
     */
    public void clearAliasesOf(Mailbox mailbox) {
        synchronized (aliases) {
            UnitOfWork.begin();
            try {
                for (Operation operation : aliases) {
                    if (operation.getMailbox() == mailbox) {
                        operation.syncMailboxServerId();
                    }
                }    
            } finally {
                UnitOfWork.current().commit();
            }
        }
    }

    /**
     * Deep copy taken under the map's lock: a new map with a new list per mailbox.
     */
    public Map<Mailbox, Collection<MailMessage>> getMessagesByMailbox() {
        synchronized (messagesByMailbox) {
            Map<Mailbox, Collection<MailMessage>> result = new HashMap<Mailbox, Collection<MailMessage>>();
            for (Map.Entry<Mailbox, Collection<MailMessage>> entry : messagesByMailbox.entrySet()) {
                result.put(entry.getKey(), new ArrayList<MailMessage>(entry.getValue()));
            }
            return result;
        }
    }

    /**
     * Creates the per-mailbox set on first use; the HashSet ignores a message added twice.
     */
    void addMessage(Mailbox mailbox, MailMessage message) {
        synchronized (messagesByMailbox) {
            Collection<MailMessage> mailboxMessages = messagesByMailbox.get(mailbox);
            if (mailboxMessages == null) {
                mailboxMessages = new HashSet<MailMessage>();
                messagesByMailbox.put(mailbox, mailboxMessages);
            }
            mailboxMessages.add(message);
        }
    }

    /**
     * Drops the mailbox key when its last message leaves; a mailbox with no set only logs.
     */
    void removeMessage(Mailbox mailbox, MailMessage message) {
        synchronized (messagesByMailbox) {
            Collection<MailMessage> mailboxMessages = messagesByMailbox.get(mailbox);
            if (mailboxMessages != null) {
                mailboxMessages.remove(message);
                if (mailboxMessages.isEmpty()) {
                    messagesByMailbox.remove(mailbox);
                }
            } else {
                Logger2.debug("Account", "remove a not exist message");
            }
        }
    }

    /**
     * Only a SecurityPolicy is accepted, and anything else is ignored. The first policy is kept as
     * given; later ones are copied into that object, so references to it stay current.
     */
    @Override
    public void setConfig(com.eldaren.email.sync.model.Account2 newPolicy) {
        if (newPolicy instanceof SecurityPolicy) {
            if (this.policy == null) {
                this.policy = (SecurityPolicy) newPolicy;
            } else {
                this.policy.copyFrom((SecurityPolicy) newPolicy);
            }
        }
    }

    /**
     * Null changes nothing. Otherwise the email and calendar windows are trimmed to the policy's
     * lookback limits in one unit of work.
     */
    public void applyPolicy(SecurityPolicy policy) {
        if (policy != null) {
            UnitOfWork.begin();
            try {
                trimSyncWindow(policy.getMaxEmailLookback());
                trimCalendarSyncWindow(policy.getMaxCalendarLookback());
            } finally {
                UnitOfWork.current().commit();
            }
        }
    }

    /**
     * The account's host settings, as Folder callers ask for them.
     */
    @Override
    public Rule getSettingsInfo() {
        return getHostAuth();
    }

    public HostAuth getHostAuth() {
        return hostAuth;
    }

    /**
     * Stores new OAuth tokens. A host auth that is already a TokenAccount is updated in place.
     * Otherwise the IMAP pools for both auth-info variants are dropped, and a TokenAccount built
     * from the old host auth is saved with its id written to meta. Nothing happens when hostAuth
     * is null.
     */
    @Override
    public void createMessage(String address, String accessToken, String refreshToken, int expiresIn,
            OAuthAuthenticator authenticator) {
        if (this.hostAuth != null) {
            UnitOfWork.begin();
            try {
                if (hostAuth instanceof TokenAccount) {
                    this.hostAuth.updateToken(address, accessToken, refreshToken, expiresIn, authenticator);
                } else {
                    if (isImap()) {
                        ImapConnectionPool.getInstance().removePool(this.hostAuth.buildAuthInfo(true));
                        ImapConnectionPool.getInstance().removePool(this.hostAuth.buildAuthInfo(false));
                    }
                    this.hostAuth = TokenAccount.createUpdated(this.hostAuth, address, accessToken, refreshToken, expiresIn,
                            authenticator);
                    this.hostAuth.save();
                    this.meta.setHostAuthKey(this.hostAuth.getId2());
                }
            } finally {
                UnitOfWork.current().commit();
            }
        }
    }

    /**
     * True only for Gmail accounts whose host auth requires OAuth, and only while a
     * GoogleAuthenticator instance exists.
     */
    public boolean canUseCertificate() {
        return isGmail() && getHostAuth().isOAuthRequired() && GoogleAuthenticator.getInstance() != null;
    }

    public boolean isSyncInProgress() {
        return syncInProgress;
    }
    
    /**
     * Test-and-set under the instance monitor: only the caller that flips the flag from false gets
     * true. Example: when two provisioning runs race, the first gets true and the second false
     * until finishSync.
     */
    private synchronized boolean tryStartSync() {
        boolean started = false;
        if (!syncInProgress) {
            syncInProgress = started = true;
        }
        return started;
    }

    public synchronized void finishSync() {
        syncInProgress = false;
    }

    @Override
    public void stop() {
        finishSync();
    }
    
    @Override
    public void setSettings(ProvisionCallback settings) {
        runProvision(false, settings);
    }

    /**
     * Runs on the prioritized executor at EMERGENCY priority. The callback is handed to the
     * enforcer before the check, so a request made while a run is active adds its callback but
     * starts no second run. recheck chooses recheckProvision over enforceProvision.
     */
    void runProvision(final boolean recheck, final ProvisionCallback settings) {
        TaskExecutor.executePrioritized(new Runnable() {
            @Override
            public void run() {
                syncer.addCallback(settings);
                if (tryStartSync()) {
                    if (recheck) {
                        syncer.recheckProvision();
                    } else {
                        syncer.enforceProvision();
                    }
                }
            }
        }, Task.TaskPriority.EMERGENCY, true);
    }

    /**
     * Provision status, read as 0 when unset.
     */
    @Override
    public synchronized int getAttempts() {
        return Defaults.firstNonNull(meta.getProvisionStatus(), 0);
    }

    /**
     * No-op when the status is unchanged. Otherwise it stores the status, posts a
     * ProvisionStatusChangedEvent and clears the worker's queues. Status 0 adds the account to the
     * unified inbox and refreshes the sync frequency; 1 or 2 remove it from there; any nonzero
     * status stops all sync.
     */
    @Override
    public synchronized void setCount(int status) {
        if (getAttempts() != status) {
            Logger2.debug("Account", "Provision status changed, account:%s, status:%d", getEmailAddress(), status);
            meta.setProvisionStatus(status);
            ProvisionStatusChangedEvent event = new ProvisionStatusChangedEvent(this);
            EventManager.getInstance().postEvent(event);
            getWorker().clearQueues();

            if (status == 0) {
                MailStore.getInstance().getUnifiedInbox().onFolderAdded(this);
                getWorker().refreshSyncFrequency();
            } else {
                if (status == 1 || status == 2) {
                    MailStore.getInstance().getUnifiedInbox().onFolderRemoved(this);
                }
                getWorker().stopAllSync();
            }
        }
    }
    
    /**
     * The security policy, as Folder callers ask for it; null when the server sets none.
     */
    @Override
    public com.eldaren.email.sync.model.Account2 getServerPolicy() {
        return getSecurityPolicy();
    }

    public SecurityPolicy getSecurityPolicy() {
        return policy;
    }

    void setPolicy(SecurityPolicy policy) {
        this.policy = policy;
    }

    @Override
    protected IAccountMeta getMeta() {
        return getAccountMeta();
    }

    protected IAccountMeta getAccountMeta() {
        return meta;
    }

    /**
     * Empty string when unset.
     */
    @Override
    public String getEmailAddress() {
        return Defaults.firstNonNull(meta.getEmailAddress(), "");
    }

    @Override
    public String getRemoteId() {
        return getEmailAddress();
    }

    /**
     * Ignores null and values equal to the current address ignoring case, so a change of case
     * alone is not stored.
     */
    @Override
    public void setEmailAddress(String emailAddress) {
        if (emailAddress != null && !emailAddress.equalsIgnoreCase(meta.getEmailAddress())) {
            meta.setEmailAddress(emailAddress);
        }
    }

    public int getSyncWindow() {
        int syncWindow = Defaults.firstNonNull(meta.getSyncWindow(), Defaults.DEFAULT_SYNC_WINDOW);
        // -2 follows the inbox's sync window
        if (syncWindow == -2) {
            // Without an inbox, -2 is returned unchanged.
            Mailbox inbox = findInbox();
            if (inbox != null) {
                syncWindow = inbox.getSyncWindow();
            }
        }
        return syncWindow;
    }

    @Override
    public int getUnreadTotal() {
        return getSyncWindow();
    }

    /**
     * Refuses a window above getMaxSyncWindow with a warning and no change. Otherwise it stores
     * the window in meta and sets it on every sync-enabled user mailbox. Example: with a policy
     * lookback of 3, a request for 5 is refused and 2 is applied.
     */
    public void setSyncWindowChecked(int syncWindow) {
        if (syncWindow > getMaxSyncWindow()) {
            Logger2.warn(Logger2.LogCategory.ENTITY, "Attempt to set an account sync window exceed limit, syncWindow=" + syncWindow
                    + ", maxSyncWindow=" + getMaxSyncWindow());
            return;
        }
        UnitOfWork.begin();
        try {
            meta.setSyncWindow(syncWindow);
            for (Mailbox mailbox : getSubfolders()) {
                if (mailbox.isSyncEnabled() && mailbox.isUserMailbox()) {
                    mailbox.setSyncWindow(syncWindow);
                }
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }

    /**
     * Uses the policy's max email lookback when a policy exists and the value is nonzero;
     * otherwise 9.
     */
    public int getMaxSyncWindow() {
        SecurityPolicy policy = getSecurityPolicy();
        if (policy != null) {
            int maxSize = policy.getMaxEmailLookback();
            if (maxSize != 0) {
                return maxSize;
            }
        }
        return 9;
    }

    /**
     * Unlike setSyncWindowChecked, applies no upper limit and calls startSync on the mailboxes
     * instead of setSyncWindow.
     */
    public void applySyncWindow(int syncWindow) {
        UnitOfWork.begin();
        try {
            meta.setSyncWindow(syncWindow);
            for (Mailbox mailbox : getSubfolders()) {
                if (mailbox.isSyncEnabled() && mailbox.isUserMailbox()) {
                    mailbox.startSync(syncWindow);
                }
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }

    @Override
    public void setOrder(int syncWindow) {
        applySyncWindow(syncWindow);
    }

    /**
     * For sync-enabled calendar mailboxes, sets the window and resets sync time to 0 when forced
     * or when the window differs. Calendar sync then starts outside the unit of work.
     */
    @Override
    public void setFlag(int syncWindow, boolean forceReset) {
        UnitOfWork.begin();
        try {
            for (Mailbox box : getCalendarMailboxes()) {
                if (box.isSyncEnabled() && (forceReset || box.getSyncWindow() != syncWindow)) {
                    box.setSyncWindow(syncWindow);
                    box.setSyncTime(0);
                }

            }
        } finally {
            UnitOfWork.current().commit();
        }
        syncCalendar();
    }
    
    /**
     * 4 when no calendar mailbox exists.
     */
    public int getCalendarSyncWindow() {
        Mailbox mailbox = findCalendarFolder();
        return mailbox == null ? 4 : mailbox.getSyncWindow();
    }

    @Override
    public int getCalendarWindow() {
        return getCalendarSyncWindow();
    }
    
    public int getTaskSyncWindow() {
        Mailbox tasks = findTasksFolder();
        return tasks == null ? Defaults.DEFAULT_TASK_SYNC_WINDOW : tasks.getSyncWindow();
    }

    /**
     * Read from the worker, not from the stored config.
     */
    public int getSyncFrequency() {
        return getWorker().getSyncFrequency();
    }

    @Override
    public int getSyncInterval() {
        return getSyncFrequency();
    }

    /**
     * Containers are asked for their id and name; an account answers with its entity id and
     * account name.
     */
    @Override
    public Long getId() {
        return getId2();
    }

    @Override
    public String getName() {
        return getAccountName();
    }

    /**
     * Falls back to the host username when the display name is empty or unset.
     */
    public String getAccountName() {
        String displayName = Defaults.firstNonNull(meta.getDisplayName(), "");
        if (TextUtils2.isEmpty(displayName)) {
            displayName = getHostAuth().getUsername();
        }
        return displayName;
    }

    @Override
    public String getDisplayName() {
        return getAccountName();
    }

    @Override
    public void setDisplayName(String displayName) {
        meta.setDisplayName(displayName);
    }

    /**
     * AccountSettingsFragment passes the edited display name here.
     */
    @Override
    public void setPath(String displayName) {
        setDisplayName(displayName);
    }

    /**
     * True only when every bit of the mask is set. Example: flags 0x10 tested against 0x18 gives
     * false.
     */
    public boolean hasFlag(int flag) {
        return (getAccountFlags() & flag) == flag;
    }

    int getAccountFlags() {
        return Defaults.firstNonNull(meta.getFlags(), 0);
    }

    public void addFlag(int flag) {
        int flags = getAccountFlags();
        flags |= flag;
        meta.setFlags(flags);
    }

    @Override
    public void setDepth(int flag) {
        addFlag(flag);
    }

    public void removeFlag(int flag) {
        int flags = getAccountFlags();
        flags &= ~flag;
        meta.setFlags(flags);
    }

    @Override
    public void setSize(int flag) {
        removeFlag(flag);
    }

    @Override
    public String getProtocolVersion() {
        return Defaults.firstNonNull(getAccountMeta().getProtocolVersion(), "12.0");
    }

    @Override
    public void setProtocolVersion(String protocolVersion) {
        meta.setProtocolVersion(protocolVersion);
    }

    public String getProtocolCommand() {
        return Defaults.firstNonNull(meta.getProtocolCommand(), "");
    }

    @Override
    public String getPathKey() {
        return getProtocolCommand();
    }

    public void setProtocolCommand(String protocolCommand) {
        meta.setProtocolCommand(protocolCommand);
    }

    public long getMaxSendSize() {
        return Defaults.firstNonNull(meta.getMaxSendSize(), -1L);
    }

    public void setMaxSendSize(long maxSendSize) {
        meta.setMaxSendSize(maxSendSize);
    }

    public long getLastOptionTime() {
        return Defaults.firstNonNull(getAccountMeta().getLastOptionTime(), 0L);
    }

    public void updateLastOptionTime() {
        getAccountMeta().setLastOptionTime(System.currentTimeMillis());
    }

    public long getLastSeenMessage() {
        return Defaults.firstNonNull(getAccountMeta().getLastSeenMessage(), 0L);
    }

    @Override
    public long getSyncTime() {
        return getLastSeenMessage();
    }

    /**
     * A non-positive stamp is replaced by the timestamp of the inbox message at index 0 when the
     * inbox has messages; an IllegalAccessException there is logged and the stamp kept. The stored
     * value only moves forward. Example: with 1000 stored, passing 900 leaves 1000 and passing
     * 1200 stores 1200.
     */
    @Override
    public void setSyncTime(long syncTimeStamp) {
        if (syncTimeStamp <= 0) {
            Mailbox inbox = findInbox();
            if (inbox != null && inbox.getTotalCount() > 0) {
                try {
                    syncTimeStamp = inbox.getMessageAt(0).getTimestamp();
                } catch (IllegalAccessException e) {
                    Logger2.error(Logger2.LogCategory.ENTITY, e.getMessage());
                }
            }
        }
        if (syncTimeStamp > getLastSeenMessage()) {
            getAccountMeta().setLastSeenMessage(syncTimeStamp);
        }
    }

    /**
     * "0" when unset.
     */
    public String getSyncKey() {
        return Defaults.firstNonNull(getAccountMeta().getSyncKey(), "0");
    }

    public void setSyncKey(String syncKey) {
        meta.setSyncKey(syncKey);
    }

    /**
     * Always for EAS; for Gmail only when the platform grants contacts access.
     */
    public boolean isContactSyncSupported() {
        return isEas() || (isGmail() && PlatformServices.getInstance().hasContactsAccess());
    }

    @Override
    public boolean isOpen() {
        return isContactSyncSupported();
    }

    /**
     * Acts only while contact auto sync is on, calling setSyncRunning(false) on each sync-enabled
     * contact mailbox.
     */
    public void syncContacts() {
        if (isContactAutoSync()) {
            for (Mailbox mailbox : getContactMailboxes()) {
                if (mailbox.isSyncEnabled()) {
                    mailbox.setSyncRunning(false);
                }
            }
        }
    }

    @Override
    public void open() {
        syncContacts();
    }

    /**
     * Builds a top-level type 82 mailbox with a fixed server id and display name, and adds it
     * through addMailbox, which saves it.
     */
    private Mailbox createGoogleContactMailbox() {
        IMailboxMeta meta = MetaManager.getFactory().createMailboxMeta();
        meta.setServerId("GoogleContact");
        meta.setType(82);
        meta.setParentServerId(null);
        meta.setParentKey(-1L);
        meta.setDisplayName("GoogleContact");
        Mailbox mailbox = Mailbox.create(meta);
        addMailbox(mailbox);
        return mailbox;
    }

    /**
     * True when unset.
     */
    public boolean isEmailAutoSync() {
        return Defaults.firstNonNull(meta.getEmailAutoSync(), true);
    }

    @Override
    public boolean isRunning() {
        return isEmailAutoSync();
    }

    /**
     * Acts only when the stored value is unset or differs. Turning it on also runs autoSync, and
     * either way the worker's sync state is updated.
     */
    public void setEmailAutoSync(boolean autoSync) {
        if (meta.getEmailAutoSync() == null || meta.getEmailAutoSync() != autoSync) {
            meta.setEmailAutoSync(autoSync);
            if (autoSync) {
                autoSync();
            }
            updateSyncState();
        }
    }

    @Override
    public void setSelected(boolean enabled) {
        setEmailAutoSync(enabled);
    }

    public boolean isSyncContacts() {
        return Defaults.firstNonNull(meta.getSyncContact(), false);
    }

    /**
     * On change, stores the flag and resets the sync key and time of every contact mailbox in one
     * unit of work. A Gmail account turned on with no contact mailbox gets one created. Turning it
     * off removes the provider contacts only when the security policy is enforced and the
     * certificate store is ready.
     */
    private void setSyncContacts(boolean syncContacts) {
        if (meta.getSyncContact() == null || meta.getSyncContact() != syncContacts) {
            List<Mailbox> mailboxes = getContactMailboxes();
            UnitOfWork.begin();
            try {
                meta.setSyncContact(syncContacts);
                for (Mailbox mailbox : mailboxes) {
                    mailbox.setSyncKey("0");
                    mailbox.setSyncTime(0);
                }
            } finally {
                UnitOfWork.current().commit();
            }
            if (isGmail() && syncContacts && mailboxes.isEmpty()) {
                mailboxes.add(createGoogleContactMailbox());
            }
            if (!syncContacts && SecurityFacade.getInstance().isPolicyEnforced()
                    && SecurityFacade.getInstance().isCertificateStoreReady()) {
                if (isGmail()) {
                    ProviderAccounts.removeGoogleContacts(getEmailAddress());
                } else {
                    ProviderAccounts.removeContacts(getEmailAddress());
                }
            }
        }
    }

    public boolean isContactAutoSync() {
        return Defaults.firstNonNull(meta.getContactAutoSync(), false);
    }

    @Override
    public boolean isLocal() {
        return isContactAutoSync();
    }

    /**
     * No-op when contact sync is unsupported or the value is unchanged. Turning it on also turns
     * on isSyncContacts. Each contact mailbox's auto sync follows the flag, and after the commit
     * the mailboxes are set running when it is on.
     */
    public void setContactAutoSync(boolean syncContactEnabled) {
        if(!isContactSyncSupported()) {
            return;
        }
        if (meta.getContactAutoSync() == null || meta.getContactAutoSync() != syncContactEnabled) {
            List<Mailbox> mailboxes = getContactMailboxes();
            UnitOfWork.begin();
            try {
                meta.setContactAutoSync(syncContactEnabled);
                if (syncContactEnabled) {
                    setSyncContacts(true);
                }
                for (Mailbox mailbox : mailboxes) {
                    mailbox.setAutoSyncEnabled(syncContactEnabled);
                }
            } finally {
                UnitOfWork.current().commit();
            }
            if (syncContactEnabled) {
                for (Mailbox mailbox : mailboxes) {
                    mailbox.setSyncRunning(true);
                }
            }
            updateSyncState();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        setContactAutoSync(enabled);
    }
    
    /**
     * On change, resets the sync key, sets the window to 4 and resets the sync time of each
     * calendar mailbox. It then reports the address through RemoteReporter, as a warning when on
     * and as an error when off.
     */
    private void setSyncCalendar(boolean calendarAutoSync) {
        if (meta.getSyncCalendar() == null || meta.getSyncCalendar() != calendarAutoSync) {
            meta.setSyncCalendar(calendarAutoSync);
            for (Mailbox mailbox : getCalendarMailboxes()) {
                mailbox.setSyncKey("0");
                mailbox.setSyncWindow(4);
                mailbox.setSyncTime(0);
            }
            if (calendarAutoSync) {
                RemoteReporter.reportWarning(getEmailAddress());
            } else {
                RemoteReporter.reportError(getEmailAddress());
            }
        }
    }
    
    public boolean isCalendarAutoSync() {
        return Defaults.firstNonNull(meta.getCalendarAutoSync(), false);
    }

    @Override
    public boolean isEmptyState() {
        return isCalendarAutoSync();
    }

    /**
     * Same pattern as setContactAutoSync, applied to calendar mailboxes; a no-op for accounts
     * other than EAS.
     */
    public void setCalendarAutoSync(boolean calendarAutoSync) {
        if (!isCalendarSyncSupported()) {
            return;
        }
        if (meta.getCalendarAutoSync() == null || meta.getCalendarAutoSync() != calendarAutoSync) {
            List<Mailbox> mailboxes = getCalendarMailboxes();
            UnitOfWork.begin();
            try {
                meta.setCalendarAutoSync(calendarAutoSync);
                if (calendarAutoSync) {
                    setSyncCalendar(true);
                }
                for (Mailbox mailbox : mailboxes) {
                    mailbox.setAutoSyncEnabled(calendarAutoSync);
                }
            } finally {
                UnitOfWork.current().commit();
            }
            if (calendarAutoSync) {
                for (Mailbox mailbox : mailboxes) {
                    mailbox.setSyncRunning(true);
                }
            }
            updateSyncState();
        }
    }

    @Override
    public void setVisible(boolean enabled) {
        setCalendarAutoSync(enabled);
    }

    /**
     * Refreshes the sync frequency while email, contact, calendar or task sync is on; otherwise
     * stops all sync.
     */
    private void updateSyncState() {
        if (hasAnySyncEnabled()) {
            getWorker().refreshSyncFrequency();
        } else {
            getWorker().stopAllSync();
        }
    }
    
    /**
     * A sync the user asked for may always run; an automatic one only while mail auto sync is on.
     */
    public boolean canSync(boolean userRequested) {
        return userRequested || isEmailAutoSync();
    }

    /**
     * Attachments are enabled unless the security policy forbids them.
     */
    public boolean isAttachmentsEnabled() {
        SecurityPolicy policy = getSecurityPolicy();
        return policy == null || !policy.isDontAllowAttachments();
    }

    public boolean hasAnySyncEnabled() {
        return isEmailAutoSync() || isContactAutoSync() || isCalendarAutoSync() || isSyncTask();
    }
    
    public boolean isCalendarSyncSupported() {
        return isEas();
    }

    @Override
    public boolean isBusy() {
        return isCalendarSyncSupported();
    }

    public void setSoftDeleteEnabled(boolean softDelete) {
        meta.setSoftDeleteEnabled(softDelete);
    }

    @Override
    public void setHidden(boolean enabled) {
        setSoftDeleteEnabled(enabled);
    }

    public boolean isSoftDeleteEnabled() {
        return Defaults.firstNonNull(meta.getSoftDeleteEnabled(), false);
    }

    @Override
    public boolean isEnabled() {
        return isSoftDeleteEnabled();
    }

    /**
     * Requires calendar auto sync and platform permission. It then requests a folder sync with no
     * listener and calls setSyncRunning(false) on each sync-enabled calendar mailbox.
     */
    public void syncCalendar() {
        if (isCalendarAutoSync() && PlatformServices.getInstance().isCalendarSyncAllowed(this)) {
            syncFolders((TaskListener) null);
            for (Mailbox mailbox : getCalendarMailboxes()) {
                if (mailbox.isSyncEnabled()) {
                    mailbox.setSyncRunning(false);
                }
            }
        }
    }

    @Override
    public void close() {
        syncCalendar();
    }

    @Override
    public void onCalendarChanged() {
        syncCalendar();
    }

    @Override
    public void onContactsChanged() {
        syncContacts();
    }

    public String getSignature() {
        return Defaults.firstNonNull(meta.getSignature(), "");
    }

    @Override
    public void setSignature(String signature) {
        meta.setSignature(signature);
    }

    @Override
    public String getSenderName() {
        return Defaults.firstNonNull(meta.getSenderName(), "");
    }

    @Override
    public void setSenderName(String senderName) {
        meta.setSenderName(senderName);
    }

    protected long getLastFolderSyncTime() {
        return Defaults.firstNonNull(meta.getLastFolderSyncTime(), 0L);
    }


    public void setLastFolderSyncTime(long lastFolderSyncTime) {
        meta.setLastFolderSyncTime(lastFolderSyncTime);
    }

    @Override
    public long getLastSync() {
        return getLastFolderSyncTime();
    }

    @Override
    public void removeById(long lastFolderSyncTime) {
        setLastFolderSyncTime(lastFolderSyncTime);
    }

    /**
     * True once an hour (3600000 ms) has passed since the last folder sync; an unset time of 0
     * makes it true at once.
     */
    public boolean shouldSyncFolders() {
        return System.currentTimeMillis() >= getLastFolderSyncTime() + 3600000L;
    }

    public boolean isDefault() {
        return Defaults.firstNonNull(meta.getIsDefault(), false);
    }

    public void setDefault(boolean isDefault) {
        meta.setIsDefault(isDefault);
    }

    @Override
    public boolean isRoot() {
        return isDefault();
    }

    public boolean isEas() {
        return hostAuth.isEas();
    }

    @Override
    public boolean isSelectable() {
        return isEas();
    }

    public boolean isImap() {
        return hostAuth.isImap();
    }

    @Override
    public boolean isSystem() {
        return isImap();
    }

    public boolean isPop3() {
        return hostAuth.isPop3();
    }

    @Override
    public boolean isDirty() {
        return isPop3();
    }

    /**
     * Read and write run under lock2, so increments racing with decrease or clear are not lost.
     */
    void increaseNewMessageCount(int increment) {
        try {
            lock2.lock();
            meta.setNewMessageCount(getNewMessageCount() + increment);
        } finally {
            lock2.unlock();
        }
    }

    /**
     * Subtracts and clamps at 0. Example: 5 minus 2 gives 3, while 3 minus 5 gives 0; equal values
     * also reach 0 through the else branch.
     */
    public void decreaseNewMessageCount(int newMessageCount) {
        try {
            lock2.lock();
            if (getNewMessageCount() > newMessageCount) {
                meta.setNewMessageCount(meta.getNewMessageCount() - newMessageCount);
            } else {
                meta.setNewMessageCount(0);
            }
        } finally {
            lock2.unlock();
        }
    }

    @Override
    public void setUnread(int count) {
        decreaseNewMessageCount(count);
    }

    public int getNewMessageCount() {
        return Defaults.firstNonNull(getAccountMeta().getNewMessageCount(), 0);
    }

    @Override
    public int getMessageCount() {
        return getNewMessageCount();
    }

    /**
     * Writes only when the count is nonzero.
     */
    public void clearNewMessageCount() {
        try {
            lock2.lock();
            if (getNewMessageCount() != 0) {
                getAccountMeta().setNewMessageCount(0);
            }
        } finally {
            lock2.unlock();
        }
    }

    @Override
    public void reset() {
        clearNewMessageCount();
    }

    public void syncFolders(TaskListener listener) {
        getWorker().sendWithListener(listener);
    }

    /**
     * Builds the FetchRequest from the filter's type and query and returns the handler, so the
     * caller can cancel the local search.
     */
    @Override
    public Cancellable startSearch(SearchFilter filter, Container.ContainerCallback callback) {
        LocalSearchHandler sync = new LocalSearchHandler(this, filter, new FetchRequest(filter.getType(), filter.getQuery()));
        sync.startSearch(callback);
        return sync;
    }

    /**
     * Same shape as startSearch, but runs a RemoteSearchHandler.
     */
    @Override
    public Cancellable startServerSearch(SearchFilter filter, Container.ContainerCallback callback) {
        RemoteSearchHandler sync = new RemoteSearchHandler(this, filter, new FetchRequest(filter.getType(), filter.getQuery()));
        sync.startSearch(callback);
        return sync;
    }


    /**
     * Skipped in test mode, at frequency -1 and when no inbox exists. Otherwise it calls
     * setSyncRunning(false) on each sync-enabled mailbox, inbox first. With email auto sync on, it
     * also resumes pending work on every message outside search mailboxes.
     */
    public void autoSync() {
        if (Logger2.TEST_MODE) {
            return;
        }

        if (getWorker().getSyncFrequency() == -1) {
            // do not sync account
            return;
        }

        if (findInbox() == null) {
            Logger2.error("Account", "not found inbox when auto sync account:" + getEmailAddress());
            return;
        }

        List<Mailbox> mailboxes = getPushMailboxes();
        // Collections.sort is stable, so the inbox moves to the front while the others
        // keep their getSubfolders() order.
        Collections.sort(mailboxes, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareMailboxes((Mailbox) o1, (Mailbox) o2);
            }

            private int compareMailboxes(Mailbox mailbox1, Mailbox mailbox2) {
                int returnValue = 0;
                if (mailbox1.isInbox()) {
                    returnValue = -1;
                } else if (mailbox2.isInbox()) {
                    returnValue = 1;
                }
                return returnValue;
            }
        });

        for (Mailbox mailbox : mailboxes) {
            mailbox.setSyncRunning(false);
        }

        if (isEmailAutoSync()) {
            for (MailMessage message : getMessageList()) {
                message.resumePending();
            }
        }
    }

    public String getUserGroup() {
        return EmailAddress.getGroupName(getHostAuth().getUsername());
    }

    /**
     * Needs the SmartForward capability; is139Account and isEncryptionRequired(true) both rule it
     * out.
     */
    public boolean supportsSmartForward() {
        return hasCapability("SmartForward") && !is139Account() && !isEncryptionRequired(true);
    }

    public boolean supportsSmartReply() {
        return hasCapability("SmartReply") && !is139Account();
    }

    public boolean supportsResolveRecipients() {
        return hasCapability("ResolveRecipients");
    }

    @Override
    public boolean isHidden() {
        return supportsResolveRecipients();
    }

    /**
     * Requires the Settings capability, an EAS host and a parsed protocol version of at least 120.
     */
    public boolean supportsSettings() {
        return hasCapability("Settings") && isEas() && ProtocolVersion.parse(getProtocolVersion()) >= 120;
    }

    /**
     * Server certificate validation is offered only with the ValidateCert capability and when
     * neither the domain checks nor the encryption check exclude the account.
     */
    protected boolean supportsCertValidation() {
        return !is139Account() && !isEncryptionRequired(true) && !isEmailDomain("126.com") && !isEmailDomain("163.com") && hasCapability("ValidateCert");
    }

    /**
     * Checks the domain of the email address when it is valid, otherwise the domain name taken
     * from the host username; isGmail uses the same split.
     */
    private boolean is139Account() {
        return EmailAddress.isValid(getEmailAddress()) ? "139.com".equalsIgnoreCase(EmailAddress.getDomain(getEmailAddress())) : "139".equalsIgnoreCase(EmailAddress.getDomainName(getHostAuth().getUsername()));
    }

    /**
     * False for an empty domain or an invalid address; the comparison ignores case.
     */
    private boolean isEmailDomain(String domain) {
        return !TextUtils2.isEmpty(domain) && EmailAddress.isValid(getEmailAddress()) && domain.equalsIgnoreCase(EmailAddress.getDomain(getEmailAddress()));
    }

    public boolean isEncryptionRequired(boolean hasEncryptInfo) {
        return getHostAuth().isQqHost(hasEncryptInfo);
    }

    @Override
    public boolean applyFlag(boolean flag) {
        return isEncryptionRequired(flag);
    }

    public boolean isHostFlagSet() {
        return hostAuth.hasFlag(64);
    }

    @Override
    public boolean isSubscribed() {
        return isHostFlagSet();
    }

    public void setHostFlag() {
        hostAuth.addFlags(64);
    }

    @Override
    public void markDirty() {
        setHostFlag();
    }

    /**
     * Case-insensitive substring test on the stored protocol command string, so a name contained
     * in a longer one also matches. Example: "SmartReply,Search" matches both "search" and
     * "reply".
     */
    protected boolean hasCapability(String capability) {
        return !TextUtils2.isEmpty(getProtocolCommand()) && getProtocolCommand().toLowerCase().contains(capability.toLowerCase());
    }

    /**
     * Cancels active jobs, runs autoSync, then refreshes the frequency, in that order.
     */
    public void resync() {
        getWorker().cancelActiveJobs();
        autoSync();
        getWorker().refreshSyncFrequency();
    }

    @Override
    public void markClean() {
        resync();
    }

    @Override
    public void reload() {
        autoSync();
    }

    @Override
    public void syncAll() {
        autoSync();
    }

    @Override
    public void applyTimestamp(long timeStamp) {
        setSyncTime(timeStamp);
    }

    @Override
    public Account3 getState() {
        return findInbox();
    }

    @Override
    public Mailbox getInbox() {
        return findInbox();
    }

    /**
     * Settings copied into the account are persisted.
     */
    @Override
    public void refresh() {
        save();
    }


    /**
     * With forceProvision the host-auth holder is reset before the worker's queues are cleared.
     */
    void restartSync(boolean forceProvision) {
        if (forceProvision) {
            getHostAuth().getHolder().reset();
        }
        getWorker().clearQueues();
    }

    /**
     * Null only before createWorker has run.
     */
    public AccountWorker getWorker() {
        return worker;
    }

    @Override
    public String toString() {
        return meta.toString();
    }

    public boolean isEncryptionEnabled() {
        return Defaults.firstNonNull(getAccountMeta().getEncryptionEnabled(), false);
    }

    @Override
    public boolean isSearchable() {
        return isEncryptionEnabled();
    }
    
    public void setEncryptionEnabled(boolean bEnabled) {
        getAccountMeta().setEncryptionEnabled(bEnabled);
    }

    @Override
    public void setDirty(boolean enabled) {
        setEncryptionEnabled(enabled);
    }
    
    /**
     * S/MIME is on when encryption or signing is enabled.
     */
    public boolean isSmimeEnabled() {
        return isEncryptionEnabled() || isSignatureEnabled();
    }

    public boolean isSignatureEnabled() {
        return Defaults.firstNonNull(getAccountMeta().getSignatureEnabled(), false);
    }

    @Override
    public boolean isDeletable() {
        return isSignatureEnabled();
    }
    
    public void setSignatureEnabled(boolean bEnabled) {
        getAccountMeta().setSignatureEnabled(bEnabled);
    }

    @Override
    public void setReadOnly(boolean enabled) {
        setSignatureEnabled(enabled);
    }
    
    /**
     * True when unset.
     */
    @Override
    public boolean isMovable() {
        return Defaults.firstNonNull(getAccountMeta().getShowInUnitedInbox(), true);
    }
    
    /**
     * Stores the unified-inbox setting. Turning it on also adds the account to the unified inbox;
     * turning it off removes nothing here.
     */
    @Override
    public void setLoading(boolean show) {
        getAccountMeta().setShowInUnitedInbox(show);
        if(show){
            MailStore.getInstance().getUnifiedInbox().onFolderAdded(this);
        }
    }
    
    public String getPrivateKeyAlias() {
        return getAccountMeta().getPrivateKeyAlias();
    }

    @Override
    public String getServerId() {
        return getPrivateKeyAlias();
    }
    
    public void setPrivateKeyAlias(String alias) {
        getAccountMeta().setPrivateKeyAlias(alias);
    }

    @Override
    public void setLastError(String alias) {
        setPrivateKeyAlias(alias);
    }

    public String getPrivateCertAlias() {
        return getAccountMeta().getPrivateCertAlias();
    }

    @Override
    public String getPath() {
        return getPrivateCertAlias();
    }
    
    public void setPrivateCertAlias(String alias) {
        getAccountMeta().setPrivateCertAlias(alias);
    }

    @Override
    public void setDescription(String alias) {
        setPrivateCertAlias(alias);
    }
    
    @Override
    public EncryptionAlgorithm getPolicy() {
        return EncryptionAlgorithm.fromCode(Defaults.firstNonNull(getAccountMeta().getEncryptionAlgorithm(), EncryptionAlgorithm.AES256.getCode()));
    }
    
    @Override
    public void setSyncInfo(EncryptionAlgorithm algorithm) {
        getAccountMeta().setEncryptionAlgorithm(algorithm.getCode());
    }
    
    @Override
    public HashAlgorithm getSyncState() {
        return HashAlgorithm.fromValue(Defaults.firstNonNull(getAccountMeta().getSignatureAlgorithm(), HashAlgorithm.SHA256.getValue()));
    }
    
    @Override
    public void setSyncStateValue(HashAlgorithm algorithm) {
        getAccountMeta().setSignatureAlgorithm(algorithm.getValue());
        
    }
    
    /**
     * The base class reports no limit as -1 and its setter ignores values; EasAccount overrides
     * both.
     */
    public int getMaxAttachmentSize() {
        return -1;
    }

    @Override
    public int getUnreadCount() {
        return getMaxAttachmentSize();
    }

    public void setMaxAttachmentSize(int maxAttachmentSize) {
    }

    @Override
    public void setPriority(int maxAttachmentSize) {
        setMaxAttachmentSize(maxAttachmentSize);
    }

    /**
     * Gmail when the address's domain is gmail.com or, for an invalid address, when the username's
     * domain name is gmail; case is ignored.
     */
    public boolean isGmail() {
        return EmailAddress.isValid(getEmailAddress())?
                "gmail.com".equalsIgnoreCase(EmailAddress.getDomain(getEmailAddress())) :
                "gmail".equalsIgnoreCase(EmailAddress.getDomainName(getHostAuth().getUsername()));
    }

    @Override
    public boolean isLoaded() {
        return isGmail();
    }
    
    public MessageMeta2 getCredential() {
        return MetaConverter.toAccountModel(getAccountMeta());
    }
    
    /**
     * AbstractSmimeMessage checks signer chains through this; EasAccount adds the server check.
     */
    public void verify(X509Certificate[] certs, Folder.StateListener listener, boolean bServerValidate) {
        validateCertChain(certs, listener, bServerValidate);
    }

    /**
     * Null or empty chains report false. The key algorithm name comes from the leaf key's class
     * simple name with the trailing PublicKey cut off, so RSAPublicKey gives RSA. A
     * CertificateException from validate reports false. The second listener argument is always
     * false here.
     */
    public void validateCertChain(final X509Certificate[] certs, final Folder.StateListener listener, final boolean bServerValidate) {
        if (certs != null && certs.length != 0) {
            try {
                String keyAlgorithm = certs[0].getPublicKey().getClass().getSimpleName();
                int po = keyAlgorithm.lastIndexOf("PublicKey");
                // po > 0 rather than >= 0 keeps a name that is exactly PublicKey whole instead of
                // cutting it to an empty string.
                if(po > 0){
                    keyAlgorithm = keyAlgorithm.substring(0, po);
                }
                SecurityFacade.getInstance().validate(certs, keyAlgorithm);
                if (Logger2.DEBUG) {
                    Logger2.info("Account", "isCertChainValid() :true");
                }
                listener.onResult(true, false);
            } catch (CertificateException e1) {
                if (Logger2.DEBUG) {
                    Logger2.info("Account", "isCertChainValid() :false");
                }
                listener.onResult(false, false);
            }
        } else {
            if (Logger2.DEBUG) {
                Logger2.info("Account", "isCertChainValid() :false");
            }
            listener.onResult(false, false);
        }
    }
    
    Conversation getThread(long threadId) {
        return threadIndex.getConversation(threadId);
    }
    
    void addThread(Conversation thread) {
        threadIndex.put(thread);
    }

    void removeThread(Conversation thread) {
        threadIndex.removeConversation(thread);
    }
    
    public Conversation findThreadById(long id) {
        return threadIndex.getConversation(id);
    }

    /**
     * Collects getMessagesAt(id) from every mailbox, so messages of one thread held in different
     * mailboxes all come back.
     */
    public List<MessageItem> getMessagesByThreadId(long id) {
        List<MessageItem> result = new ArrayList<MessageItem>();
        for (Mailbox mailbox : getSubfolders()) {
            result.addAll(mailbox.getMessagesAt(id));
        }
        return result;
    }

    public boolean isSyncTask() {
        return Defaults.firstNonNull(meta.getSyncTask(), false);
    }

    @Override
    public boolean isSyncable() {
        return hasAnySyncEnabled();
    }

    /**
     * Returns at once when task sync is unsupported or the stored value already matches.
     * Otherwise, in one unit of work, it sets each task mailbox's auto sync and gives it the
     * window from getTaskSyncWindow, which reads the folder found by findTasksFolder. Enabled
     * mailboxes are then set running and the sync state updated.
     */
    public void setSyncTask(boolean syncTask) {
        if (!isTaskSyncSupported() || (meta.getSyncTask() != null && meta.getSyncTask() == syncTask)) {
            return;
        }
        List<Mailbox> mailboxes = getTaskMailboxes();
        UnitOfWork.begin();
        try {
            meta.setSyncTask(syncTask);
            for (Mailbox box : mailboxes) {
                if (box != null) {
                    box.setAutoSyncEnabled(syncTask);
                    box.setSyncWindow(getTaskSyncWindow());
                }
            }
        } finally {
            UnitOfWork.current().commit();
        }
        if (syncTask && !mailboxes.isEmpty()) {
            for (Mailbox mailbox : mailboxes) {
                mailbox.setSyncRunning(true);
            }
        }
        updateSyncState();
    }

    @Override
    public void setSubscribed(boolean enabled) {
        setSyncTask(enabled);
    }

    @Override
    public boolean isTaskSyncSupported() {
        return isEas();
    }

    @Override
    public TaskStatusChecker fetchMessages(String name, Message2 parent, Loadable<Folder.FolderError> callback) {
        return createFolder(name, parent, 1, callback);
    }
    
    /**
     * Name validation reports through the callback inside Mailbox.isValidName, and canOperate
     * checks the rest. A parent must have a server id, or ILLEGAL_OPERATION is reported. The
     * returned checker is null whenever no remote operation started.
     */
    public TaskStatusChecker createFolder(String name, Message2 parent, int type, Loadable<Folder.FolderError> callback) {
        TaskStatusChecker statusChecker = null;
        if (!Mailbox.isValidName(name, callback)) {
            Logger2.debug("Account", "display name must be between 1 and 256 characters in length and must not be inbox");
        } else if (canOperate(callback)) {
            String parentId = null;
            if (parent != null) {
                parentId = parent.getSubject();
                if (TextUtils2.isEmpty(parentId)) {
                    Logger2.debug("Account", "parent server id is null or empty");
                    if (callback != null) {
                        callback.onResult(new Result<Folder.FolderError>(Result.Status.FAIL, Folder.FolderError.ILLEGAL_OPERATION));
                    }
                    return statusChecker;
                }
            }
            statusChecker = getWorker().startRemoteOperation(name, parentId, type, callback);
        }
        return statusChecker;
    }

    /**
     * The checks run in this order, and the first failing one reports its error: POP3 gives
     * ILLEGAL_OPERATION, back-off gives REQUEST_ERROR and no network gives NETWORK_ERROR.
     */
    public boolean canOperate(Loadable<Folder.FolderError> callback) {
        boolean canOperator = false;
        if (isPop3()) {
            Logger2.debug("Account", "Pop3 don't support folder operator");
            if (callback != null) {
                callback.onResult(new Result<Folder.FolderError>(Result.Status.FAIL, Folder.FolderError.ILLEGAL_OPERATION));
            }
        } else if (AccountNames.isBackedOff(this)) {
            Logger2.debug("Account", "access is denied by server");
            if (callback != null) {
                callback.onResult(new Result<Folder.FolderError>(Result.Status.FAIL, Folder.FolderError.REQUEST_ERROR));
            }
        } else if (!PlatformServices.getInstance().isNetworkAvailable()) {
            Logger2.debug("Account", "network error");
            if (callback != null) {
                callback.onResult(new Result<Folder.FolderError>(Result.Status.FAIL, Folder.FolderError.NETWORK_ERROR));
            }
        } else {
            canOperator = true;
        }
        return canOperator;
    }
    
    /**
     * Opens a batch on every user mailbox and moves each message whose mailbox passes
     * MessageStates.isSyncPending. Every batch ends in finally, so each beginBatch is paired. A
     * failure on one message is logged and not counted. Example: 3 messages, one skipped and one
     * throwing, return 1.
     */
    @Override
    public int moveMessages(Collection<MessageItem> messages, Message2 folder) {
        int messageMoved = 0;
        
        List<Mailbox> involvedFolders = new ArrayList<>();
        for (Mailbox mailbox : getSubfolders()) {
            if (mailbox.isUserMailbox()) {
                involvedFolders.add(mailbox);
                mailbox.beginBatch();
            }
        }
        
        try {
            for (MessageItem message : messages) {
                try {
                    if(MessageStates.isSyncPending(message.getMailbox())){
                        message.moveTo(folder);
                        messageMoved++;
                    }
                } catch (Throwable t) {
                    Logger2.error(Logger2.LogCategory.ENTITY, "move message got exception : %s", t.getMessage());
                }
            }
        } finally {
            for (Mailbox mailbox : involvedFolders) {
                mailbox.endBatch();
            }
        }
        
        return messageMoved;
    }

    /**
     * Same batching as moveMessages. It counts threads whose moveTo returns true; an exception
     * from a thread is not caught here, but the batches still end.
     */
    @Override
    public int moveThreads(Collection<Thread> threads, Message2 folder) {
        List<Mailbox> involvedFolders = new ArrayList<>();
        for (Mailbox mailbox : getSubfolders()) {
            if (mailbox.isUserMailbox()) {
                involvedFolders.add(mailbox);
                mailbox.beginBatch();
            }
        }
        
        int messageMoved = 0;
        try {
            for (Thread thread : threads) {
                if(thread.moveTo(folder)){
                    messageMoved++;
                }
            }
        } finally {
            for (Mailbox mailbox : involvedFolders) {
                mailbox.endBatch();
            }
        }
        
        return messageMoved;
    }
    
    /**
     * Only SimpleException is caught per message; anything else leaves the loop, but finally still
     * ends each batch.
     */
    public int deleteMessages(Collection<? extends MessageItem> messages) {
        List<Mailbox> involvedFolders = new ArrayList<>();
        for (Mailbox mailbox : getSubfolders()) {
            if (mailbox.isUserMailbox()) {
                involvedFolders.add(mailbox);
                mailbox.beginBatch();
            }
        }
        int messageDeleted = 0;
        try {
            for (MessageItem message : messages) {
                try {
                    message.delete();
                    messageDeleted++;
                } catch (SimpleException e) {
                    Logger2.error(Logger2.LogCategory.ENTITY, "delete message got exception : %s", e.getMessage());
                }
            }
        } finally {
            for (Mailbox mailbox : involvedFolders) {
                mailbox.endBatch();
            }
        }
        return messageDeleted;
    }

    @Override
    public int addMessages(Collection<? extends MessageItem> messages) {
        return deleteMessages(messages);
    }

    @Override
    public int removeThreads(Collection<Thread> threads) {
        List<Mailbox> involvedFolders = new ArrayList<>();
        for (Mailbox mailbox : getSubfolders()) {
            if (mailbox.isUserMailbox()) {
                involvedFolders.add(mailbox);
                mailbox.beginBatch();
            }
        }
        
        int threadDeleted = 0;
        try {
            for (Thread thread : threads) {
                if(thread.delete()){
                    threadDeleted++;
                }
            }
        } finally {
            for (Mailbox mailbox : involvedFolders) {
                mailbox.endBatch();
            }
        }
        
        return threadDeleted;
    }
    
    /**
     * Null is ignored. Otherwise the config is kept and stored as JSON, and an autoSync round runs
     * before the worker refreshes its frequency.
     */
    @Override
    public void setSyncEngine(SyncConfig syncFrequency) {
        if (null != syncFrequency) {
            this.syncFrequency = syncFrequency;
            meta.setAutoSyncFrequencyConfig(syncFrequency.toJson());
            autoSync();
            getWorker().refreshSyncFrequency();
        }
    }

    @Override
    public SyncConfig getSyncFrequencyConfig() {
        return syncFrequency;
    }

    /**
     * Hash algorithms whose length is at least MD5's, the threshold from getMinAlgorithmId(false).
     */
    @Override
    public List<HashAlgorithm> getSyncStates() {
        List<HashAlgorithm> algorithms = new ArrayList<HashAlgorithm>();
        int syncAlgorithmThreshold = getMinAlgorithmId(false);
        for (HashAlgorithm algorithm : HashAlgorithm.values()) {
            if(algorithm.getLength() >= syncAlgorithmThreshold) {
                algorithms.add(algorithm);
            }
        }
        return algorithms;
    }

    /**
     * Encryption algorithms whose strength reaches the threshold from getMinAlgorithmId(true).
     */
    @Override
    public List<EncryptionAlgorithm> getSyncInfos() {
        List<EncryptionAlgorithm> algorithms = new ArrayList<EncryptionAlgorithm>();
        int syncAlgorithmThreshold = getMinAlgorithmId(true);
        for (EncryptionAlgorithm algorithm : EncryptionAlgorithm.values()) {
            if(algorithm.getStrength() >= syncAlgorithmThreshold) {
                algorithms.add(algorithm);
            }
        }
        return algorithms;
    }
    
    /**
     * For encryption, a policy algorithm code is mapped to a strength only when the policy's
     * encryption requirement is 1 or less. Codes outside 0..4 leave the threshold at 0. The result
     * is then raised to at least SmimeTypes.RC2_KEY_ID. For hashing, the threshold
     * is MD5's strength.
     */
    private int getMinAlgorithmId(boolean isEncryption){
        SecurityPolicy policy = getSecurityPolicy();
        int policyId = 0;
        if(isEncryption){
            if (policy != null && policy.getAllowSmimeAlgorithmNegotiation() <= 1) {
                switch (policy.getRequireEncryptionSmimeAlgorithm()) {
                    case 0:
                        policyId = EncryptionAlgorithm.TRIPLE_DES.getStrength();
                        break;
                    case 1:
                        policyId = EncryptionAlgorithm.DES.getStrength();
                        break;
                    case 2:
                        policyId = EncryptionAlgorithm.RC2_128.getStrength();
                        break;
                    case 3:
                        policyId = EncryptionAlgorithm.RC2_64.getStrength();
                        break;
                    case 4:
                        policyId = EncryptionAlgorithm.RC2_40.getStrength();
                        break;
                    default:
                        break;
                }
            }
            // Example: with no policy the threshold stays 0 and is raised to
            // SmimeTypes.RC2_KEY_ID.
            if(policyId < SmimeTypes.RC2_KEY_ID){
                policyId = SmimeTypes.RC2_KEY_ID;
            }
        }else{
            policyId = HashAlgorithm.MD5.getLength();
        }
        return policyId;
    }
    
    /**
     * Uses the stored truncation code when it maps to a limit, otherwise the platform's default
     * limit.
     */
    @Override
    public DownloadSizeLimit getSyncPolicy() {
        return Defaults.firstNonNull(DownloadSizeLimit.fromCode(meta.getFetchMessageTruncation()),
                PlatformServices.getInstance().getPlatformInfo().getDownloadSizeLimit());
    }

    @Override
    public void setPolicyValue(DownloadSizeLimit limit) {
        meta.setFetchMessageTruncation(limit.getCode());
    }

    /**
     * A non-positive limit changes nothing. Sync-enabled user mailboxes above the limit restart at
     * it, and the account window is lowered too. Example: with a limit of 3, a mailbox at 5
     * restarts with 3 and one at 2 is left alone.
     */
    private void trimSyncWindow(int newSize) {
        if (newSize > 0) {
            for (Mailbox box : getSubfolders()) {
                if (box.isUserMailbox() && box.isSyncEnabled() && box.getSyncWindow() > newSize) {
                    box.startSync(newSize);
                }
            }
            if (getSyncWindow() > newSize) {
                getAccountMeta().setSyncWindow(newSize);
            }
        }
    }
    
    /**
     * Calendar mailboxes above a positive limit restart their sync at that limit; the others are
     * left alone.
     */
    private void trimCalendarSyncWindow(int maxCalendarAgeFilter) {
        if(maxCalendarAgeFilter > 0){
            for (Mailbox mailbox : getCalendarMailboxes()) {
                if(mailbox.getSyncWindow() > maxCalendarAgeFilter){
                    mailbox.startSync(maxCalendarAgeFilter);
                }
            }
        }
    }

    /**
     * Messages are grouped so each mailbox gets a single removeMessages call. Mailboxes are
     * visited in HashMap order.
     */
    public void groupByMailbox(List<MessageItem> messages) {
        Map<Mailbox, List<MessageItem>> messageGroups = new HashMap<>();
        for (MessageItem message : messages) {
            Mailbox mailbox = (Mailbox)message.getMailbox();
            List<MessageItem> group = messageGroups.get(mailbox);
            if (group == null) {
                group = new ArrayList<>();
                messageGroups.put(mailbox, group);
            }
            group.add(message);
        }
        
        for (Mailbox mailbox : messageGroups.keySet()) {
            mailbox.removeMessages(messageGroups.get(mailbox));
        }
    }

    /**
     * Sets sync key "0" on every contact mailbox in one unit of work; the calendar variant below
     * does the same for calendar mailboxes.
     */
    public void resetContactSyncKeys() {
        UnitOfWork.begin();
        try {
            for (Mailbox mailbox : getContactMailboxes()) {
                mailbox.setSyncKey("0");
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }
    
    public void resetCalendarSyncKeys() {
        UnitOfWork.begin();
        try {
            for (Mailbox mailbox : getCalendarMailboxes()) {
                mailbox.setSyncKey("0");
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }

    /**
     * Protocol hooks: whether push is possible, which mailbox types to create, and what to start
     * when sync starts or stops.
     */
    public abstract boolean supportsPushSync();

    public abstract int[] getDefaultTypes();

    public abstract int[] getSupportedTypes();

    public abstract void onStartSync();

    public abstract void onStopSync();
    
    /**
     * IMAP account: the inbox is pushed with IDLE when usesIdle holds, and the other sync-enabled
     * mailboxes are polled.
     */
    public static class ImapAccount extends Account2 implements Folder.SpecialFolder {
        /**
         * Returned by getDefaultTypes; EXTENDED_TYPES is what getSupportedTypes hands to
         * addMissingTypes.
         */
        public final static int[] PRIMARY_TYPES = {
                3, 5
        };
        public final static int[] EXTENDED_TYPES = {
                3, 5, 257, 4
        };

        private ImapAccount(IAccountMeta meta, HostAuth hostAuth) {
            super(meta, hostAuth);
        }

        @Override
        protected void createWorker() {
            worker = new AccountWorker(this, new ImapSyncJobFactory());
        }

        @Override
        public boolean supportsPushSync() {
            return true;
        }

        @Override
        public int[] getDefaultTypes() {
            return PRIMARY_TYPES;
        }

        @Override
        public int[] getSupportedTypes() {
            return EXTENDED_TYPES;
        }

        /**
         * Pushes only the inbox, and only when IDLE is used and the inbox is sync-enabled.
         */
        @Override
        public void onStartSync() {
            if (usesIdle()) {
                Mailbox inbox = findMailboxByType(0);
                if (inbox != null && inbox.isSyncEnabled()) {
                    getWorker().startPush(Collections.singletonList(inbox));
                }
            }
        }

        /**
         * Polls all sync-enabled mailboxes; the inbox is left out when IDLE is used at frequency
         * -2, the case in which onStartSync pushes it.
         */
        @Override
        public void onStopSync() {
            List<Mailbox> pushMailboxes = getPushMailboxes();
            if (usesIdle() && -2 == getSyncFrequency()) {
                pushMailboxes.remove(findMailboxByType(0));
            }
            getWorker().startPolling(pushMailboxes);
        }

        @Override
        public boolean isValid() {
            return true;
        }

        /**
         * Account flag 0x4000 must be set, and the host must not be the address tested by
         * isAliyunServer.
         */
        @Override
        public boolean usesIdle() {
            return (getAccountFlags() & 0x4000) != 0 && !isAliyunServer();
        }

        @Override
        public boolean isAliyunServer() {
            return "imap.aliyun.com".equalsIgnoreCase(getHostAuth().getServerAddress());
        }
    }

    public static class Pop3Account extends Account2 implements Folder.FolderView {
        /**
         * Empty defaults: a new POP3 account creates no mailbox types through getDefaultTypes.
         */
        public final static int[] NO_TYPES = new int[0];
        public final static int[] ALL_TYPES = {
                0, 3, 5, 6, 257, 4
        };

        private Pop3Account(IAccountMeta meta, HostAuth hostAuth) {
            super(meta, hostAuth);
            // The base constructor has already built the worker, and listener was initialized
            // after super returned, so it can be registered here.
            setObserver(listener);
        }

        @Override
        protected void createWorker() {
            worker = new AccountWorker(this, new SyncFactory());
        }

        @Override
        public boolean supportsPushSync() {
            return false;
        }

        @Override
        public int[] getDefaultTypes() {
            return NO_TYPES;
        }

        @Override
        public int[] getSupportedTypes() {
            return ALL_TYPES;
        }

        @Override
        public void onStartSync() {
            // Do nothing
        }

        /**
         * Polls only the inbox, and only when it exists.
         */
        @Override
        public void onStopSync() {
            Mailbox inbox = findInbox();
            if (inbox != null) {
                getWorker().startPolling(Collections.singletonList(inbox));
            }
        }

        @Override
        public boolean isValid() {
            return false;
        }

        /**
         * After any task finishes, releases the cached POP3 session once the worker has no pending
         * jobs.
         */
        private TaskListener listener = new TaskListener.EmptyTaskListener() {
            @Override
            public void onFinished(Task task, Task.TaskResult result) {
                super.onFinished(task, result);
                if (worker.pendingJobCount() == 0) {
                    SessionCache.release(Pop3Account.this);
                }
            }
        };
    }

    /**
     * EAS account: push, provisioning, certificate checks, server search and out-of-office
     * settings go through an EAS client.
     */
    public static class EasAccount extends Account2 implements Folder.RemoteFolder {
        public final static int[] BASE_TYPES = {
                3
        };
        public final static int[] EXTENDED_BASE_TYPES = {
                3, 257, 4
        };

        private EasAccount(IAccountMeta meta, HostAuth hostAuth) {
            super(meta, hostAuth);
        }

        @Override
        protected void createWorker() {
            worker = new AccountWorker(this, new EasJobFactory());
        }

        /**
         * Push needs a parsed protocol version of at least 140.
         */
        @Override
        public boolean supportsPushSync() {
            return ProtocolVersion.parse(getProtocolVersion()) >= 140;
        }

        @Override
        public int[] getDefaultTypes() {
            return BASE_TYPES;
        }

        @Override
        public int[] getSupportedTypes() {
            return EXTENDED_BASE_TYPES;
        }

        /**
         * Starts push only at provision status 0 and once the worker exists; onStopSync follows
         * the same guard for polling.
         */
        @Override
        public void onStartSync() {
            if (getAttempts() == 0 && getWorker() != null) {
                getWorker().startPush(getPushMailboxes());
            }
        }

        @Override
        public void onStopSync() {
            if (getAttempts() == 0 && getWorker() != null) {
                getWorker().startPolling(getPushMailboxes());
            }
        }

        /**
         * Server search needs a parsed protocol version of at least 120 and the Search capability.
         */
        @Override
        public boolean isValid() {
            return ProtocolVersion.parse(getProtocolVersion()) >= 120
                    && hasCapability("Search");
        }

        /**
         * Runs the local check first. When it fails and server validation is requested, supported
         * and given non-empty certs, the server check runs on the serial executor at UI priority
         * and reports (result, true). Otherwise the local result is passed on with false.
         */
        @Override
        public void validateCertChain(final X509Certificate[] certs, final Folder.StateListener listener, final boolean bServerValidate) {
            super.validateCertChain(certs, new Folder.StateListener() {
                @Override
                public void onResult(boolean valid, boolean unused) {
                    final boolean needCheckOnServer = bServerValidate && supportsCertValidation() && certs != null && certs.length > 0;
                    if (!valid && needCheckOnServer) {
                        TaskExecutor.executeSerial(new Runnable() {
                            @Override
                            public void run() {
                                EasClient client = (EasClient) SyncJobFactory.createSyncJob(EasAccount.this, false);
                                boolean valid = EasAccountUtils.isCertChainValid(client, EasAccount.this, certs);
                                if (Logger2.DEBUG) {
                                    Logger2.info("EasAccount", "isCertChainValid() server auth result:" + valid);
                                }
                                listener.onResult(valid, true);
                            }
                        }, Task.TaskPriority.UI);
                    } else {
                        listener.onResult(valid, false);
                    }

                }
            }, bServerValidate);
        }

        /**
         * Fetches the alias's certificates in the background through an EAS client, then verifies
         * the chain in onPostExecute. The callback runs in every case, even when nothing was
         * fetched or verification failed.
         */
        public void installCertificate(final String alias, final Runnable callback) {
            new BackgroundTask<Void, Void, List<X509Certificate>>() {
                @Override
                protected List<X509Certificate> doInBackground(Void... args) {
                    EasClient client = (EasClient) SyncJobFactory.createSyncJob(EasAccount.this, false);
                    return EasAccountUtils.getCertificates(client, alias);
                }

                @Override
                protected void onPostExecute(List<X509Certificate> certificates) {
                    super.onPostExecute(certificates);
                    if (certificates != null && !certificates.isEmpty()) {
                        if (!SecurityFacade.getInstance().verifyChain(certificates, alias)) {
                            Logger2.info(Logger2.LogCategory.ENTITY, "install certificate failed!");
                        }
                    }
                    callback.run();
                }
            }.execute(new Void[0]);
        }

        @Override
        public void post(String alias, Runnable callback) {
            installCertificate(alias, callback);
        }

        @SneakyThrows
        public void syncWithRetries() {
            int retries = 0;
            while (true) {
                try {
                    EasClient easClient = (EasClient) SyncJobFactory.createSyncJob(this, false);
                    boolean found = false;
                    // When Settings is available, the account address is kept if the server lists
                    // it; otherwise the primary SMTP address is adopted, then the first listed
                    // one. found records whether an address was matched or adopted.
                    if (supportsSettings()) {
                        UserInfo userInfo = easClient.getUserInfo();
                        for (String address : userInfo.getEmailAddresses()) {
                            if (TextUtils2.contentEquals(address, getEmailAddress())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            if (!TextUtils2.isEmpty(userInfo.getPrimarySmtpAddress())) {
                                setEmailAddress(userInfo.getPrimarySmtpAddress());
                                found = true;
                            } else if (!userInfo.getEmailAddresses().isEmpty()) {
                                setEmailAddress(userInfo.getEmailAddresses().get(0));
                                found = true;
                            }
                        }
                    }
                    if (supportsResolveRecipients()) {
                        EasAccountUtils.updateAccountInfo(this, easClient, found);
                    }
                } catch (ItemStatus e) {
                    if (requestProvision(false)) {
                        continue;
                    }
                } catch (SearchStatus e) {
                    // Runs a forced provision, but the loop does not retry afterwards.
                    requestProvision(true);
                } catch (BaseStatus e) {
                    if (requestProvision(false)) {
                        continue;
                    }
                } catch (ProtocolException2 e) {
                    throw e;
                } catch (RedirectException e){
                    // Follows up to two redirects, taking the host from the Location value; the
                    // third redirect ends the loop. An invalid URI is logged and also ends it.
                    retries++;
                    if (retries < 3) {
                        try{
                            getHostAuth().setRecvAddress(new URI(e.getLocation()).getHost());
                            continue;
                        }catch (URISyntaxException ex){
                            Logger2.warn(Logger2.LogCategory.JOB, "redirect url is not valid : " + e.getLocation());
                        }
                    }
                }catch (Throwable t) {
                    Logger2.error(Logger2.LogCategory.EAS, t.toString());
                }
                return;
            }
        }

        @Override
        public void clearPending() {
            syncWithRetries();
        }

        /**
         * Throws the provisioning error when there is one; otherwise returns whether provisioning
         * succeeded.
         */
        @SneakyThrows
        private boolean requestProvision(boolean force) {
            ProvisionHelper.ProvisionResult result = new ProvisionHelper(this).provision(force);
            if (result.getError() != null) {
                throw result.getError();
            }
            return result.getSuccess();
        }

        public boolean hasSearchCapability() {
            return hasCapability("Search");
        }

        @Override
        public boolean hasPending() {
            return hasSearchCapability();
        }

        /**
         * Runs only when no provisioning run is in progress and the provision status is 0.
         * Otherwise the listener gets a null result at once and null is returned.
         */
        @Override
        public Folder.SearchHandle search(String query, int offset, int count, boolean isRefresh, Folder.FolderListener listener) {
            ContentDownloadTask task = null;
            if (!isSyncInProgress() && getAttempts() == 0) {
                task = new ContentDownloadTask(this, query, offset, count, isRefresh, listener);
                task.start();
            } else if (listener != null) {
                listener.onSearchResult(query, null);
            }
            return task;
        }

        /**
         * A policy value of 0 or more wins; otherwise the stored value, or -1. Example: a policy
         * of 0 gives 0, while a policy of -1 with 2048 stored gives 2048.
         */
        @Override
        public int getMaxAttachmentSize() {
            SecurityPolicy policy = getSecurityPolicy();
            return policy != null && policy.getMaxAttachmentSize() >= 0 ? policy.getMaxAttachmentSize() : Defaults.firstNonNull(getAccountMeta().getMaxAttachmentSize(), -1);
        }

        /**
         * Stored only while no policy limit applies, matching the getter.
         */
        @Override
        public void setMaxAttachmentSize(int maxAttachmentSize) {
            SecurityPolicy policy = getSecurityPolicy();
            if (policy == null || policy.getMaxAttachmentSize() < 0) {
                getAccountMeta().setMaxAttachmentSize(maxAttachmentSize);
            }
        }

        /**
         * Reads the out-of-office settings on the prioritized executor at UI priority; without
         * Settings support the task throws EasException. The task reports success unless a cancel
         * was requested.
         */
        @Override
        public TaskStatusChecker load(final boolean setOOFupdate, final Folder.RemoteFolder.RemoteFolderCallback callback) {
            RemoteTask fetchJob = new RemoteTask(this, callback) {
                @Override
                protected boolean execute() throws EasException, EasException2.EasParseException, StoreException, UnsupportedEncodingException {
                    if (EasAccount.this.supportsSettings()) {
                        setResult(((EasClient) getClient()).getOutOfOffice(setOOFupdate));
                    } else {
                        throw new EasException("Command 'Gettings(OOF)' is unsupported");
                    }
                    return !isCancelRequested();
                }
            };
            TaskExecutor.executePrioritized(fetchJob, Task.TaskPriority.UI, true);
            return new TaskStatusChecker(fetchJob);
        }

        /**
         * Writes the given settings through the same task shape; the result is set before the
         * server call.
         */
        @Override
        public TaskStatusChecker save(final SyncState syncState, final Folder.RemoteFolder.RemoteFolderCallback callback) {
            RemoteTask fetchJob = new RemoteTask(this, callback) {
                @Override
                protected boolean execute() throws EasException, EasException2.EasParseException, StoreException, UnsupportedEncodingException {
                    if (EasAccount.this.supportsSettings()) {
                        setResult(syncState);
                        ((EasClient) getClient()).setOutOfOffice(syncState);
                    } else {
                        throw new EasException("Command 'Settings(OOF)' is unsupported");
                    }
                    return !isCancelRequested();
                }
            };
            TaskExecutor.executePrioritized(fetchJob, Task.TaskPriority.UI, true);
            return new TaskStatusChecker(fetchJob);
        }
    }
}

/*
 * Abstract base for a mail account whose settings live in an AccountMeta, saved together with a
 * HostAuth and an optional Policy. The EAS, IMAP and POP3 subclasses choose the worker's job
 * factory and how push and polling start. It keeps a two-level mailbox tree, a conversation
 * manager, pending upsync operations and messages tracked per mailbox. Most setters write the meta
 * and call saveAndNotify. Deletion is asynchronous: delete flags the account, then Account$1 and
 * Account$2 finish on executors and report through the callback.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IBaseAccount;
import android.text.TextUtils;
import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.api.job.JobObserver;
import com.eldaren.email.api.model.AccountObserver;
import com.eldaren.email.api.model.EntityCollection;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IConversation;
import com.eldaren.email.api.model.IHostAuth;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.IPolicy;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.model.SearchHandler;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.model.search.FieldQuery;
import com.eldaren.email.api.model.search.MessageField;
import com.eldaren.email.api.protocol.SearchParams;
import com.eldaren.email.api.utils.MailboxUtils;
import com.eldaren.email.exchange.eas.Eas;
import com.eldaren.email.job.eas.EasProvisionEnforcer;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.meta.AccountMeta;
import com.eldaren.email.model.meta.MailboxMeta;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.platform.index.IndexUtility;
import com.eldaren.email.platform.persistence.Persistence;
import com.eldaren.email.platform.security.SecurityUtility;
import com.eldaren.email.protocol.data.AccountData;
import com.eldaren.email.protocol.data.MailboxData;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.utils.DataToMetaUtils;
import com.eldaren.email.utils.concurrent.JadeExecutor;
import com.eldaren.email.mailutil.AccountNames;
import com.eldaren.email.utils.model.AttachmentUtils;
import com.eldaren.email.utils.model.BodyUtilities;
import com.eldaren.email.worker.Worker;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.api.job.SearchGalJobHandler;
import com.eldaren.email.api.job.SearchGalJobHandler$SearchGalCallback;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.commandstatus.ProvisionNeededException;
import com.eldaren.email.exchange.eas.commandstatus.ProvisionRequiredException;
import com.eldaren.email.exchange.eas.commandstatus.WipeDeviceRequiredException;
import com.eldaren.email.exchange.eas.httpstatus.RedirectException;
import com.eldaren.email.exchange.eas.searchgal.SearchGalParams;
import com.eldaren.email.exchange.eas.validate.GetUserInfoResult;
import com.eldaren.email.job.ClientFactory;
import com.eldaren.email.job.eas.EasJobFactory;
import com.eldaren.email.job.eas.EasLightCommand;
import com.eldaren.email.job.eas.EasSearchGalJob;
import java.net.URI;
import java.net.URISyntaxException;
import lombok.SneakyThrows;
import com.eldaren.email.imap.ImapConnectionManager;
import com.eldaren.email.job.imap.ImapJobFactory;
import com.eldaren.email.protocol.ConnectionInfo;
import com.eldaren.email.job.pop.Pop3JobFactory;

public abstract class Account extends EntityBase<AccountObserver> implements IAccount{
    private static final String TAG = Account.class.getSimpleName();
    /**
     * Holds only top-level mailboxes, ordered by Mailbox.comparator. Children hang off their
     * parent and are reached through getSubscribedMailboxes or findChildById.
     */
    private final EntityCollection<Mailbox> mailboxes = new EntityCollection<Mailbox>(Mailbox.comparator);
    private final ConversationManager conversationManager = new ConversationManager(this);
    /**
     * Pending upsync operations. Every access synchronizes on this set, and being a HashSet it
     * keeps one copy of equal operations.
     */
    private final Collection<Operation> operations = new HashSet<Operation>();
    private final AccountMeta meta;
    protected Worker worker;
    private HostAuth hostAuth;
    private Policy policy;
    /**
     * Messages tracked per mailbox, guarded by synchronizing on the map. untrackMessage drops a
     * key when its set empties, so no key maps to an empty collection.
     */
    private final Map<Mailbox, Collection<Message>> messagesByMailbox = new HashMap<Mailbox, Collection<Message>>();
    /**
     * Serializes the read-modify-write of the meta pending count in addPendingCount,
     * setOutgoingPort and reset.
     */
    private Lock lock2 = new ReentrantLock();
    /**
     * Mailbox types that ensureDefaultMailboxes adds when isDefault() is true, which is for a POP3
     * host auth. imapFolderTypes is used for an IMAP host auth, and commonFolderTypes for every
     * account.
     */
    public static final int[] easFolderTypes = { 6, 3, 5 };
    public static final int[] imapFolderTypes = { 3, 5 };
    private static final int[] commonFolderTypes = { 0, 257, 4 };

    /**
     * Static bridges that let Account$1 and Account$2 reach the private teardown methods.
     */
    static void resetAccount(Account account) {
        account.clearAccountState();
    }

    static void removeAccountData(Account account, IAccount.DeleteCallBack callback) {
        account.deleteAccountData(callback);
    }

    @Override
    public IBaseMailbox getDefaultMailbox() {
        return getInboxMailbox();
    }

    @Override
    public IMailbox getMailbox(long i) {
        return findMailboxById(i);
    }

    @Override
    public IMailbox getMailboxByName(String name) {
        return findMailboxByName(name);
    }

    @Override
    public IMailbox getMailboxOfType(int type) {
        return findMailboxByType(type);
    }

    /**
     * Returns the first mailbox of type 4, the same lookup as findDraftsMailbox. getDefaultMailbox
     * and getInboxMailbox look for type 0 instead.
     */
    @Override
    public IMailbox getInbox() {
        return findDraftsMailbox();
    }

    @Override
    public IHostAuth getIncomingAuth() {
        return getHostAuthInfo();
    }

    @Override
    public IPolicy getPolicy() {
        return getCurrentPolicy();
    }

    /**
     * The entity counts as already persisted only when the meta id is set and positive.
     * createWorker runs here, before subclass field initializers and constructor bodies, so an
     * override may only assign worker. Pop3Account registers its observer after this returns.
     */
    Account(AccountMeta meta, HostAuth auth){
        super(meta.getId() != null && meta.getId() > 0L);
        this.meta = meta;
        this.hostAuth = auth;

        createWorker();
    }

    /**
     * Builds a fresh meta: the email, the resolved display name when one is found, auto sync on,
     * and sync interval -2, which getSyncInterval later resolves to the inbox position. IMAP sets
     * bit 0x800 on the flags, treating unset flags as 0. EAS gets lookback -2 and other protocols
     * get DEFAULT_SYNC_DAYS.
     */
    public static Account createAccount(String email, HostAuth auth){
        AccountMeta meta = new AccountMeta();
        meta.setEmailAddress(email);
        String name = AccountNames.resolveAccountName(email);
        if (null != name)
            meta.setDisplayName(name);
        meta.setAutoSyncEnabled(true);
        meta.setSyncInterval(-2);

        final boolean isImap = auth.isImapProtocol();
        if (isImap)
            meta.setFlags(ModelConstants.firstNonNull(meta.getFlags(), 0) | 0x800);

        final boolean isEas = auth.isEasProtocol();
        if (isEas){
            meta.setSyncLookback(-2);
        }else{
            // String.valueOf of an int is never null and parses back to the same number, so the
            // lookback always ends up as DEFAULT_SYNC_DAYS.
            String syncInterval = String.valueOf(ModelConstants.DEFAULT_SYNC_DAYS);
            if (null != syncInterval){
                try{
                    meta.setSyncLookback(Integer.parseInt(syncInterval));
                }catch (NumberFormatException e){
                    e.printStackTrace();
                    meta.setSyncLookback(ModelConstants.DEFAULT_SYNC_DAYS);
                }
            }
        }

        return createAccountFromMeta(meta, auth);
    }

    /**
     * Protocols are tested in the order EAS, IMAP, POP3. A host auth that matches none throws
     * InvalidParameterException with the login in the message.
     */
    public static Account createAccountFromMeta(AccountMeta meta, HostAuth auth){
        if (auth.isEasProtocol()){
            return new EasAccount(meta, auth);
        }else if (auth.isImapProtocol()){
            return new ImapAccount(meta, auth);
        } else if (auth.isPop3Protocol()){
            return new Pop3Account(meta, auth);
        } else {
            throw new InvalidParameterException("Unknown account type, HostAuth{" + auth.getLogin() + "}");
        }
    }

    /**
     * Mailboxes, children included, are released before the top-level list is cleared.
     * getSubscribedMailboxes reads that list and would find nothing afterwards.
     */
    private void clearAccountState(){
        for (Mailbox mailbox : getSubscribedMailboxes()){
            mailbox.release();
        }

        conversationManager.clear();
        mailboxes.clear();

        clearObservers();
    }

    /**
     * Rebuilds the tree from stored mailboxes in two passes: first an id map, so a parent is found
     * wherever it sits in the list, then the linking. A parent id of -1, or one absent from the
     * list, makes the mailbox top-level. Example: [A id 5 parent 2, B id 2 parent -1] puts B at
     * top level with A as its child. Nothing is persisted, and observers get one onMailboxesAdded
     * with the whole list.
     */
    void loadMailboxes(List<Mailbox> mailboxList){
        Map<Long, Mailbox> mailboxMap = new HashMap<Long, Mailbox>();
        for (Mailbox mailbox : mailboxList){
            mailboxMap.put(mailbox.getId(), mailbox);
        }

        //rebuild mailbox tree.
        for (Mailbox mailbox : mailboxList){
            mailbox.attachAccount(this);
            long parentId = mailbox.getParentIdValue();
            if (parentId == -1){
                mailbox.setParent(null);
                mailboxes.add(mailbox);
            }else{
                Mailbox parent = mailboxMap.get(parentId);
                if (parent != null){
                    mailbox.setParent(parent);
                    parent.addChild(mailbox);
                }else{
                    mailbox.setParent(null);
                    mailboxes.add(mailbox);
                }
            }
        }

        notifyMailboxesAdded(new ArrayList<IMailbox>(mailboxList));
    }

    /**
     * Each mailbox goes through attachMailbox, which skips ones already known and attaches a
     * listed parent before its child.
     */
    public void addMailboxes(List<Mailbox> mailboxes){
        for (Mailbox mailbox : mailboxes){
            attachMailbox(mailbox, mailboxes);
        }
    }

    /**
     * Collects the wanted types: 6, 3, 5 for POP3 (isDefault), 3, 5 for IMAP
     * (isNotificationEnabled), nothing extra for EAS, then 0, 257, 4 for all. Each type with no
     * existing mailbox is created with flag defaults and the account sync interval, sync-enabled
     * only for 0, 65 and 66. It is added with addMailbox, which persists it. Example: an IMAP
     * account holding only type 0 gains 3, 5, 257 and 4.
     */
    public void ensureDefaultMailboxes(){
        List<Integer> mailboxTypes = new ArrayList<Integer>();
        if (isDefault()){
            for (int t : easFolderTypes){
                mailboxTypes.add(t);
            }
        } else if (isNotificationEnabled()){
            for (int t : imapFolderTypes){
                mailboxTypes.add(t);
            }
        }
        for (int t : commonFolderTypes) {
            mailboxTypes.add(t);
        }
        for (int mailboxType : mailboxTypes){
            if (findMailboxByType(mailboxType) == null){
                MailboxData mailboxData = Mailbox.createMailboxData(mailboxType);
                applyMailboxDefaults(mailboxData);

                mailboxData.setSyncInterval(getSyncInterval());
                mailboxData.setSyncEnabled(isDefaultSyncType(mailboxData.getType()));

                addMailbox(Mailbox.fromData(mailboxData));
            }
        }
    }

    /**
     * Flags start as the type, or -1 when it is unset. A type other than 2 and not above 64 gets
     * 0x48 ORed in, and a push type then gets 0x10 on top of whatever flags holds. Example: type 3
     * gives 3 | 0x48 = 0x4B, or 0x5B if it is also a push type. Type 257 keeps its flags unless it
     * is a push type.
     */
    private void applyMailboxDefaults(MailboxData mailboxData) {
        int flags = ModelConstants.firstNonNull(mailboxData.getType(), -1);

        if (flags != 2 && flags <= 64) {
            flags |= 0x48;
            mailboxData.setFlags(flags);
        }
        if (MailboxUtils.isPushType(mailboxData.getType())) {
            mailboxData.setFlags(flags | 0x10);
        }
    }

    /**
     * True only for types 0, 65 and 66; every other type falls through as false.
     */
    private boolean isDefaultSyncType(int type) {
        boolean isDefaultType = false;

        switch (type){
            case 0:
            case 65:
            case 66:
                isDefaultType = true;
        }

        return isDefaultType;
    }

    /**
     * Skips a mailbox whose id is known, or whose server id equals an existing mailbox's info
     * name. When a parent server id is given, the parent is looked up in the incoming list and
     * attached first by recursion, or else found among existing mailboxes. With a parent found the
     * mailbox becomes its child; otherwise addMailbox adds it at top level and persists it.
     */
    private void attachMailbox(Mailbox mailbox, List<Mailbox> mailboxes){
        if (mailbox.getId() != -1 && findMailboxById(mailbox.getId()) != null){
            return;
        }


        if (findMailboxByName(mailbox.getServerId()) != null){
            return;
        }

        boolean isParentNameValid = !TextUtils.isEmpty(mailbox.getParentServerId());
        Mailbox parent = null;
        if (isParentNameValid){
            parent = findMailboxInList(mailbox.getParentServerId(), mailboxes);
            if (parent != null){
                attachMailbox(parent, mailboxes);
            }
            if (parent == null){
                parent = findMailboxInList(mailbox.getParentServerId(), getSubscribedMailboxes());
            }
        }

        if (parent == null){
            addMailbox(mailbox);
        }else{
            parent.addChild(mailbox);
        }
    }

    /**
     * Returns the first mailbox whose server id equals name. A null list or an empty name returns
     * null.
     */
    private Mailbox findMailboxInList(String name, List<Mailbox> l){
        Mailbox mailbox = null;
        if (l == null)
            return  mailbox;
        if (!TextUtils.isEmpty(name)){
            for (Mailbox _mailbox : l){
                if (_mailbox != null && name.equals(_mailbox.getServerId())){
                    mailbox = _mailbox;
                    break;
                }
            }
        }
        return mailbox;
    }

    /**
     * Each observer is called inside its own try, so one that throws is logged and the rest are
     * still notified. The other notify methods follow the same pattern.
     */
    void notifyMailboxAdded(Mailbox mailbox){
        for(AccountObserver observer : getObservers()){
            try{
                observer.onMailboxAdded(mailbox);
            } catch (Throwable t) {
                LogUtils.logException(LogUtils.LogCategory.ENTITY, t, "Error occurred when notify add mailbox! %s", t.getMessage());
            }
        }
    }

    void notifyMailboxesAdded(final List<IMailbox> mailbox) {
        for(AccountObserver observer : getObservers()){
            try{
                observer.onMailboxesAdded(mailbox);
            } catch (Throwable t) {
                LogUtils.logException(LogUtils.LogCategory.ENTITY, t, "Error occurred when notify add mailbox! %s", t.getMessage());
            }
        }
    }

    void notifyMailboxDeleted(Mailbox mailbox){
        for(AccountObserver observer : getObservers()) {
            try {
                observer.onMailboxRemoved(mailbox);
            } catch (Throwable t) {
                LogUtils.logException(LogUtils.LogCategory.ENTITY, t, "Error occurred when notify delete mailbox! %s", t.getMessage());
            }
        }
    }

    void notifyAttachmentAdded(IAttachment attachment){
        for(AccountObserver observer : getObservers()) {
            try {
                observer.onAttachmentChanged(attachment);
            } catch (Throwable t) {
                LogUtils.logException(LogUtils.LogCategory.ENTITY, t, "Error occurred when notify add attachment! %s", t.getMessage());
            }
        }
    }

    void notifyAttachmentDeleted(IAttachment attachment){
        for(AccountObserver observer : getObservers()) {
            try {
                observer.onAttachmentRemoved(attachment);
            } catch (Throwable t) {
                LogUtils.logException(LogUtils.LogCategory.ENTITY, t, "Error occurred when notify delete attachment! %s", t.getMessage());
            }
        }
    }

    @Override
    public void addJobObserver(JobObserver observer){
        getWorker().addObserver(observer);
    }

    /**
     * An unset id reads as ModelConstants.INVALID_ID.
     */
    @Override
    public Long getId(){
        return ModelConstants.firstNonNull(meta.getId(), ModelConstants.INVALID_ID);
    }

    @Override
    public void setId(long id){
        meta.setId(id);
    }

    /**
     * Saves happen only while flag 16 is clear and the united account contains this account.
     * delete sets flag 16 first, so later saves stop writing.
     */
    @Override
    protected boolean shouldPersist() {
        return !hasFlag(16) && ((UnitedAccountImpl)(UnitedAccount.getInstance())).containsAccount(this);
    }

    @Override
    protected void beforeSave() {
        meta.setHostAuthId(hostAuth.getId());
        if (null != policy){
            meta.setPolicyId(policy.getId());
        }
    }

    /**
     * Host auth and policy get ids and are saved first, so beforeSave can copy those ids into the
     * meta. The meta is then updated or inserted depending on isPersisted.
     */
    @Override
    protected void doSave() {
        hostAuth.assignIdIfNeeded();
        hostAuth.saveNow();

        if (null != policy){
            policy.assignIdIfNeeded();
            policy.saveNow();
        }

        beforeSave();

        if (isPersisted()){
            Persistence.getPersistenceManager().getAccountDao().update(meta);
        }else{
            Persistence.getPersistenceManager().getAccountDao().insert(meta);
        }
    }

    /**
     * getAllMailboxes yields only top-level mailboxes, so this loop does not save child mailboxes.
     */
    @Override
    protected void afterSave() {
        for (Mailbox mailbox : getAllMailboxes()){
            mailbox.saveNow();
        }
    }

    @Override
    protected void doDelete() {
        Persistence.getPersistenceManager().getAccountDao().delete(meta);
    }



    /**
     * Sets flag 16 through setRetentionDays, which ORs bits in, then queues Account$1 at EMERGENCY
     * priority and returns. The outcome arrives only through the callback.
     */
    @Override
    public void delete(final IAccount.DeleteCallBack callback) {
        setRetentionDays(16);

        JadeExecutor.executeSerial(new Account$1(this, callback), Job.Priority.EMERGENCY);
    }

    /**
     * Removes the account, its policy meta (null when there is none) and its host auth meta in one
     * persistence call. On success the body and attachment folders and the search index are
     * deleted; failures there are logged but not fatal, and Account$2 finishes in the background.
     * On failure the callback gets onDeleteFailed.
     */
    private void deleteAccountData(final IAccount.DeleteCallBack callback) {
        boolean succeeded;
        try {
            Persistence.getPersistenceManager().deleteAccount(getId(), getAccountMeta(), getCurrentPolicy() == null ? null : getCurrentPolicy().getMeta(), getHostAuthInfo().getMeta());
            succeeded = true;
        } catch (Throwable t) {
            LogUtils.logWarning("JadeMail", t, "Failed to delete  account.");
            succeeded = false;
        }

        if (succeeded) {
            try {
                deleteBodyFiles();

                deleteAttachmentFiles();

                IndexUtility.getInstance().deleteAccountIndex(this);
            } catch (Throwable t) {
                // Still success
                LogUtils.logWarning("JadeMail", t, "Failed to delete  folder or delete index data.");
            }

            Configurations.getInstance().runInBackground(new Account$2(this, callback));

        } else {
            // Clears flag 16, which delete set, so shouldPersist can allow saves again;
            // setIncomingPort clears the given bits.
            if (hasFlag(16)) {
                setIncomingPort(16);
            }
            if (callback != null) {
                callback.onDeleteFailed();
            }
        }
    }

    public void stopMailboxes(){
        for (Mailbox mailbox : getSubscribedMailboxes()){
            mailbox.stopSync();
        }
    }

    private void deleteBodyFiles() throws IOException{
        FileUtils.deleteDirectory(BodyUtilities.getBodyDir(getId()));
    }

    private void deleteAttachmentFiles() throws IOException {
        FileUtils.deleteDirectory(AttachmentUtils.getAttachmentDir(getId()));
    }

    /**
     * Called from the base constructor; see the ordering note there.
     */
    protected abstract void createWorker();

    public abstract boolean supportsPush();

    public abstract void startPush();

    public abstract void startPolling();

    @Override
    protected  void beforeDelete(){
        clearObservers();
    }

    int getAccountFlags(){
        return ModelConstants.firstNonNull(meta.getAccountFlags(), -1);
    }

    void setAccountFlags(int flags){
        meta.setAccountFlags(flags);
        saveAndNotify();
    }

    /**
     * A mailbox whose server id already matches an existing info name is ignored. Position 0
     * becomes -2. The mailbox is forced to top level and persisted to obtain an id before it joins
     * the list and observers are told.
     */
    public void addMailbox(Mailbox mailbox) {
        if (findMailboxByName(mailbox.getServerId()) == null){
            if (0 == mailbox.getPosition()) {
                mailbox.setPosition(-2);
            }
            mailbox.attachAccount(this);
            mailbox.setParent(null);
            mailbox.persistAndGetId();

            mailboxes.add(mailbox);

            notifyMailboxAdded(mailbox);
        }
    }

    void removeMailbox(Mailbox mailbox){
        mailboxes.remove(mailbox);

        notifyMailboxDeleted(mailbox);
    }

    @Override
    public Collection<Mailbox> getAllMailboxes(){
        return mailboxes.getAll();
    }

    /**
     * Flattens two levels only: each top-level mailbox followed by its direct children, with
     * grandchildren excluded. Each call returns a new list, so callers such as
     * ImapAccount.startPolling may change it.
     */
    @Override
    public List<Mailbox> getSubscribedMailboxes(){
        List<Mailbox> results = new ArrayList<Mailbox>();
        for (Mailbox mailbox : getAllMailboxes()){
            results.add(mailbox);
            results.addAll(mailbox.getChildren());
        }
        return results;
    }

    public List<Mailbox> getNamedMailboxes(){
        List<Mailbox> results = new ArrayList<Mailbox>();
        for (Mailbox mailbox : getSubscribedMailboxes()){
            if (!TextUtils.isEmpty(mailbox.getServerId())){
                results.add(mailbox);
            }
        }
        return results;
    }

    /**
     * Top-level folders are collected. Children are added whenever their parent, not the child,
     * reports isFolder.
     */
    @Override
    public List<Mailbox> getFolders(){
        ArrayList<Mailbox> folders = new ArrayList<Mailbox>();
        for (Mailbox mailbox : getAllMailboxes()){
            if (mailbox.isFolder()){
                folders.add(mailbox);
            }
            for (Mailbox subMailbox : mailbox.getChildren()){
                if (mailbox.isFolder())
                    folders.add(subMailbox);
            }
        }
        return folders;
    }

    public List<Mailbox> getSyncableMailboxes() {
        List<Mailbox> results = new ArrayList<Mailbox>();
        for (Mailbox mailbox : getSubscribedMailboxes()){
            if (mailbox.isSyncable()){
                results.add(mailbox);
            }
        }
        return results;
    }

    @Override
    public List<Mailbox> getMailboxesByType(int type){
        List<Mailbox> mailboxes = new ArrayList<Mailbox>();
        for (Mailbox mailbox : getSubscribedMailboxes()){
            if (mailbox.getType() == type){
                mailboxes.add(mailbox);
            }
        }
        return mailboxes;
    }

    /**
     * Looks in the top-level collection first, then asks each top-level mailbox's findChildById
     * and stops at the first hit.
     */
    public Mailbox findMailboxById(long mailboxId){
        Mailbox mailbox = mailboxes.getById(mailboxId);

        if (mailbox == null){
            for (Mailbox _mailbox : getAllMailboxes()){
                mailbox = _mailbox.findChildById(mailboxId);
                if (null != mailbox)
                    break;
            }
        }
        return mailbox;
    }

    /**
     * Matches serverId against each subscribed mailbox's info name, not its server id. An empty or
     * null argument returns null.
     */
    public Mailbox findMailboxByName(String serverId){
        Mailbox mailbox = null;
        if (!TextUtils.isEmpty(serverId)){
            for (Mailbox _mailbox: getSubscribedMailboxes()) {
                if (serverId.equals(_mailbox.getInfo().getName())) {
                    mailbox = _mailbox;
                    break;
                }
            }
        }
        return mailbox;
    }

    /**
     * Returns the first match in getSubscribedMailboxes order, so a top-level mailbox wins over a
     * child of the same type; returns null when none exists.
     */
    public Mailbox findMailboxByType(int type){
        for (Mailbox _mailbox : getSubscribedMailboxes()){
            if (_mailbox.getType() == type){
                return _mailbox;
            }
        }

        return null;
    }

    public Mailbox getInboxMailbox() {
        return findMailboxByType(0);
    }

    public Mailbox findDraftsMailbox(){
        return findMailboxByType(4);
    }

    /**
     * Collects messages from all subscribed mailboxes except those of type 8.
     */
    @Override
    public List<Message> getMessages(){
        List<Message> messages = new ArrayList<Message>();
        for (Mailbox mailbox : getSubscribedMailboxes()){
            if (mailbox.getType() != 8){
                messages.addAll(mailbox.getMessages());
            }
        }
        return messages;
    }

    /**
     * Only top-level mailboxes are scanned here.
     */
    public Message findMessageById(long messageId){
        Message message = null;
        for (Mailbox mailbox : getAllMailboxes()){
            message = mailbox.findMessageById(messageId);
            if (null != message){
                break;
            }
        }
        return message;
    }

    /**
     * An EntityNotFoundException from one mailbox is ignored and the search moves to the next.
     * Returns null if no mailbox has the message.
     */
    public IMessage findMessageByServerId(String serverId){
        IMessage message = null;
        for(Mailbox mailbox : getAllMailboxes()){
            try {
                message = mailbox.findMessageByServerId(serverId);
                if(message != null) {
                    break;
                }
            } catch (EntityNotFoundException enfe) {
                //pass
            }
        }

        return message;
    }

    public Conversation getConversationById(long conversationId){
        return conversationManager.getConversation(conversationId);
    }

    public IConversation getConversation(long conversationId, Mailbox mailbox){
        return conversationManager.getConversationInMailbox(conversationId, mailbox);
    }

    @Override
    public List<Attachment> getAttachments(){
        List<Attachment> attachments = new ArrayList<Attachment>();
        for (Mailbox mailbox : getSubscribedMailboxes()){
            attachments.addAll(mailbox.getAttachments());
        }
        return attachments;
    }

    /**
     * The snapshot is taken under the set's lock. Operations with an empty detail are left out,
     * here and in getPendingOperations.
     */
    public List<String> getPendingOperationIds(){
        List<String> opIds = new ArrayList<String>();
        synchronized (operations){
            for (Operation op : operations) {
                if (!TextUtils.isEmpty(op.getDetail()))
                    opIds.add(op.getDetail());
            }
        }
        return opIds;
    }

    public List<Operation> getPendingOperations(){
        synchronized (operations){
            List<Operation> ops = new ArrayList<Operation>();
            for (Operation op : operations){
                if (!TextUtils.isEmpty(op.getDetail()))
                    ops.add(op);
            }
            return ops;
        }
    }

    /**
     * Adds and persists the operation under the set's lock. Unless isDefault (POP3), it also marks
     * the detail as pending in the origin mailbox. The upsync request happens outside the lock and
     * is skipped in test mode.
     */
    public void addOperation(Operation op){
        synchronized (operations){
            operations.add(op);
            op.persistAndGetId();

            if (!isDefault() && !TextUtils.isEmpty(op.getDetail())){
                op.getOriginMailbox().markKeyPending(op.getDetail());
            }
        }

        if (!LogUtils.TEST_MODE)
            getWorker().requestUpSync();
    }

    /**
     * Reverses addOperation, all under the lock: unmarks the pending key, drops the operation,
     * then submits it.
     */
    public void removeOperation(Operation op){
        synchronized (operations){
            if (!isDefault() && !TextUtils.isEmpty(op.getDetail())){
                op.getOriginMailbox().unmarkKeyPending(op.getDetail());
            }
            operations.remove(op);
            op.submit();
        }
    }

    /**
     * Returns a copy: a new map and a new list per mailbox, though the Message objects are shared.
     * Tracking is not cleared.
     */
    public Map<Mailbox, Collection<Message>> markPersisted() {
        synchronized (messagesByMailbox) {
            Map<Mailbox, Collection<Message>> messageByMailbox = new HashMap<Mailbox, Collection<Message>>();
            for (Map.Entry entry : messagesByMailbox.entrySet()) {
                messageByMailbox.put((Mailbox) entry.getKey(), new ArrayList<Message>((Collection)entry.getValue()));
            }
            return messageByMailbox;
        }
    }

    /**
     * Creates the per-mailbox set on first use; tracking the same message twice has no extra
     * effect.
     */
    public void trackMessage(Mailbox mailbox, Message message) {
        synchronized (messagesByMailbox) {
            Collection<Message> mailboxMessages = messagesByMailbox.get(mailbox);
            if (mailboxMessages == null) {
                mailboxMessages = new HashSet<Message>();
                messagesByMailbox.put(mailbox, mailboxMessages);
            }
            mailboxMessages.add(message);
        }
    }

    /**
     * Removes the key once its set is empty. A mailbox that was never tracked is only logged.
     */
    public void untrackMessage(Mailbox mailbox, Message message) {

        synchronized (messagesByMailbox) {
            Collection<Message> mailboxMessages = messagesByMailbox.get(mailbox);
            if (mailboxMessages != null) {
                mailboxMessages.remove(message);
                if (mailboxMessages.isEmpty()) {
                    messagesByMailbox.remove(mailbox);
                }
            } else {
                LogUtils.logError(TAG, "remove a not exist message");
            }
        }
    }

    /**
     * An equal policy changes nothing. With no current policy the new one is taken as is.
     * Otherwise its values are copied into the existing object, so holders of that object see the
     * change.
     */
    public void setPolicy(Policy newPolicy){
        Policy current = getCurrentPolicy();
        if (current == null || !current.equals(newPolicy)){
            if (policy == null) {
                policy = newPolicy;
            } else {
                policy.copyFrom(newPolicy);
            }
        }
    }

    public HostAuth getHostAuthInfo(){
        return hostAuth;
    }

    /**
     * Guarded by the account's monitor, the same one that getProvisionStatus and
     * setProvisionStatus use.
     */
    private boolean enforcing = false;
    public boolean isEnforcing(){
        return enforcing;
    }

    /**
     * Test-and-set under the monitor, so only one caller gets true. That caller then stops push
     * and polling and clears the worker queues outside the lock.
     */
    public boolean startEnforcing(){
        boolean success = false;
        synchronized (this){
            if (!enforcing){
                enforcing = true;
                success = true;
            }
        }

        if (success){
            getWorker().stopPushAndPolling();
            getWorker().clearQueues();
        }

        return success;
    }

    /**
     * Push and polling restart only when the provision status is 0; otherwise the worker stays
     * stopped.
     */
    public void stopEnforcing(){
        synchronized (this){
            enforcing = false;
        }

        if (getProvisionStatus() == 0) {
            getWorker().clearQueues();
            startPush();
            startPolling();
        }
    }

    /**
     * Wipe or enforcement runs only for the caller that won startEnforcing; false means
     * enforcement was already running. Enforcement stays on until stopEnforcing is called.
     */
    public boolean applyProvisionEnforcement(boolean isWipeDevice){
        boolean success = startEnforcing();

        if (success){
            if (isWipeDevice){
                EasProvisionEnforcer.wipeDevice(this);
            }else{
                EasProvisionEnforcer.enforceProvision(this);
            }
        }

        return success;
    }

    public synchronized int getProvisionStatus(){
        return ModelConstants.firstNonNull(meta.getProvisionStatus(), 0);
    }

    /**
     * A repeated status does nothing. A change notifies observers, saves and clears the queues. It
     * then restarts push and polling for 0, or stops them for any other value.
     */
    public synchronized void setProvisionStatus(int newStatus){
        if (getProvisionStatus() != newStatus){
            meta.setProvisionStatus(newStatus);
            notifyProvisionStatus();
            saveAndNotify();

            getWorker().clearQueues();

            if (newStatus == 0){
                startPush();
                startPolling();
            }else{
                getWorker().stopPushAndPolling();
            }
        }
    }

    /**
     * Skips notification when the observers field is null.
     */
    private void notifyProvisionStatus() {
        if (observers != null){
            for(AccountObserver observer : getObservers()) {
                try {
                    observer.onStatusChanged(getProvisionStatus());
                } catch (Throwable t) {
                    LogUtils.logException(LogUtils.LogCategory.ENTITY, t, "Error occurred when notify provision status updated! %s", t.getMessage());
                }
            }
        }
    }

    public Policy getCurrentPolicy(){
        return policy;
    }

    void assignPolicy(Policy policy){
        this.policy = policy;
    }

    protected AccountMeta getAccountMeta() {
        return meta;
    }

    /**
     * Returns the email address, or an empty string. The PIM helpers and the domain checks below
     * use this value.
     */
    @Override
    public String getSyncState() {
        return ModelConstants.firstNonNull(meta.getEmailAddress(), "");
    }

    @Override
    public void setEmailAddress(String email) {
        meta.setEmailAddress(email);
        saveAndNotify();
    }

    /**
     * An unset interval reads as DEFAULT_SYNC_INTERVAL. -2 is replaced by the position of the
     * type-0 mailbox when one exists, and is otherwise returned as -2. Example: meta -2 with inbox
     * position 15 gives 15.
     */
    @Override
    public int getSyncInterval(){
        int interval = ModelConstants.firstNonNull(meta.getSyncInterval(), ModelConstants.DEFAULT_SYNC_INTERVAL);
        if (interval == -2) {
            Mailbox inbox = getInboxMailbox();
            if (null != inbox) {
                interval = inbox.getPosition();
            }
        }
        return interval;
    }

    /**
     * Writes the interval to the meta and to the position of every syncable mailbox except type
     * 65, then saves once. setSyncWindow below does the same through setSyncWindow on each
     * mailbox.
     */
    public void setSyncMode(int flags) {
        meta.setSyncInterval(flags);
        for (Mailbox mailbox : getSubscribedMailboxes()) {
            if (mailbox.isSyncable() && mailbox.getType() != 65) {
                mailbox.setPosition(flags);
            }
        }
        saveAndNotify();
    }

    @Override
    public void setSyncWindow(int syncWindow) {
        meta.setSyncInterval(syncWindow);
        for (Mailbox mailbox : getSubscribedMailboxes()) {
            if (mailbox.isSyncable() && mailbox.getType() != 65) {
                mailbox.setSyncWindow(syncWindow);
            }
        }
        saveAndNotify();
    }

    /**
     * For each syncable type-65 mailbox, the position becomes folderType and the sync time 0. When
     * isGlobal is false, a mailbox already at that position is left alone. Example: isGlobal
     * false, folderType 3 and position 3 mean no change; with isGlobal true the mailbox is reset
     * anyway. persist runs afterwards.
     */
    @Override
    public void setFolderVisible(int folderType, boolean isGlobal) {
        for (Mailbox mailbox : getMailboxesByType(65)){
            if (mailbox.isSyncable() && !(!isGlobal && mailbox.getPosition() == folderType)){
                mailbox.setPosition(folderType);
                mailbox.setSyncTime(0L);
            }
        }
        saveAndNotify();
        persist();
    }

    /**
     * Returns the position of the first type-65 mailbox, or 4 when there is none.
     */
    @Override
    public int getMaxMessageSize(){
        Mailbox calendar = findMailboxByType(65);
        return calendar == null ? 4 : calendar.getPosition();
    }

    /**
     * Reads the meta sync lookback, defaulting to DEFAULT_SYNC_DAYS; setSyncDays writes the same
     * field.
     */
    @Override
    public int getUnreadCount(){
        return ModelConstants.firstNonNull(meta.getSyncLookback(), ModelConstants.DEFAULT_SYNC_DAYS);
    }

    @Override
    public void setSyncDays(int days) {
        meta.setSyncLookback(days);
        saveAndNotify();
    }

    /**
     * Falls back to the host auth login when the display name is unset or empty.
     */
    @Override
    public String getDescription() {
        String description = ModelConstants.firstNonNull(meta.getDisplayName(), "");
        if (TextUtils.isEmpty(description)) {
            description = getHostAuthInfo().getLogin();
        }
        return description;
    }

    @Override
    public void setServerAddress(String address) {
        meta.setDisplayName(address);
        saveAndNotify();
    }

    /**
     * True only when every bit of flag is set, so hasFlag(0) is always true. Example: flags 0x810
     * make hasFlag(16) true and hasFlag(0x18) false.
     */
    public boolean hasFlag(int flag){
        return (getFlagsValue() & flag) == flag;
    }

    int getFlagsValue(){
        return ModelConstants.firstNonNull(meta.getFlags(), 0);
    }

    /**
     * ORs the argument into the flags rather than replacing them; setIncomingPort clears the same
     * bits. Example: 0x800 with 16 gives 0x810, and clearing 16 returns 0x800.
     */
    @Override
    public void setRetentionDays(int days) {
        int flags = getFlagsValue();
        flags |= days;
        meta.setFlags(flags);
        saveAndNotify();
    }

    @Override
    public void setIncomingPort(int filter) {
        int flags = getFlagsValue();
        int off = ~filter;
        flags &= off;
        meta.setFlags(flags);
        saveAndNotify();
    }

    /**
     * Returns the meta protocol version, "12.0" when unset. supportsSettings, supportsPush and
     * isConfigured parse it with Eas.parseVersion.
     */
    @Override
    public String getIncomingServer(){
        return ModelConstants.firstNonNull(getAccountMeta().getProtocolVersion(), "12.0");
    }

    @Override
    public void setSignature(String s) {
        meta.setProtocolVersion(s);
        saveAndNotify();
    }

    /**
     * Returns the meta protocol commands string, which hasServerFeature searches.
     */
    @Override
    public String getOutgoingServer() {
        return ModelConstants.firstNonNull(meta.getProtocolCommands(), "");
    }

    @Override
    public void setDisplayName(String s) {
        meta.setProtocolCommands(s);
        saveAndNotify();
    }

    @Override
    public long getLastSyncTime() {
        return ModelConstants.firstNonNull(meta.getLastSyncTime(), -1L);
    }

    @Override
    public void setLastSyncTime(long id) {
        meta.setLastSyncTime(id);
        saveAndNotify();
    }

    public long getLastUpdateTime(){
        return ModelConstants.firstNonNull(getAccountMeta().getLastUpdateTime(), 0L);
    }

    /**
     * Only stamps the last update time in the meta; nothing is saved here.
     */
    @Override
    public void syncNow(){
        getAccountMeta().setLastUpdateTime(System.currentTimeMillis());
    }

    @Override
    public long getStorageUsed() {
        return ModelConstants.firstNonNull(getAccountMeta().getLatestMessageTime(), 0L);
    }

    /**
     * A non-positive argument is replaced by the timestamp of the inbox message at index 0, if the
     * inbox has messages. The result is stored only when it is later than the current value, so
     * the stored time never decreases. An IllegalAccessException is logged and the argument is
     * kept.
     */
    @Override
    public void selectMailbox(long mailboxId) {
        long sinceDate = mailboxId;
        if (sinceDate <= 0) {
            Mailbox inbox = getInboxMailbox();
            if (inbox != null && inbox.getMessageCount() > 0) {
                try {
                    sinceDate = inbox.getMessageAt(0).getTimestamp();
                } catch (IllegalAccessException e) {
                    LogUtils.logError(LogUtils.LogCategory.ENTITY, e.getMessage());
                }
            }
        }

        if (sinceDate > getStorageUsed()){
            getAccountMeta().setLatestMessageTime(sinceDate);
            saveAndNotify();
        }
    }

    /**
     * Defaults to "0" when no key is stored.
     */
    public String getSyncKey(){
        return ModelConstants.firstNonNull(getAccountMeta().getSyncKey(), "0");
    }

    public void setSyncKey(String syncKey){
        meta.setSyncKey(syncKey);
        saveAndNotify();
    }

    public boolean isAutoSyncEnabled(){
        return ModelConstants.firstNonNull(getAccountMeta().getAutoSyncEnabled(), true);
    }

    @Override
    public boolean isLoggedIn() {
        return ModelConstants.firstNonNull(meta.getSyncContacts(), false);
    }

    /**
     * Returns early only when the stored value is set and equal; an unset value always proceeds.
     * Each type-66 mailbox gets server id "0", the new sync flag and sync time 0. Enabling, when
     * isPushEnabled is true and no contact mailbox exists, creates one. Disabling calls
     * clearContacts or deleteContacts, chosen by isPushEnabled, only when SecurityUtility is ready
     * and allows it. Contact mailboxes are made visible after the save.
     */
    @Override
    public void setAutoSync(boolean autoSync) {
        Boolean oldAutoSync = meta.getSyncContacts();
        if (oldAutoSync != null && oldAutoSync == autoSync)
            return;

        /**
         * Update meta for auto contact sync.
         * Update contact mailbox for refresh status.
         * Clear contact PIM data if contact sync is turned off.
         */
        meta.setSyncContacts(autoSync);

        List<Mailbox> contactBoxes = getMailboxesByType(66);
        for (Mailbox mailbox : contactBoxes){
            if (null != mailbox) {
                mailbox.setServerId("0");
                mailbox.setSyncEnabled(autoSync);
                mailbox.setSyncTime(0L);
            }
        }

        if ((isPushEnabled() && autoSync && contactBoxes.isEmpty())){
            Mailbox gContactBox = createGoogleContactMailbox();
            contactBoxes.add(gContactBox);
        }

        //auto sync changed to false
        if (!autoSync && SecurityUtility.getInstance().isReady() && SecurityUtility.getInstance().isAllowed()) {
            if (isPushEnabled()) {
                PIMHelper.clearContacts(getSyncState());
            } else {
                PIMHelper.deleteContacts(getSyncState());
            }
        }
        saveAndNotify();

        if (autoSync && !contactBoxes.isEmpty()) {
            for (Mailbox box : contactBoxes) {
                box.setVisible(true);
            }
        }
    }

    /**
     * True for an EAS host auth, or when isPushEnabled holds and the configuration allows contact
     * sync.
     */
    @Override
    public boolean isInitialized() {
       return isSyncEnabled() || (isPushEnabled() && Configurations.getInstance().isContactSyncAllowed());
    }

    /**
     * Acts only when isLoggedIn, and hides each syncable type-66 mailbox.
     */
    @Override
    public void resetSync() {
        if (isLoggedIn()) {
            List<Mailbox> contactBoxes = getMailboxesByType(66);
            for (Mailbox box : contactBoxes) {
                if (box.isSyncable()) {
                    box.setVisible(false);
                }
            }
        }
    }

    /**
     * Builds a top-level, sync-disabled type-66 mailbox and hands it to addMailbox, which persists
     * it unless a mailbox with the same name exists. In that case the returned object is not
     * attached to the account.
     */
    private Mailbox createGoogleContactMailbox() {
        MailboxMeta data = new MailboxMeta();
        data.setServerId("GoogleContact");
        data.setType(66);
        data.setParentServerId((String)null);
        data.setParentId(-1L);
        data.setDisplayName("GoogleContact");
        data.setSyncEnabled(false);
        Mailbox box = Mailbox.fromMeta(data);
        addMailbox(box);
        return box;
    }

    @Override
    public boolean isWiped() {
        return ModelConstants.firstNonNull(meta.getSyncCalendar(), false);
    }

    /**
     * Same shape as setAutoSync, for type-65 mailboxes, which also get position 4. Enabling calls
     * deleteCalendarEvents and disabling calls clearCalendar, both without the SecurityUtility
     * check.
     */
    @Override
    public void setDefault(boolean isDefault) {
        Boolean oldDefault = meta.getSyncCalendar();
        if (oldDefault != null && oldDefault == isDefault) {
            return;
        }
        meta.setSyncCalendar(isDefault);
        List<Mailbox> calendarBoxes = getMailboxesByType(65);
        for (Mailbox box : calendarBoxes) {
            if (null != box) {
                box.setServerId("0");
                box.setPosition(4);
                box.setSyncEnabled(isDefault);
                box.setSyncTime(0L);
            }
        }
        if (isDefault) {
            PIMHelper.deleteCalendarEvents(getSyncState());
        } else {
            PIMHelper.clearCalendar(getSyncState());
        }
        saveAndNotify();

        if (isDefault && !calendarBoxes.isEmpty()) {
            for (Mailbox box : calendarBoxes) {
                box.setVisible(true);
            }
        }
    }

    @Override
    public boolean isProvisioned() {
        return isSyncEnabled();
    }

    @Override
    public void setPushEnabled(boolean push) {
        meta.setPushEnabled(push);
        saveAndNotify();
    }

    @Override
    public boolean isOAuth() {
        return ModelConstants.firstNonNull(meta.getPushEnabled(), false);
    }

    /**
     * Acts only when isWiped and the configuration marks this address as required. It then runs an
     * account job with no observer and hides each syncable type-65 mailbox.
     */
    @Override
    public void persist() {
        if (isWiped() && Configurations.getInstance().isRequired(getSyncState())) {
            removeJobObserver(null);

            List<Mailbox> calendarBoxes = getMailboxesByType(65);
            for (Mailbox box : calendarBoxes) {
                if (box.isSyncable()) {
                    box.setVisible(false);
                }
            }
        }
    }

    @Override
    public String getServerPath() {
        return ModelConstants.firstNonNull(meta.getServerPath(), "");
    }

    @Override
    public void setPassword(String password) {
        meta.setServerPath(password);
        saveAndNotify();
    }

    @Override
    public String getDeviceId() {
        return ModelConstants.firstNonNull(meta.getDeviceId(), "");
    }

    @Override
    public void setIncomingServer(String server) {
        meta.setDeviceId(server);
        saveAndNotify();
    }

    public long getLastRefreshTime(){
        return ModelConstants.firstNonNull(meta.getLastRefreshTime(), 0L);
    }

    public void setLastRefreshTime(long lastRefreshTime){
        meta.setLastRefreshTime(lastRefreshTime);
        saveAndNotify();
    }

    /**
     * True once an hour (3600000 ms) has passed since the last refresh. An unset refresh time
     * counts as 0, so a new account always needs one.
     */
    public boolean needsRefresh() {
        return System.currentTimeMillis() >= (getLastRefreshTime() + 3600000L);
    }

    public boolean isSyncPending() {
        return ModelConstants.firstNonNull(meta.getSyncPending(), false);
    }

    void setSyncPending(boolean syncPending) {
        meta.setSyncPending(syncPending);
        saveAndNotify();
    }

    /**
     * These three protocol tests decide the folder set in ensureDefaultMailboxes and the
     * pending-key marking in addOperation.
     */
    @Override
    public boolean isSyncEnabled() {
        return hostAuth.isEasProtocol();
    }

    @Override
    public boolean isNotificationEnabled() {
        return hostAuth.isImapProtocol();
    }

    @Override
    public boolean isDefault() {
        return hostAuth.isPop3Protocol();
    }

    /**
     * Adds the delta to the stored pending count under lock2; a negative delta lowers it.
     */
    public void addPendingCount(int pendingCount){
        try{
            lock2.lock();
            meta.setPendingCount(getAccountType() + pendingCount);
            saveAndNotify();
        }finally {
            lock2.unlock();
        }
    }

    /**
     * Subtracts port from the pending count when the count is greater, and otherwise sets it to 0,
     * so the result never goes below 0. Example: count 5 and 3 give 2; count 5 and 5 give 0.
     */
    @Override
    public void setOutgoingPort(int port) {
        try{
            lock2.lock();
            int accoutType = getAccountType();

            if (accoutType > port){
                meta.setPendingCount(meta.getPendingCount() - port);
            } else {
                meta.setPendingCount(0);
            }

            saveAndNotify();
        }finally {
            lock2.unlock();
        }
    }

    @Override
    public int getAccountType(){
        return ModelConstants.firstNonNull(getAccountMeta().getPendingCount(), 0);
    }

    /**
     * Writes and saves only when the count is non-zero, which avoids a needless save.
     */
    @Override
    public void reset(){
        try{
            lock2.lock();
            int flag = getAccountType();
            if (flag != 0) {
                getAccountMeta().setPendingCount(0);
                saveAndNotify();
            }
        }finally {
            lock2.unlock();
        }
    }

    /**
     * Passes the observer to the worker's runAccountJob. Account$3 and persist call this to run an
     * account job.
     */
    @Override
    public void removeJobObserver(JobObserver observer){
        getWorker().runAccountJob(observer);
    }

    /**
     * Starts a LocalSearchHandler at once and returns it; searchLocal below does the same with a
     * RemoteSearchHandler. Both search every message field for the query text.
     */
    @Override
    public SearchHandler search(SearchParams params, IBaseAccount.SearchCallback searchCallback){
        LocalSearchHandler localHandler = new LocalSearchHandler(this, params, new FieldQuery(MessageField.ALL, params.getQuery()));
        localHandler.startSearch(searchCallback);
        return localHandler;
    }

    @Override
    public SearchHandler searchLocal(SearchParams searchParams, IBaseAccount.SearchCallback searchCallback) {
        RemoteSearchHandler serverHandler = new RemoteSearchHandler(this, searchParams, new FieldQuery(MessageField.ALL, searchParams.getQuery()));
        serverHandler.startSearch(searchCallback);
        return serverHandler;
    }

    /**
     * Does nothing in test mode. With no type-0 mailbox the host auth is validated first, and
     * Account$3 can run clearCache again afterwards. Otherwise syncable mailboxes, type 0 first,
     * are hidden, polling starts through startPolling, and every message is fetched if needed.
     */
    @Override
    public void clearCache() {
        if(!LogUtils.TEST_MODE) {
            Mailbox mailbox = getInboxMailbox();
            if(mailbox == null){
                getHostAuthInfo().validate(new Account$3(this), false);
            }else {
                List<Mailbox> mailboxes = this.getSyncableMailboxes();
                Collections.sort(mailboxes, new Account$4(this));

                Configurations.getInstance().onAccountChanged(this);

                for (Mailbox mailbox2 : mailboxes) {
                    mailbox2.setVisible(false);
                }
                startPolling();
                List<Message> messages = getMessages();
                for (Message message : messages) {
                    message.fetchIfNeeded();
                }
            }
        }
    }

    /**
     * Returns the address part extracted from the host auth login.
     */
    public String getUserAddress() {
        return Address.extractAddress(getHostAuthInfo().getLogin());
    }

    /**
     * Needs the SmartForward feature, an account outside the is139Account check, and
     * applyPolicy(true) returning false.
     */
    @Override
    public boolean supportsSmartForward() {
        return hasServerFeature("SmartForward") && !is139Account() && !applyPolicy(true);
    }

    public boolean supportsSmartReply() {
        return hasServerFeature("SmartReply") && !is139Account();
    }

    @Override
    public boolean isValid() {
        return hasServerFeature("ResolveRecipients");
    }

    /**
     * All three conditions must hold; with the default version "12.0" the version test passes.
     */
    public boolean supportsSettings() {
        return hasServerFeature("Settings") && isSyncEnabled() && Eas.parseVersion(getIncomingServer()) >= 12.0;
    }

    /**
     * False for the listed domains or when applyPolicy(true) is true; otherwise it depends on the
     * ValidateCert feature.
     */
    public boolean shouldValidateCert() {
        return !is139Account() && !applyPolicy(true) && !isDomain("126.com") && !isDomain("163.com") && hasServerFeature("ValidateCert");
    }

    /**
     * With a valid email address the full domain is compared; otherwise the domain label of the
     * login is compared. isPushEnabled uses the same two-way test.
     */
    private boolean is139Account() {
        return Address.isValidAddress(getSyncState()) ? "139.com".equalsIgnoreCase(Address.getDomain(getSyncState()))
                : "139".equalsIgnoreCase(Address.getDomainLabel(getHostAuthInfo().getLogin()));
    }

    private boolean isDomain(String domain) {
        return !TextUtils.isEmpty(domain) && Address.isValidAddress(getSyncState()) && domain.equalsIgnoreCase(Address.getDomain(getSyncState()));
    }

    @Override
    public boolean applyPolicy(boolean syncAuto) {
        return getHostAuthInfo().applyPolicy(syncAuto);
    }

    public boolean isSyncSupported() {
        return false;
    }

    @Override
    public boolean isDeletable() {
        return hostAuth.hasFlag(64);
    }

    @Override
    public void startSync() {
        hostAuth.setFlag(64);
    }

    /**
     * Case-insensitive substring search of the protocol commands, so any command containing the
     * feature name counts. An empty string means no features at all.
     */
    protected boolean hasServerFeature(String feature) {
        return !TextUtils.isEmpty(getOutgoingServer()) && getOutgoingServer().toLowerCase().contains(feature.toLowerCase());
    }

    /**
     * Cancels every job, then runs clearCache, which may validate the host auth or restart
     * polling.
     */
    @Override
    public void stopSync() {
        getWorker().cancelAllJobs();
        clearCache();
    }

    /**
     * Resets the connection state only when validate is true; the queues are cleared either way.
     */
    public void changeVersion(boolean validate) {
        if(validate) {
            getHostAuthInfo().getConnectionState().reset();
        }
        getWorker().clearQueues();
    }

    public Worker getWorker(){
        return worker;
    }

    @Override
    public String toString(){
        return meta.toString();
    }

    public void upSyncForTest(){
        getWorker().requestUpSync();
    }

    @Override
    public boolean isSearchable() {
        return ModelConstants.firstNonNull(getAccountMeta().getSearchable(), false);
    }

    @Override
    public void setSslEnabled(boolean enabled) {
        getAccountMeta().setSearchable(enabled);
        saveAndNotify();
    }

    @Override
    public boolean isIncomingSecure() {
        return ModelConstants.firstNonNull(getAccountMeta().getIncomingSecure(), false);
    }

    @Override
    public void setSignatureEnabled(boolean enable) {
        getAccountMeta().setIncomingSecure(enable);
        saveAndNotify();
    }

    @Override
    public String getSignature() {
        return getAccountMeta().getSignature();
    }

    @Override
    public void setOutgoingServer(String server){
        getAccountMeta().setSignature(server);
        saveAndNotify();
    }

    @Override
    public String getAccountDisplayName() {
        return getAccountMeta().getSenderName();
    }

    @Override
    public void setSenderName(String senderName) {
        getAccountMeta().setSenderName(senderName);
        saveAndNotify();
    }

    @Override
    public boolean isPushEnabled() {
        return Address.isValidAddress(getSyncState()) ? "gmail.com".equalsIgnoreCase(Address.getDomain(getSyncState()))
                : "gmail".equalsIgnoreCase(Address.getDomainLabel(getHostAuthInfo().getLogin()));
    }

    public AccountData toAccountData(){
        return DataToMetaUtils.toAccountData(getAccountMeta());
    }

    /**
     * Local trust check of a chain. The algorithm name comes from the first certificate's public
     * key class, cut at "PublicKey" unless that text starts the name; for example RSAPublicKeyImpl
     * gives RSA. Only a CertificateException yields false, and other exceptions propagate. A null
     * or empty chain gives false, and isCanceled is always false.
     */
    public void validateCertChain(X509Certificate[] certificates, IAccount.QueryCertValidityCallBack cb, final boolean isForce) {
        if (certificates != null && certificates.length != 0) {
            final X509Certificate[] x509Certificates = certificates;
            try{
                X509Certificate localX509Certificate = x509Certificates[0];
                String algoType = localX509Certificate.getPublicKey().getClass().getSimpleName();
                int i = algoType.lastIndexOf("PublicKey");
                if (i > 0)
                    algoType = algoType.substring(0, i);

                SecurityUtility.getInstance().checkServerTrusted(x509Certificates, algoType);
                if (LogUtils.D) {
                    LogUtils.logDebug("Account", "isCertChainValid() :true");
                }
                cb.onCertValidityResult(true, false);
            }catch (CertificateException e){
                if (LogUtils.D) {
                    LogUtils.logDebug("Account", "isCertChainValid() :false");
                }
                cb.onCertValidityResult(false, false);
            }

        }else{
            if (LogUtils.D) {
                LogUtils.logDebug("Account", "isCertChainValid() :false");
            }
            cb.onCertValidityResult(false, false);
        }
    }

    /**
     * These delegate to conversationManager: findConversation calls its removeConversation, and
     * countConversationsInMailbox calls its getUnreadCount.
     */
    IConversation getOrCreateConversation(Conversation conversation, Mailbox mailbox){
        return conversationManager.addConversation(conversation, mailbox);
    }

    IConversation findConversation(Conversation conversation, Mailbox mailbox){
        return conversationManager.removeConversation(conversation, mailbox);
    }

    List<IConversation> getConversationsInMailbox(Mailbox mailbox){
        return conversationManager.getConversations(mailbox);
    }

    boolean hasConversation(Conversation conversation, Mailbox mailbox){
        return conversationManager.containsConversation(conversation, mailbox);
    }

    public int getConversationCount(Mailbox mailbox) {
        return conversationManager.getConversationCount(mailbox);
    }

    public boolean removeConversation(Conversation conversation, Mailbox mailbox){
        return conversationManager.deleteConversation(conversation, mailbox);
    }

    int countConversationsInMailbox(Mailbox mailbox){
        return conversationManager.getUnreadCount(mailbox);
    }

    /**
     * Gathers the conversation's messages from every subscribed mailbox.
     */
    public List<IMessage> findMessagesByConversation(long conversationId){
        List<IMessage> messages = new ArrayList<IMessage>();
        for(Mailbox mailbox : getSubscribedMailboxes()) {
            messages.addAll(mailbox.getMessagesByConversation(conversationId));
        }
        return messages;
    }

    /**
     * EAS account: it uses EasJobFactory, pushes and polls all syncable mailboxes, and escalates
     * failed certificate checks to the server.
     */
    public static class EasAccount extends Account implements IAccount.IEasAccount {
    	@Override
    	public boolean needsProvisioning() {
    		return this.hasServerFeature("Search");
    	}

    	/**
    	 * While enforcing, or with a non-zero provision status, the callback at once gets null
    	 * results with true, and null is returned. Otherwise an EasSearchGalJob runs at EMERGENCY
    	 * priority and a handler wrapping it is returned.
    	 */
    	@Override
    	public SearchGalJobHandler searchGal(final String searchText, final int n,
    			final SearchGalJobHandler$SearchGalCallback searchGalCallback2) {
    		final SearchGalJobHandler searchGalJobHandler2;
    		if (this.isEnforcing()
    				|| this.getProvisionStatus() != 0) {
    			searchGalJobHandler2 = null;
    			searchGalCallback2.onSearchResult(searchText, null, true);
    		} else {
    			final EasSearchGalJob easSearchGalJob = new EasSearchGalJob(this,
    					new SearchGalParams(searchText, 0, n), searchGalCallback2);
    			JadeExecutor.executeWithCallbacks(easSearchGalJob,
    					Job.Priority.EMERGENCY, true);
    			searchGalJobHandler2 = new SearchGalJobHandler(searchText,
    					easSearchGalJob);
    		}
    		return searchGalJobHandler2;
    	}

    	EasAccount(final AccountMeta accountMeta, final HostAuth hostAuth) {
    		super(accountMeta, hostAuth);
    	}

    	@Override
    	protected void createWorker() {
    		this.worker = new Worker(this, new EasJobFactory());
    	}

    	/**
    	 * Adding 0.01 lets a parsed version just under 14.0 still count. isConfigured applies the
    	 * same margin to 12.0 and also needs the Search feature.
    	 */
    	@Override
    	public boolean supportsPush() {
    		return Eas.parseVersion(this.getIncomingServer())
    				+ 0.01 >= 14.0;
    	}

    	@Override
    	public void startPush() {
    		this.getWorker().startPush(this.getSyncableMailboxes());
    	}

    	@Override
    	public void startPolling() {
    		this.getWorker().startPolling(this.getSyncableMailboxes());
    	}

    	@Override
    	public boolean isConfigured() {
    		return Eas.parseVersion(this.getIncomingServer())
    				+ 0.01 >= 12.0
    				&& this.hasServerFeature("Search");
    	}

    	/**
    	 * interactive is passed both as the base isForce and to the wrapper, which decides whether
    	 * a failed local check goes to the server.
    	 */
    	@Override
    	public void validateCertChain(final X509Certificate[] certificates,
    			final IAccount.QueryCertValidityCallBack callback,
    			final boolean interactive) {
    		super.validateCertChain(certificates,
    				new Account$EasAccount$1(this, certificates, callback, interactive), interactive);
    	}

    	@Override
    	public void validateThen(final String host, final Runnable onComplete) {
    		new Account$EasAccount$2(this, host, onComplete).execute(new Void[0]);
    	}

    	/**
    	 * Refreshes the account from the server. With Settings support, the current address is
    	 * kept if it is among the SMTP addresses; otherwise it is replaced by the server's primary
    	 * address or the first SMTP address. With ResolveRecipients support the recipient data is
    	 * applied. Provision exceptions start enforcement, a password exception is rethrown, and
    	 * other errors are logged; every path except a redirect returns after one pass.
    	 */
    	@Override
    	@SneakyThrows
    	public void renewProvisioning() {
    		int n = 0;
    		while (true) {
    			try {
    				final JadeEasClient jadeEasClient = (JadeEasClient) ClientFactory.createClient(this, false);
    				boolean primarySet = false;
    				if (this.supportsSettings()) {
    					final GetUserInfoResult userInfo = jadeEasClient
    							.getUserInfo();
    					for (final String s : userInfo.getSmtpAddresses()) {
    						if (TextUtils.equals(s, this.getSyncState())) {
    							primarySet = true;
    							break;
    						}
    					}
    					if (!primarySet) {
    						if (!TextUtils.isEmpty(userInfo
    								.getPrimaryAddress())) {
    							this.setEmailAddress(userInfo
    									.getPrimaryAddress());
    							primarySet = true;
    						} else if (!userInfo.getSmtpAddresses().isEmpty()) {
    							this.setEmailAddress(userInfo
    									.getSmtpAddresses().get(0));
    							primarySet = true;
    						}
    					}
    				}
    				if (this.isValid()) {
    					EasLightCommand.updateAccountFromRecipient(
    							this, jadeEasClient, primarySet);
    				}
    			} catch (ProvisionRequiredException ex) {
    				this.applyProvisionEnforcement(false);
    			} catch (WipeDeviceRequiredException ex2) {
    				this.applyProvisionEnforcement(true);
    			} catch (ProvisionNeededException ex3) {
    				this.applyProvisionEnforcement(false);
    			} catch (UserPasswordException ex6) {
    				throw ex6;
    			} catch (RedirectException ex4) {
    				// A redirect points the receive address at the Location host and retries while
    				// the count stays below 3. The first and second redirects retry and the third
    				// returns, so there are at most three attempts. An unparsable Location is
    				// logged and the method returns.
    				++n;
    				if (n < 3) {
    					try {
    						this.getHostAuthInfo().setRecvAddress(
    								new URI(ex4.getLocation()).getHost());
    						continue;
    					} catch (URISyntaxException ex5) {
    						LogUtils.logInfo(LogUtils.LogCategory.JOB,
    								"redirect url is not valid : "
    										+ ex4.getLocation());
    					}
    				}
    			} catch (Throwable t) {
    				LogUtils.logError(LogUtils.LogCategory.EAS, t.toString());
    			}
    			return;
    		}
    	}
    }

    /**
     * IMAP account: when flag bit 0x4000 is set, the inbox is pushed and left out of polling;
     * otherwise every syncable mailbox is polled.
     */
    public static class ImapAccount extends Account implements IAccount.IImapAccount {
    	@Override
    	public boolean isPushInboxEnabled() {
    		return (this.getFlagsValue() & 0x4000) != 0x0;
    	}

    	ImapAccount(final AccountMeta accountMeta, final HostAuth hostAuth) {
    		super(accountMeta, hostAuth);
    	}

    	@Override
    	protected void createWorker() {
    		this.worker = new Worker(this, new ImapJobFactory());
    	}

    	@Override
    	public boolean supportsPush() {
    		return true;
    	}

    	@Override
    	public void startPush() {
    		if (this.isPushInboxEnabled()) {
    			final Mailbox mailboxByType = this.findMailboxByType(0);
    			if (null != mailboxByType) {
    				this.getWorker().startPush(Collections.singletonList(mailboxByType));
    			}
    		}
    	}

    	@Override
    	public void startPolling() {
    		if (this.isPushInboxEnabled()) {
    			final Mailbox mailboxByType = this.findMailboxByType(0);
    			final List<Mailbox> syncableMailboxes = this.getSyncableMailboxes();
    			// The list is a fresh copy from getSyncableMailboxes; removing a missing inbox
    			// (null) leaves it unchanged.
    			syncableMailboxes.remove(mailboxByType);
    			this.getWorker().startPolling(syncableMailboxes);
    		} else {
    			this.getWorker().startPolling(this.getSyncableMailboxes());
    		}
    	}

    	@Override
    	public boolean isConfigured() {
    		return true;
    	}

    	@Override
    	public boolean needsRefresh() {
    		return System.currentTimeMillis() >= this.getLastRefreshTime()
    				+ 3600000L;
    	}

    	/**
    	 * Drops the connection pool before the stored account is deleted.
    	 */
    	@Override
    	protected void doDelete() {
    		final ConnectionInfo info = this.getHostAuthInfo().getConnectionInfo(true);
    		ImapConnectionManager.getInstance().removePool(info);
    		super.doDelete();
    	}
    }

    /**
     * POP3 account: no push, polling limited to the inbox, and a job observer that closes the POP
     * client when the queue drains.
     */
    public static class Pop3Account extends Account implements IAccount.IPop3Account {
    	private JobObserver jobObserver;

    	Pop3Account(final AccountMeta accountMeta, final HostAuth hostAuth) {
    		super(accountMeta, hostAuth);
    		// Registered after super returns, since createWorker has already assigned the worker
    		// by then.
    		this.jobObserver = new Account$Pop3Account$1(this);
    		this.addJobObserver(this.jobObserver);
    	}

    	@Override
    	protected void createWorker() {
    		this.worker = new Worker(this, new Pop3JobFactory());
    	}

    	@Override
    	public boolean supportsPush() {
    		return false;
    	}

    	/**
    	 * No push for POP3; startPush does nothing.
    	 */
    	@Override
    	public void startPush() {

    	}

    	/**
    	 * Polls only the type-0 mailbox; with no inbox, nothing is started.
    	 */
    	@Override
    	public void startPolling() {
    		final Mailbox inboxMailbox = this.getInboxMailbox();
    		if (inboxMailbox != null) {
    			this.getWorker().startPolling(Collections.singletonList(inboxMailbox));
    		}
    	}

    	@Override
    	public boolean isConfigured() {
    		return false;
    	}
    }
}

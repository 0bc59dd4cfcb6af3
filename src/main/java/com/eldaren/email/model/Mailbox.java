/*
 * Models one mail folder of an account: it wraps the folder's persisted meta in a proxy, keeps the
 * folder's messages, conversations and child folders in memory, and hands sync, rename, move and
 * delete work to the account's worker. Messages come in through addMessage, addMessages,
 * insertMessage and addMessagesWithFlags, which bind them to this mailbox, put them in a
 * time-ordered store, map their server id to their id, link them to a conversation and report them
 * through a NotificationBatch kept per thread. Batches nest: every beginBatch needs a matching
 * endBatch on the same thread, and events gathered meanwhile reach listeners as sets when the
 * outermost endBatch runs. Meta edits are grouped by UnitOfWork.begin with a commit in a finally
 * block. A second index by server id plus a set of reserved names, both under a read-write lock,
 * decides whether an incoming message is already known.
 */
package com.eldaren.email.model;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.imap.ImapFolder;
import com.eldaren.email.imap.ImapMailStore;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.log.Logger2.LogEvent;
import com.eldaren.email.model.meta.IEntityMeta;
import com.eldaren.email.model.meta.IMailboxMeta;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.rule.RuleList;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.FolderListenerAdapter;
import com.eldaren.email.sync.model.ItemCache;
import com.eldaren.email.sync.model.Loadable;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageComparator;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Range;
import com.eldaren.email.sync.model.RangeListener;
import com.eldaren.email.sync.model.Result;
import com.eldaren.email.sync.model.StatusHolder;
import com.eldaren.email.sync.model.StringResources;
import com.eldaren.email.sync.model.TaskState;
import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.d.sort.MessageStates;
import com.eldaren.email.d.sort.PinyinConverter;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.task.TaskStatusChecker;
import com.eldaren.email.convert.MetaConverter;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.mailutil.MailHelper;
import com.eldaren.email.mailutil.MessageIndexer;
import com.eldaren.email.worker.AccountWorker;
import com.eldaren.email.worker.IndexWorker;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Listener access and the save and destroy hooks overridden below come from Entity2, typed here to
 * FolderListenerAdapter; many methods below implement Message2 by forwarding to Mailbox methods of
 * other names, such as setRead to setSyncRunning.
 */
public class Mailbox extends Entity2<FolderListenerAdapter> implements Message2 {

    /**
     * Static, so one threshold is shared by every mailbox. insertMessage and addMailMessage report
     * TOO_MANY_MESSAGES once the stored count passes it and raise it by a quarter, so the report
     * comes at 10001 messages, then past 12500, then past 15625.
     */
    private static int maxMessageCount = 10000;
    /**
     * Sync age limits in milliseconds for isSyncDue: 1000 × 60 × 5 = 300000 for most mailboxes,
     * and the sixty-minute value below for the types isCalendar and isContacts accept.
     */
    private static long syncTimeout = 1000L * 60L * 5L;
    private static long longSyncTimeout = 1000L * 60L * 60L;
    /**
     * Orders children by MessageStates.comparator through MailboxComparator, which casts both
     * arguments to Mailbox.
     */
    static Comparator<Mailbox> COMPARATOR = new MailboxComparator();
    /**
     * Holds the proxy built by wrapMeta, not the object given to the constructor, so every meta
     * read and write here goes through MetaInvocationHandler.
     */
    private final IMailboxMeta meta;
    /**
     * Server ids that isIndexed treats as known even before a message with that id is in
     * messageIndex; read and written only under indexLock.
     */
    private final Set<String> reservedNames = new HashSet<String>();
    /**
     * Second lookup of messages by server id, kept apart from the time-ordered store; all access
     * goes through indexLock because MessageIndex holds a plain HashMap and HashSet.
     */
    private final MessageIndex messageIndex = new MessageIndex();
    private final ReadWriteLock indexLock = new ReentrantReadWriteLock();
    /**
     * Guards pendingChangeCount in the three methods that change it.
     */
    private final Lock mutex = new ReentrantLock();

    private Account2 account = null;
    private Mailbox parent = null;
    private final ItemCache<Mailbox> children = new ItemCache<Mailbox>(COMPARATOR);
    /**
     * Main message store, ordered by time and by the comparator set through setComparator;
     * getById, getByIndex and the time queries all read it.
     */
    private final EntryTimeIndex messages = new EntryTimeIndex();
    private final ConversationSortedCache conversations = new ConversationSortedCache(
            new MailHelper.IdComparator(), this);
    /**
     * Maps server id to message id for getMessageByKey and findMessage; a ConcurrentHashMap takes
     * no null key or value, which putMessageKey, removeMessageKey and getCachedMessageId check
     * before touching it.
     */
    private final Map<String, Long> messageKeyCache = new ConcurrentHashMap<String, Long>();

    /**
     * One tracker per kind of refresh; setSyncRunning and startSync make a new one only when none
     * exists or the current one has finished, and onDestroy and clear set them to null.
     */
    private RefreshTracker syncRefreshTracker = null;
    private RefreshTracker windowRefreshTracker = null;
    /**
     * Last state and error reported by each tracker; getSyncSession hands out windowResult itself,
     * so holders see later updates.
     */
    private OperationResult syncResult = new OperationResult();
    private OperationResult windowResult = new OperationResult();
    /**
     * While set, isSyncCancelled and isSyncing return true, getSyncSession returns a fresh
     * NOT_READY result, and window status changes are no longer sent to listeners.
     */
    private TaskListener taskListener = null;
    private FolderListenerAdapter refreshHolder = null;
    /**
     * Each thread gets its own NotificationBatch, so a batch opened on one thread does not hold
     * back events raised on another.
     */
    private ThreadLocal<NotificationBatch> batchHolder = new ThreadLocal<NotificationBatch>();
    private MessageKeyIndex messageKeyIndex = new MessageKeyIndex();
    /**
     * Raised by addConversation for each unread conversation and lowered by removeConversation
     * through decrementPendingCount; it never goes below zero.
     */
    private int pendingChangeCount = 0;
    /**
     * Despite its name this caches the sort key from getSortKey, not the display name;
     * setDisplayName and applyOptions set it to null so the key is rebuilt.
     */
    private String cachedDisplayName;
    /**
     * Parsed form of the meta's sync status string, filled on the first getSyncStatusObject call.
     */
    private SyncRecord syncStatus;
    /**
     * Timestamp of the newest message announced as new; starts at the last sync of a stored mailbox.
     */
    private long lastNotifiedTime;

    @Override
    public Message2 getParentMessage() {
        return getParent();
    }

    @Override
    protected IEntityMeta getMeta() {
        return getMailboxMeta();
    }

    @Override
    public Container getContainer() {
        return getAccount();
    }

    @Override
    public StatusHolder getStatusHolder() {
        return getSyncSession();
    }

    /**
     * A meta with a positive id marks the entity as already stored. lastNotifiedTime is read
     * through getSyncTime, which uses this.meta, so that line must stay after the assignment above
     * it.
     */
    Mailbox(IMailboxMeta meta) {
        super(meta.getId() != null && meta.getId() > 0L);
        this.meta = wrapMeta(meta);
        this.lastNotifiedTime = getSyncTime();
    }

    public static Mailbox create(IMailboxMeta meta) {
        // The type must be non-null. Types 67 and 83, the ones isTasks() accepts, produce a
        // TaskMailbox.
        return 67 != meta.getType().intValue()
                && 83 != meta.getType().intValue() ? new Mailbox(meta)
                : new TaskMailbox(meta);
    }

    /**
     * Converts the options into a meta and picks the class through create, so types 67 and 83 here
     * also give a TaskMailbox.
     */
    public static Mailbox createFromOptions(MessageOptions options) {
        return create(MetaConverter.toMailboxMeta(options));
    }

    /**
     * Type 8 is the one isSearchMailbox accepts, so needsSave keeps this mailbox from being stored
     * and addMessages skips its duplicate check; a parent key of -1 means no parent, and the
     * display name is the fixed prefix followed by the query.
     */
    public static Mailbox createSearch(String query) {
        final IMailboxMeta meta = MetaManager.getFactory().createMailboxMeta();
        meta.setServerId("");
        meta.setDisplayName("__search_mailbox___" + query);
        meta.setAutoSync(false);
        meta.setType(8);
        meta.setParentKey(-1L);

        return new Mailbox(meta);
    }

    /**
     * The options fields carry mailbox data: importance holds the type and bodyCharset the display
     * name, the same fields applyOptions reads back. Type 1 is refused; type 257 gets the fixed
     * name "Attachments" and every other type the string StringResources keeps for it.
     */
    static MessageOptions buildOptions(int type) {
        if (type == 1) {
            throw new IllegalArgumentException("Cannot specify TYPE_MAIL for a system mailbox");
        }
        MessageOptions options = new MessageOptions();
        options.setImportance(type);
        options.setReadReceipt(false);
        if (type == 257) {
            options.setBodyCharset("Attachments");
        } else {
            options.setBodyCharset(getTypeDisplayName(type));
        }
        options.setSubjectPrefix("");
        options.setScheduledTime(-1L);
        return options;
    }

    /**
     * Builds an unsaved, non-syncing mailbox of type 9, the type isTrashType accepts, named with
     * the string for type 0 and with no parent or server id.
     */
    static Mailbox createDefault() {
        IMailboxMeta meta = MetaManager.getFactory().createMailboxMeta();
        meta.setType(9);
        meta.setAutoSync(false);
        meta.setDisplayName(getTypeDisplayName(0));
        meta.setServerId("");
        meta.setParentKey(-1L);

        return new Mailbox(meta);
    }

    /**
     * The type number is used directly as the index into StringResources.
     */
    public static String getTypeDisplayName(int type) {
        return StringResources.getInstance().getStringAt(type);
    }

    /**
     * Checks run in order and stop at the first failure, each reported once through loadable when
     * it is not null: empty, then the name "inbox" in any case, then more than 256 characters.
     * Examples: "" gives EMPTY_NAME, "INBOX" gives ILLEGAL_FOLDER_NAME, 257 characters give
     * TOO_LONG_NAME, and 256 characters pass. A passing name sends nothing to loadable.
     */
    static boolean isValidName(String nameToValidate, Loadable<Folder.FolderError> loadable) {
        boolean isValid = false;
        if (TextUtils2.isEmpty(nameToValidate)) {
            if (loadable != null) {
                loadable.onResult(new Result<Folder.FolderError>(Result.Status.FAIL,
                        Folder.FolderError.EMPTY_NAME));
            }
        } else if ("inbox".equalsIgnoreCase(nameToValidate)) {
            if (loadable != null) {
                loadable.onResult(new Result<Folder.FolderError>(Result.Status.FAIL,
                        Folder.FolderError.ILLEGAL_FOLDER_NAME));
            }
        } else if (nameToValidate.length() > 256) {
            if (loadable != null) {
                loadable.onResult(new Result<Folder.FolderError>(Result.Status.FAIL,
                        Folder.FolderError.TOO_LONG_NAME));
            }
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * The proxy implements IMailboxMeta only and is made with the class loader of the given meta's
     * class; the handler gets the meta, this mailbox and the interface.
     */
    private IMailboxMeta wrapMeta(IMailboxMeta meta) {
        Class<?>[] interfaces = new Class<?>[] { IMailboxMeta.class };
        IMailboxMeta wrapper = (IMailboxMeta) Proxy.newProxyInstance(meta.getClass()
                .getClassLoader(), interfaces, new MetaInvocationHandler(meta, this,
                IMailboxMeta.class));
        return wrapper;
    }

    /**
     * Creates this thread's batch on first use; it then stays in batchHolder for that thread.
     */
    private NotificationBatch getBatch() {
        NotificationBatch batch = batchHolder.get();
        if (batch == null) {
            batch = new NotificationBatch();
            batchHolder.set(batch);
        }
        return batch;
    }

    /**
     * Reads options with the field mapping of buildOptions: importance is the type, threadKey the
     * parent's server id, bodyCharset the display name and deliveryPriority the delimiter. A null
     * importance or an empty name leaves that value as it is. All changes share one unit of work
     * whose commit runs in the finally block even when a step throws.
     */
    public void applyOptions(MessageOptions options) {
        UnitOfWork.begin();
        try {
            if (options.getImportance() != null && options.getImportance().intValue() != getType()) {
                meta.setType(options.getImportance());
            }
            Mailbox loadedParent = getParent();
            String parentId = loadedParent != null ? loadedParent.getSubject() : null;
            // The parent is compared by server id; on a difference the mailbox is moved under
            // whatever mailbox the account finds for threadKey.
            if (!TextUtils2.contentEquals(options.getThreadKey(), parentId)) {
                moveTo(account.findMailboxByServerId(options.getThreadKey()));
            }
            if (!TextUtils2.isEmpty(options.getBodyCharset())) {
                meta.setDisplayName(options.getBodyCharset());
                cachedDisplayName = null;
            }
            if (options.getDeliveryPriority() != null) {
                meta.setDelimiter(options.getDeliveryPriority());
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }

    /**
     * Tears down in order: children first, then each message's state, then the stores and indexes,
     * listeners and trackers. The message list is taken before messages.clear, so the loop still
     * sees every message. Afterwards syncResult and windowResult are null.
     */
    void clear() {
        for (Mailbox child : children.getAll()) {
            child.clear();
        }
        for (MailMessage msg : getMessages()) {
            msg.clearState();
        }
        messages.clear();
        messageIndex.clear();
        reservedNames.clear();
        messageKeyCache.clear();
        conversations.clear();
        children.clear();
        clearListeners();
        syncRefreshTracker = null;
        windowRefreshTracker = null;
        syncResult = null;
        windowResult = null;
        taskListener = null;
        refreshHolder = null;
    }

    @Override
    public Long getId2() {
        return Defaults.firstNonNull(meta.getId(), Defaults.DEFAULT_ID);
    }

    @Override
    public void setId2(long id) {
        meta.setId(id);
    }

    @Override
    public int getType() {
        // Without a stored type this returns -1, which isUnknownType matches and isUserMailbox
        // rejects.
        return Defaults.firstNonNull(meta.getType(), Integer.valueOf(-1)).intValue();
    }

    public boolean isServerIdEmpty() {
        return TextUtils2.isEmpty(getSubject());
    }

    /**
     * Examples: type 0 or 63 gives true; type 2, 64 or 65 gives false, and so does the unknown
     * type -1.
     */
    @Override
    public boolean isUpdatable() {
        int type = getType();
        return type != 2 && type < 64 && type != -1;
    }

    /**
     * The outbox syncs only while it holds messages. Other mailboxes pass when their type is below
     * 64, which includes the unknown type -1, or when isTasks accepts them.
     */
    public boolean isAutoSyncEnabled() {
        if (isOutbox()) {
            return messages.size() > 0;
        } else {
            return getType() < 64 || isTasks();
        }
    }

    @Override
    public int getPendingCount() {
        // Mailboxes that MessageStates.isDeletable rejects report 0 whatever the counter holds.
        return MessageStates.isDeletable(this) ? pendingChangeCount : 0;
    }

    /**
     * The counter change and the notifyChanged call both run under mutex; notifyChanged is held
     * back as a pending change while this thread has a batch open.
     */
    void resetPendingCount() {
        try {
            mutex.lock();
            pendingChangeCount = 0;
            notifyChanged();
        } finally {
            mutex.unlock();
        }
    }

    void incrementPendingCount() {
        try {
            mutex.lock();
            pendingChangeCount++;
            notifyChanged();
        } finally {
            mutex.unlock();
        }
    }

    /**
     * The guard keeps the counter at zero or above and sends no notification when there is nothing
     * to take away.
     */
    void decrementPendingCount() {
        try {
            mutex.lock();
            if (pendingChangeCount > 0) {
                pendingChangeCount--;
                notifyChanged();
            }
        } finally {
            mutex.unlock();
        }
    }

    /**
     * The server id is exposed under this name; parent matching and the folder operations compare
     * mailboxes through it.
     */
    @Override
    public String getSubject() {
        return meta.getServerId();
    }

    /**
     * Nothing happens when the id is unchanged, compared as text. The new id is stored before the
     * messages are resynced and their queued operations cleared, both in the store and in
     * messageIndex. On IMAP accounts each child gets this id as its parent id and a new id built
     * from it, the delimiter and its label, so "Work" with delimiter "/" turns a child labelled
     * "Old" into "Work/Old"; the child's own setServerId repeats this for its children.
     */
    public void setServerId(String serverId) {
        if (!TextUtils2.contentEquals(serverId, meta.getServerId())) {
            UnitOfWork.begin();
            try {
                meta.setServerId(serverId);
                for (MailMessage msg : getMessages()) {
                    msg.syncServerMailbox();
                    msg.clearOperations();
                }
                for (MailMessage msg : getPushMessages()) {
                    msg.syncServerMailbox();
                    msg.clearOperations();
                }

                // The account drops any aliases it holds for this mailbox once the id has changed.
                getAccount().clearAliasesOf(this);

                if (getAccount().isImap()) {
                    for (Mailbox child : getChildren()) {
                        child.setParentServerId(serverId);
                        child.setServerId(serverId + getDelimiterString() + child.getLabel());
                    }
                }
            } finally {
                UnitOfWork.current().commit();
            }

        }
    }

    @Override
    protected boolean needsSave() {
        // Search mailboxes are never saved. Others need a persisted account that lacks flag 16.
        return !isSearchMailbox() && account != null && account.isPersisted() && !account.hasFlag(16);
    }

    /**
     * Copies the account id and the parent's id and server id into the meta before saving; with no
     * parent they become -1 and null. getParent here may first resolve the parent through the
     * account.
     */
    @Override
    protected void prepareMeta() {
        if (account != null) {
            meta.setAccountKey(account.getId2());
        }

        if (getParent() != null) {
            meta.setParentKey(getParent().getId2());
            meta.setParentServerId(getParent().getMailboxMeta().getServerId());
        } else {
            meta.setParentKey(-1L);
            meta.setParentServerId(null);
        }
    }

    /**
     * Saving cascades: each child is prepared for saving after this mailbox.
     */
    @Override
    protected void onSave() {
        for (Mailbox child : getChildren()) {
            child.prepareSave();
        }
    }

    @Override
    protected void onDelete() {
    }

    /**
     * Listeners and trackers go; the stored messages and results stay, unlike in clear.
     */
    @Override
    protected void onDestroy() {
        clearListeners();
        syncRefreshTracker = null;
        windowRefreshTracker = null;
    }

    protected IMailboxMeta getMailboxMeta() {
        return meta;
    }

    /**
     * A parsed record is cached and returned on later calls. When the meta string does not parse,
     * a new record is made with the current sync window as its status; it is kept in the field but
     * not written to the meta until setSyncStatusObject is called.
     */
    public SyncRecord getSyncStatusObject() {
        if (syncStatus != null) {
            return syncStatus;
        } else {
            syncStatus = SyncRecord.parse(meta.getSyncStatus());
            if (syncStatus == null) {
                syncStatus = new SyncRecord();
                syncStatus.setStatus(getSyncWindow());
            }
            return syncStatus;
        }
    }

    /**
     * The record must not be null: it becomes the cached object and its toString form is stored in
     * the meta.
     */
    public void setSyncStatusObject(SyncRecord syncStatus) {
        this.syncStatus = syncStatus;
        meta.setSyncStatus(this.syncStatus.toString());
    }

    /**
     * A meta without a key reads as "0", so isSyncKeyInitial treats a missing key and "0" alike.
     */
    public String getSyncKey() {
        return Defaults.firstNonNull(meta.getSyncKey(), "0");
    }

    public boolean isSyncKeyInitial() {
        return TextUtils2.isEmpty(getSyncKey()) || getSyncKey().equals("0");
    }

    public void setSyncKey(String syncKey) {
        meta.setSyncKey(syncKey);
    }

    /**
     * The label comes from StringResources for this mailbox, not from the meta's display name;
     * getName returns the same.
     */
    public String getLabel() {
        return StringResources.getInstance().getLabel(this);
    }

    @Override
    public String getName() {
        return getLabel();
    }

    public void setDisplayName(String name) {
        meta.setDisplayName(name);
        cachedDisplayName = null;
    }

    @Override
    public String getDisplayName() {
        return Defaults.firstNonNull(getMailboxMeta().getDisplayName(), "");
    }

    /**
     * Computed from the display name through PinyinConverter on first use and cached in
     * cachedDisplayName until the name changes.
     */
    public String getSortKey() {
        if (cachedDisplayName == null) {
            cachedDisplayName = PinyinConverter.toSortKey(getDisplayName());
        }
        return cachedDisplayName;
    }

    @Override
    public String getSummary() {
        return getSortKey();
    }

    /**
     * All these must hold before the meta's auto-sync flag counts: the type is none of 69, 70, 71,
     * 72, 84 or 85; the mailbox is an inbox on an account with push sync or has a server id; and
     * there is no account, or the account syncs email automatically, or the mailbox is not a user
     * mailbox. Then an unset flag reads as false. Example: a user mailbox with a server id on an
     * account without email auto sync gives false even with the flag set.
     */
    @Override
    public boolean isSyncEnabled() {
        return !isSpecialTypeTwo() && !isSpecialTypeOne() && !isSpecialTypeThree()
                && !isSpecialTypeFour()
                && ((getAccount().supportsPushSync() && isInbox()) || !isServerIdEmpty())
                && (account == null || account.isEmailAutoSync() || !isUserMailbox())
                ? Defaults.firstNonNull(getMailboxMeta().getAutoSync(), Boolean.valueOf(false)).booleanValue()
                : false;
    }

    /**
     * Runs in one unit of work. Turning sync on for a user mailbox also copies the account's sync
     * frequency into the window, which setSyncWindow drops when it is above the maximum.
     */
    public void setAutoSyncEnabled(boolean enabled) {
        UnitOfWork.begin();
        try {
            getMailboxMeta().setAutoSync(enabled);
            if (enabled && isUserMailbox() && getAccount() != null) {
                setSyncWindow(getAccount().getSyncFrequency());
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }

    /**
     * Unlike setAutoSyncEnabled this opens no unit of work and starts work: when the account
     * frequency is above 0 and differs from the window, startSync stores it and asks for a
     * refresh; when they are equal, setSyncRunning(false) is called. Example: frequency 3 with
     * window 2 calls startSync(3); with window 3 it calls setSyncRunning(false).
     */
    public void setAutoSyncFlag(boolean enabled) {
        getMailboxMeta().setAutoSync(enabled);
        if (enabled && isUserMailbox() && getAccount() != null
                && getAccount().getSyncFrequency() > 0) {
            if (getSyncWindow() == getAccount().getSyncFrequency()) {
                setSyncRunning(false);
            } else {
                startSync(getAccount().getSyncFrequency());
            }
        }
    }

    @Override
    public void setSyncEnabled(boolean enabled) {
        setAutoSyncFlag(enabled);
    }

    public int getSyncWindow() {
        // Default when the meta has no window: 4 for isCalendar() types, 8 for
        // isTasks() types, -2 otherwise.
        int defaultSync = -2;
        if (isCalendar()) {
            defaultSync = 4;
        } else if (isTasks()) {
            defaultSync = 8;
        }
        return Defaults.firstNonNull(meta.getSyncWindow(), Integer.valueOf(defaultSync)).intValue();
    }

    /**
     * There is no lower bound here: only values above getMaxSyncWindow are logged and dropped,
     * leaving the meta unchanged. Example with a maximum of 9: 10 is dropped, while 9 and -2 are
     * stored.
     */
    public void setSyncWindow(int syncWindow) {
        if (syncWindow > getMaxSyncWindow()) {
            Logger2.warn(LogCategory.ENTITY, "Attempt to set a sync window exceed limit, syncWindow="
                    + syncWindow + ", maxSyncWindow=" + getMaxSyncWindow());
            return;
        }
        getMailboxMeta().setSyncWindow(syncWindow);
    }

    /**
     * Without a task listener this returns the shared windowResult; with one, a new NOT_READY
     * result with no error.
     */
    public OperationResult getSyncSession() {
        return taskListener == null ? windowResult : new OperationResult(TaskState.NOT_READY, null);
    }

    /**
     * A new tracker and refresh request are made when the window changes or there is no unfinished
     * tracker; otherwise the running tracker is kept and no request is sent, so a call with the
     * current window during a refresh does nothing. windowChanged is computed before setSyncWindow
     * applies its limit, so a value above the maximum still makes a new tracker while the stored
     * window stays as it was.
     */
    public void startSync(int newWindow) {
        boolean windowChanged = newWindow != getSyncWindow();

        if (windowChanged) {
            setSyncWindow(newWindow);
        }
        if (windowChanged || windowRefreshTracker == null || windowRefreshTracker.isFinished()) {
            windowRefreshTracker = new RefreshTracker(new RangeListener() {
                @Override
                public void onStatusChanged(TaskState2 status2) {
                    TaskState status = toTaskState(status2);
                    // The field is read when the callback runs, so the error comes from whichever
                    // tracker is current then, and is null after onDestroy or clear has dropped
                    // it.
                    Throwable error = windowRefreshTracker == null ? null : windowRefreshTracker
                            .getError();
                    // The shared result is updated even while a task listener is set; only the
                    // listener notification is skipped then.
                    windowResult.setState(status);
                    windowResult.setError(error);
                    if (!isSyncCancelled()) {
                        notifyWindowStatus(status, error);
                    }
                }

                @Override
                public void onProgressChanged(Range value) {
                    notifyWindowProgress(value);
                }
            }, this);
            getSyncQueue().refreshMailboxIfNeeded(this, windowRefreshTracker);
        }
    }

    /**
     * Starting calls the account's onStartSync except for isCalendar types and then, unless an
     * unfinished tracker exists, makes a new one and asks the worker to refresh. Stopping sends
     * the same worker call with false and no tracker.
     */
    public void setSyncRunning(boolean start) {
        if (start) {
            // Mailboxes accepted by isCalendar() skip onStartSync.
            if (!isCalendar()) {
                account.onStartSync();
            }
            if (syncRefreshTracker == null || syncRefreshTracker.isFinished()) {
                syncRefreshTracker = new RefreshTracker(new RangeListener() {
                    @Override
                    public void onStatusChanged(TaskState2 status2) {
                        TaskState status = toTaskState(status2);
                        Throwable error = syncRefreshTracker == null ? null : syncRefreshTracker
                                .getError();
                        syncResult.setState(status);
                        syncResult.setError(error);
                        notifyRefreshStatus(status, error);
                    }

                    @Override
                    public void onProgressChanged(Range value) {
                        notifyRefreshProgress(value);
                    }
                }, this);
                getSyncQueue().refreshMailbox(this, true, syncRefreshTracker);
            }
        } else {
            getSyncQueue().refreshMailbox(this, false, null);
        }
    }

    @Override
    public void setRead(boolean start) {
        setSyncRunning(start);
    }

    public void setTaskListener(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    public boolean isSyncCancelled() {
        return taskListener != null;
    }

    FolderListenerAdapter getCallback() {
        return refreshHolder;
    }

    void setRefreshHolder(FolderListenerAdapter refreshHolder) {
        this.refreshHolder = refreshHolder;
    }

    /**
     * Maps each constant by name; any value not listed falls to NONE.
     */
    static TaskState toTaskState(TaskState2 state2) {
        final TaskState status;
        switch (state2) {
        case NONE:
            status = TaskState.NONE;
            break;
        case NOT_READY:
            status = TaskState.NOT_READY;
            break;
        case PENDING:
            status = TaskState.PENDING;
            break;
        case RUNNING:
            status = TaskState.RUNNING;
            break;
        case CANCELLING:
            status = TaskState.CANCELLING;
            break;
        case SUCCESS:
            status = TaskState.SUCCESS;
            break;
        case FAIL:
            status = TaskState.FAIL;
            break;
        case CANCEL:
            status = TaskState.CANCEL;
            break;
        default:
            status = TaskState.NONE;
            break;
        }
        return status;
    }

    /**
     * Maps by constant name through valueOf; a name TaskState2 lacks gives NONE, and so does a
     * null state, whose NullPointerException the catch takes.
     */
    static TaskState2 toTaskState2(TaskState state) {
        final TaskState2 state2;
        try {
            state2 = TaskState2.valueOf(state.toString());
        } catch (Exception e) {
            return TaskState2.NONE;
        }
        return state2;
    }

    /**
     * Rules: a window of 0 or below gives -2; a window at or above the maximum is kept; otherwise
     * it steps by 1 where allowed and jumps to 9 where not. Example with max 9 and sync allowed: a
     * user mailbox at 3 → 4, at 5 → 9. A mailbox accepted by isContacts() at 3 → 9.
     */
    public int getNextSyncWindow() {
        final int currentWindow = getSyncWindow();
        int newSyncWindow = 9;
        if (currentWindow <= 0) {
            newSyncWindow = -2;
        } else if (currentWindow < getMaxSyncWindow()) {
            if (getAccount().isEas()) {
                if (isCalendar()) {
                    newSyncWindow = currentWindow + 1;
                } else if (!isContacts() && currentWindow != 5) {
                    newSyncWindow = currentWindow + 1;
                }
            } else {
                newSyncWindow = currentWindow + 1;
            }
        } else {
            newSyncWindow = currentWindow;
        }
        return newSyncWindow;
    }

    /**
     * With no security policy the limit is 9. With one, calendar types use its calendar lookback,
     * contacts types stay at 9 and others use its email lookback, and a policy value of 0 also
     * means 9. Example: an email lookback of 3 makes 3 the maximum, so setSyncWindow(4) is dropped
     * and canExtendSyncWindow is false at 3.
     */
    private int getMaxSyncWindow() {
        SecurityPolicy policy = getAccount().getSecurityPolicy();
        int result = 9;
        if (policy != null) {
            if (isCalendar()) {
                result = policy.getMaxCalendarLookback();
            } else if (isContacts()) {
                result = 9;
            } else {
                result = policy.getMaxEmailLookback();
            }
            if (result == 0) {
                result = 9;
            }
        }
        return result;
    }

    @Override
    public boolean isSpecialMailbox() {
        // True for types 0, 7, 6, 5, 1 and 10.
        return isInbox() || isSpam() || isTrash() || isSent() || isArchive();
    }

    /**
     * Delegates to the time-ordered store; getThreadMessages returns the same list.
     */
    public List<MessageItem> getMessagesAfter(long time) {
        return messages.getEntriesAfter(time);
    }

    @Override
    public List<MessageItem> getThreadMessages(long time) {
        return getMessagesAfter(time);
    }

    @Override
    public void setComparator(MessageComparator comparator) {
        messages.setSortOrder(comparator);
    }

    @Override
    public MessageComparator getComparator() {
        return messages.getSortOrder();
    }

    @Override
    public boolean isSyncDue() {
        // 5 minutes normally, 60 minutes for calendar and contacts types. A mailbox
        // that never synced has time 0 and is due at once.
        long timeout = syncTimeout;
        if (isCalendar() || isContacts()) {
            timeout = longSyncTimeout;
        }
        // Example: a regular mailbox last synced at 1000000 ms is due from 1300000 ms on; a
        // calendar mailbox from 4600000 ms on.
        return System.currentTimeMillis() >= timeout + getSyncTime();
    }

    public long getSyncTime() {
        return Defaults.firstNonNull(meta.getSyncTime(), Long.valueOf(0L)).longValue();
    }

    @Override
    public long getLastNotifiedTime() {
        return lastNotifiedTime;
    }

    public void setLastNotifiedTime(long time) {
        lastNotifiedTime = time;
    }

    public void setType(int type) {
        meta.setType(type);
    }

    /**
     * FolderSyncAdapter sets the mailbox type through this.
     */
    @Override
    public void setVersion(int type) {
        setType(type);
    }

    public void setSyncTime(long time) {
        meta.setSyncTime(time);
    }

    public Account2 getAccount() {
        return account;
    }

    /**
     * The account must not be null; its id is written to the meta at once.
     */
    void setAccount(Account2 account) {
        this.account = account;
        meta.setAccountKey(account.getId2());
    }

    long getParentKey() {
        return Defaults.firstNonNull(meta.getParentKey(), Long.valueOf(-1L)).longValue();
    }

    /**
     * Resolves the parent through the account by the meta's parent key and caches it. A key of -1,
     * or a parent the account cannot find, leaves the field null, so the lookup repeats on each
     * call. The account must be set whenever the key is not -1.
     */
    public Mailbox getParent() {
        if (parent == null) {
            long parentKey = Defaults.firstNonNull(meta.getParentKey(), Long.valueOf(-1L)).longValue();
            if (-1L != parentKey) {
                parent = getAccount().findMailboxById(parentKey);
            }
        }
        return parent;
    }

    /**
     * Sets the cached parent and the meta's key and parent server id together in one unit of work;
     * null clears them to -1 and null. The children lists are not touched here.
     */
    void setParent(Mailbox newParent) {
        UnitOfWork.begin();
        try {
            parent = newParent;
            if (parent != null) {
                meta.setParentKey(parent.getId2());
                meta.setParentServerId(parent.getSubject());
            } else {
                meta.setParentKey(-1L);
                meta.setParentServerId(null);
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }

    @Override
    public List<Mailbox> getAllChildren() {
        List<Mailbox> result = new ArrayList<Mailbox>();
        Collection<Mailbox> allChildren = getChildren();
        for (Mailbox mb : allChildren) {
            result.add(mb);
            result.addAll(mb.getAllChildren());
        }
        return result;
    }

    @Override
    public Collection<Mailbox> getChildren() {
        return children.getAll();
    }

    @Override
    public boolean hasChildren() {
        return children.size() > 0;
    }

    /**
     * No check is made that the mailbox's parent is this one; removeChild does check.
     */
    void addChild(Mailbox mailbox) {
        children.add(mailbox);
    }

    /**
     * Throws InvalidParameterException unless the mailbox's getParent equals this one, so its
     * parent link must still point here when it is removed.
     */
    void removeChild(Mailbox mailbox) {
        if (!equals(mailbox.getParent())) {
            throw new InvalidParameterException("Remove mailbox which is not a child of current mailbox");
        }
        children.remove(mailbox);
    }

    /**
     * Opens a batch on this thread's NotificationBatch; the matching endBatch must run on the same
     * thread, in a finally block as the callers here do.
     */
    void beginBatch() {
        getBatch().startBatch();
    }

    void endBatch() {
        getBatch().finishBatch();
    }

    @Override
    public int moveMessages(Collection<MessageItem> messages, Message2 target) {
        int movedCount = 0;
        if (target == this) {
            movedCount = messages.size();
        } else {
            beginBatch();
            ((Mailbox) target).beginBatch();
            try {
                for (MessageItem message : messages) {
                    try {
                        if (MessageStates.isSyncPending(message.getMailbox())) {
                            ((MailMessage) message).moveToMailbox((Mailbox) target);
                            movedCount++;
                        }
                    } catch (Throwable e) {
                        Logger2.error(LogCategory.ENTITY,
                                "move message got exception : %s", e.getMessage());
                    }
                }
            } finally {
                endBatch();
                ((Mailbox) target).endBatch();
            }
        }
        return movedCount;
    }

    @Override
    public int moveThreads(Collection<Thread> conversations, Message2 target) {
        List<Mailbox> userMailboxes = new ArrayList<Mailbox>();
        int movedCount = 0;
        for (Mailbox mb : getAccount().getSubfolders()) {
            if (mb.isUserMailbox()) {
                userMailboxes.add(mb);
                mb.beginBatch();
            }
        }
        try {
            for (Thread conv : conversations) {
                movedCount = conv.moveTo(target) ? movedCount + 1 : movedCount;
            }
        } finally {
            for (Mailbox mb : userMailboxes) {
                mb.endBatch();
            }
        }
        return movedCount;
    }

    /**
     * The account's mailbox of type 6, when there is one, batches its events along with this one
     * while the messages are deleted. Each message whose delete() throws is logged and left out of
     * the count. Both batches close in the finally block, type 6 first.
     */
    public int deleteMessages(Collection<? extends MessageItem> messagesToRemove) {
        int removeMessages = 0;
        Mailbox trash = getAccount().findMailboxByType(6);
        if (trash != null) {
            trash.beginBatch();
        }
        beginBatch();
        try {
            for (MessageItem message : messagesToRemove) {
                try {
                    message.delete();
                    removeMessages++;
                } catch (Throwable e) {
                    Logger2.error(LogCategory.ENTITY,
                            "delete message got exception : %s", e.getMessage());
                }
            }
        } finally {
            if (trash != null) {
                trash.endBatch();
            }
            endBatch();
        }
        return removeMessages;
    }

    @Override
    public int removeThreads(Collection<Thread> conversations) {
        List<Mailbox> userMailboxes = new ArrayList<Mailbox>();
        int removedCount = 0;
        for (Mailbox mb : getAccount().getSubfolders()) {
            if (mb.isUserMailbox()) {
                userMailboxes.add(mb);
                mb.beginBatch();
            }
        }
        try {
            for (Thread conv : conversations) {
                removedCount = conv.delete() ? removedCount + 1 : removedCount;
            }
        } finally {
            for (Mailbox mb : userMailboxes) {
                mb.endBatch();
            }
        }
        return removedCount;
    }

    /**
     * Unlike addMailMessage this has no duplicate check, attachment handling, rule run or change
     * notification. The size check runs before the add, so the count it reads excludes this
     * message. putMessageKey ignores a null id, so the key is recorded only when the message has
     * its id by then.
     */
    void insertMessage(MessageItem message) {
        UnitOfWork.begin();
        try {
            if (getUnreadCount() > maxMessageCount) {
                maxMessageCount += maxMessageCount / 4;
                Logger2.reportEvent(LogEvent.TOO_MANY_MESSAGES.name(),
                        "Too many messages in mailbox %s (%d) ", getLabel(), getUnreadCount());
            }
            MailMessage mailMessage = (MailMessage) message;
            mailMessage.setMailbox(this);
            messages.add(mailMessage);
            mailMessage.prepareSave();
            putMessageKey(mailMessage.getServerId(), mailMessage.getId());
            getBatch().addMessage(mailMessage);
            mailMessage.fillConversation();
        } finally {
            UnitOfWork.current().commit();
        }
    }

    /**
     * Messages already bound to a mailbox are logged and skipped. Outside the search mailbox, a
     * message whose server id is already in the key cache is not added: the stored message with
     * that id is bound here again instead. New messages are added without their own change events.
     */
    public void addMessages(List<MessageItem> messages) {
        List<MessageItem> list = new ArrayList<MessageItem>();
        beginBatch();
        try {
            for (MessageItem message : messages) {
                if (message.getMailbox() != null) {
                    Logger2.info("MailClient",
                            "Failed to add message to mailbox. Message already added.");
                } else {
                    String emailServerId = message.getServerId();
                    // The search mailbox holds hits of several folders, whose uids may be the
                    // same, so there a hit is always added.
                    if (emailServerId != null && !isSearchMailbox()) {
                        try {
                            MessageItem existedMsg = getMessageByKey(emailServerId);
                            ((MailMessage) existedMsg).setMailbox(this);
                            continue;
                        } catch (EntityException e) {
                            // not exist yet,just proceed
                        }
                    }
                    ((MailMessage) message).attachToMailbox(this);
                    if (addMailMessage((MailMessage) message, false)) {
                        list.add(message);
                    }
                }
            }
        } finally {
            endBatch();
        }
        // Runs after endBatch, so listeners get the grouped added-message event before each
        // message's own change event.
        for (MessageItem message : list) {
            ((MailMessage) message).notifyChanged();
        }
    }

    /**
     * Adds through addMessages(List) and returns how many messages the mailbox gained.
     */
    public int addMessages(Collection<? extends MessageItem> items) {
        int before = messages.size();
        addMessages(new ArrayList<MessageItem>(items));
        // Example: 5 stored and 3 given, one of them a duplicate, leaves 7 and returns 2; skipped
        // and duplicate messages do not count.
        return messages.size() - before;
    }

    /**
     * Unlike the list form, this checks the key cache in the search mailbox too, returns true when
     * a message with the same server id already exists (binding that one here, not the argument)
     * and sends the change event at once. Returns false when the message is already bound or
     * addMailMessage refuses it.
     */
    public boolean addMessage(MessageItem message) {
        boolean ok = false;
        if (message.getMailbox() != null) {
            Logger2.info("MailClient", "Failed to add message to mailbox. Message already added.");
        } else {
            String emailServerId = message.getServerId();
            if (emailServerId != null) {
                try {
                    MessageItem existedMessage = getMessageByKey(emailServerId);
                    ((MailMessage) existedMessage).setMailbox(this);
                    return true;
                } catch (EntityException e) {
                    ;// not exist yet, just proceed
                }
            }

            ((MailMessage) message).attachToMailbox(this);
            ok = addMailMessage((MailMessage) message, true);
        }
        return ok;
    }

    /**
     * Forwards to addMessage, so the call adds the message when it is new and returns addMessage's
     * result.
     */
    @Override
    public boolean containsItem(MessageItem message) {
        return addMessage(message);
    }

    /**
     * Records only a move event for a message in the store; the message itself stays in place.
     */
    void removeMessage(MessageItem message) {
        if (messages.contains((MailMessage) message)) {
            getBatch().moveMessage(message);
        }
    }

    /**
     * Example: when the comparator's first field equals the given field, the message is reported
     * as moved so listeners can place it again; any other field sends nothing.
     */
    void removeIfSortedBy(MessageItem message, MessageComparator.SortField2 sortField) {
        MessageComparator comparator = messages.getSortOrder();
        if (comparator != null && sortField.equals(comparator.getFirstComparator())) {
            removeMessage(message);
        }
    }

    /**
     * Messages that are not new are refused when their server id is reserved or already in
     * messageIndex, and only those get indexed by MessageIndexer afterwards. The accepted message
     * is bound, its attachments prepared, stored, keyed, linked to its conversation and reported
     * to the batch; then attachment listeners, the account's rules and, for unread inbox mail, the
     * new-message count follow. The unit of work commits before the optional change event and
     * IndexWorker, which the search mailbox skips. Returns false only for the refused duplicate.
     */
    private boolean addMailMessage(final MailMessage message, boolean showNotification) {
        UnitOfWork.begin();
        try {
            boolean needsIndex = !message.isNewMessage();
            if (needsIndex && isIndexed(message.getServerId())) {
                return false;
            }
            message.setMailbox(this);
            for (final Attachment attachment : message.getAttachmentList()) {
                // Each attachment takes its own id, as the message does in messages.add below: its
                // file and its provider uri are keyed by it.
                attachment.ensureVersion();
                // A copy's content (MailMessage.copy, e.g. a sent copy) waits in a temp file until
                // the copy has that id.
                if (attachment.contentFileName != null) {
                    attachment.commitTmpFile();
                }
                // Attachments linked to a source attachment (a parent) lose any stored location, so
                // the location cannot point at a file from another placement.
                if (attachment.getParent() != null) {
                    if (!TextUtils2.isEmpty(attachment.getLocationRef())) {
                        attachment.setLocation(null);
                    }
                }
            }
            messages.add(message);
            // Here the size check runs after the add, so it counts this message.
            if (getUnreadCount() > maxMessageCount) {
                maxMessageCount += maxMessageCount / 4;
                Logger2.reportEvent(LogEvent.TOO_MANY_MESSAGES.name(),
                        "Too many messages in mailbox %s (%d) ", getLabel(), getUnreadCount());
            }
            message.prepareSave();
            putMessageKey(message.getServerId(), message.getId());
            message.fillConversation();
            getBatch().addMessage(message);
            if (account != null && message.hasAttachment()) {
                Collection<EmailSummary> messageClaims = new ArrayList<EmailSummary>();
                messageClaims.addAll(message.getAttachmentList());
                account.notifyAttachmentsAdded(messageClaims);
            }
            // When the account has a rule list, its rules run on the message inside the same unit
            // of work.
            if (RuleList.getRuleList(getAccount()) != null) {
                RuleList.getRuleList(getAccount()).apply(message);
            }

            // An inbox message raises the account's new-message count only if it is unread and its
            // timestamp exceeds getAccount().getLastSeenMessage().
            if (isInbox() && !message.isRead()
                    && message.getTimestamp() > getAccount().getLastSeenMessage()) {
                getAccount().increaseNewMessageCount(1);
            }

            // Copied into a final local so the Runnable can read it; the indexing call is handed
            // to TaskExecutor rather than made here.
            final boolean indexIt = needsIndex;
            TaskExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    if (indexIt) {
                        MessageIndexer.indexMessage(message);
                    }
                }

            });
        } finally {
            UnitOfWork.current().commit();
        }
        if (showNotification) {
            message.notifyChanged();
        }
        if (!isSearchMailbox()) {
            IndexWorker.add(message);
        }
        return true;
    }

    /**
     * The cast makes the call resolve to the MailMessage overload below; a message of another
     * class throws ClassCastException.
     */
    private boolean addMessageWithFlags(MessageItem message, int flags) {
        return addMessageWithFlags((MailMessage) message, flags);
    }

    /**
     * No duplicate check is made and each add's result is ignored; listeners get one set of events
     * when endBatch runs.
     */
    void addMessagesWithFlags(List<MessageItem> messages, int flags) {
        beginBatch();
        try {
            for (MessageItem message : messages) {
                addMessageWithFlags(message, flags);
            }
        } finally {
            endBatch();
        }
    }

    /**
     * The body is cleared before the flags are added. An outbox message that is outgoing and
     * syncable gets a scheduled send. Messages with the Integer.MIN_VALUE flag, or in the search
     * mailbox, are not passed to IndexWorker. Always returns true.
     */
    private boolean addMessageWithFlags(MailMessage message, int flags) {
        UnitOfWork.begin();
        try {
            message.setMailbox(this);
            messages.add(message);
            putMessageKey(message.getServerId(), message.getId());
            message.clearBody();
            // Adds the given flags, after the cached body has been dropped.
            message.addFlag(flags);
            message.fillConversation();
            getBatch().addMessage(message);
            if (isOutbox() && message.isOutgoing() && message.isSyncable()) {
                message.createScheduledSend();
            }

            if (account != null && message.hasAttachment()) {
                List<EmailSummary> messageClaims = new ArrayList<EmailSummary>();
                messageClaims.addAll(message.getAttachmentList());
                account.notifyAttachmentsAdded((Collection) messageClaims);
            }
            if (!isSearchMailbox() && !message.hasFlag(Integer.MIN_VALUE)) {
                IndexWorker.add(message);
            }
        } finally {
            UnitOfWork.current().commit();
        }
        return true;
    }

    /**
     * Each listener is called in its own try block, so one that throws is logged and the rest are
     * still called; the three senders below work the same way.
     */
    private void notifyRefreshStatus(final TaskState state, final Throwable error) {
        for (final FolderListenerAdapter l : getListenersCopy()) {
            try {
                l.onRefreshStatus(state, error);
            } catch (Throwable e) {
                Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                        "Error occurred when refresh status change! %s", e.getMessage());
            }
        }
    }

    private void notifyWindowStatus(final TaskState state, final Throwable error) {
        for (final FolderListenerAdapter l : getListenersCopy()) {
            try {
                l.onWindowStatus(state, error);
            } catch (Throwable e) {
                Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                        "Error occurred when change window status change! %s", e.getMessage());
            }
        }
    }

    private void notifyRefreshProgress(final Range currentProgress) {
        for (final FolderListenerAdapter l : getListenersCopy()) {
            try {
                l.onRefreshProgress(currentProgress);
            } catch (Throwable e) {
                Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                        "Error occurred when refresh progress change! %s", e.getMessage());
            }
        }
    }

    private void notifyWindowProgress(final Range currentProgress) {
        for (final FolderListenerAdapter l : getListenersCopy()) {
            try {
                l.onWindowProgress(currentProgress);
            } catch (Throwable e) {
                Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                        "Error occurred when change window progress change! %s", e.getMessage());
            }
        }
    }

    /**
     * A key counts as known when it is reserved or mapped in messageIndex; a null key finds
     * nothing in either.
     */
    private boolean isIndexed(String emailKey) {
        indexLock.readLock().lock();
        try {
            return reservedNames.contains(emailKey) || messageIndex.get(emailKey) != null;
        } finally {
            indexLock.readLock().unlock();
        }
    }

    /**
     * Each message is removed locally, with no server operation, inside one batch.
     */
    public void removeMessages(List<MessageItem> messages) {
        beginBatch();
        try {
            for (MessageItem message : messages) {
                ((MailMessage) message).deleteSoftly();
            }
        } finally {
            endBatch();
        }
    }

    /**
     * Leaves the conversation first. NotificationBatch.removeMessage always returns true, so the
     * key and the stored message are always removed; with no batch open the removal event goes out
     * before that. Attachment listeners then hear of the deleted attachments.
     */
    void removeMessageFromMailbox(MailMessage message) {
        Conversation con = message.getConversationLink();
        if (con != null) {
            con.removeMessage(message);
        }

        if (getBatch().removeMessage(message)) {
            if (message.getServerId() != null) {
                removeMessageKey(message.getServerId());
            }
            messages.remove(message);
        }

        if (account != null && message.hasAttachment()) {
            List<EmailSummary> messageClaims = new ArrayList<EmailSummary>();
            messageClaims.addAll(message.getAttachmentList());
            account.notifyAttachmentsDeleted(messageClaims);
        }
    }

    /**
     * Null ids and empty server ids are ignored; the map cannot hold a null value.
     */
    private void putMessageKey(String serverId, Long messageId) {
        if (messageId == null || TextUtils2.isEmpty(serverId)) {
            return;
        }
        messageKeyCache.put(serverId, messageId);
    }

    /**
     * The new key is stored before the old one is removed.
     */
    void updateMessageKey(String oldServerId, String newServerId, Long messageId) {
        putMessageKey(newServerId, messageId);
        removeMessageKey(oldServerId);
    }

    private void removeMessageKey(String serverId) {
        if (TextUtils2.isEmpty(serverId)) {
            return;
        }
        messageKeyCache.remove(serverId);
    }

    /**
     * Works only when the cache holds a wrapper for the conversation's id. The conversation is
     * told first, then the batch, the cache and the wrapper are cleared, and the pending count
     * drops when the conversation has no id.
     */
    void removeConversation(Conversation conversation) {
        Thread conv = conversations.getById(conversation.getId2().longValue());
        if (conv != null) {
            conversation.onRemoved((ConversationWrapper) conv);
            if (getBatch().removeConversation(conv)) {
                conversations.remove(conv);
                ((ConversationWrapper) conv).destroyWrapper();
                if (!conversation.hasId()) {
                    decrementPendingCount();
                }
            }
        }
    }

    /**
     * createFor may return null, in which case nothing changes. An unread conversation raises the
     * pending count before it is linked to its wrapper and reported.
     */
    void addConversation(Conversation conversation) {
        Thread conv = conversations.createFor(conversation);
        if (conv != null) {
            if (!conv.isRead()) {
                incrementPendingCount();
            }

            conversation.onAdded((ConversationWrapper) conv);
            getBatch().addConversation(conv);
        }
    }

    /**
     * Reported as moved only when the cache has an entry for the id and holds this conversation.
     */
    void updateConversation(Thread conversation) {
        if (conversations.getById(conversation.getId2().longValue()) != null
                && conversations.contains(conversation)) {
            getBatch().moveConversation(conversation);
        }
    }

    /**
     * Runs in one unit of work. The worker forgets the mailbox first and children are deleted
     * before it. A message with a queued MOVE operation only loses that operation from the queue
     * and is not soft-deleted here; the others and every indexed message are soft-deleted. After
     * the reporting below the account drops the mailbox, and destroy runs last.
     */
    public void delete() {
        UnitOfWork.begin();
        try {
            getSyncQueue().removeMailbox(this);
            for (Mailbox child : getChildren()) {
                child.delete();
            }
            for (MailMessage message : getMessages()) {
                Operation operation = message.getOperation(OperationType.MOVE);
                if (operation != null) {
                    message.removeFromQueue(operation);
                    continue;
                }
                message.deleteSoftly();
            }
            for (MailMessage message : getPushMessages()) {
                message.deleteSoftly();
            }

            // Calendar mailboxes report through RemoteReporter only when the device is secured and
            // its key store locked; contacts mailboxes report only when the policy is enforced and
            // the certificate store ready, through reportUserError when isGmail is true and
            // reportUserWarning otherwise.
            if (isCalendar()) {
                if (SecurityFacade.getInstance().isDeviceSecured()
                        && SecurityFacade.getInstance().isKeyStoreLocked()) {
                    RemoteReporter.reportKeyValue(getAccount().getEmailAddress(), getLabel());
                }
            } else if (isContacts() && SecurityFacade.getInstance().isPolicyEnforced()
                    && SecurityFacade.getInstance().isCertificateStoreReady()) {
                if (getAccount().isGmail()) {
                    RemoteReporter.reportUserError(getAccount().getEmailAddress());
                } else {
                    RemoteReporter.reportUserWarning(getAccount().getEmailAddress());
                }
            }
            // The mailbox leaves the account before it is destroyed.
            getAccount().removeMailbox(this);
            destroy();
        } finally {
            UnitOfWork.current().commit();
        }
    }

    /**
     * Skipped when the parent already is the target, compared by identity, which also covers null.
     * Otherwise the account removes the mailbox and adds it back under the new parent in one unit
     * of work.
     */
    public void moveTo(Mailbox newMailbox) {
        if (getParent() != newMailbox) {
            UnitOfWork.begin();
            try {
                getAccount().removeMailbox(this);
                getAccount().addMailbox(this, newMailbox);
            } finally {
                UnitOfWork.current().commit();
            }
        }
    }

    /**
     * Every refusal returns null: a default mailbox gets ILLEGAL_OPERATION, a bad name has already
     * been reported by isValidName, canOperate receives loadable and decides, and a mailbox
     * without a server id gets ILLEGAL_OPERATION. Otherwise the worker renames it under its
     * current parent server id and its checker is returned.
     */
    public TaskStatusChecker updateFolder(String newFolderName, Loadable<Folder.FolderError> loadable) {
        TaskStatusChecker checker = null;
        if (isDefaultMailbox()) {
            if (loadable != null) {
                loadable.onResult(new Result<Folder.FolderError>(Result.Status.FAIL,
                        Folder.FolderError.ILLEGAL_OPERATION));
            }
            Logger2.debug("UpdateMailbox", "don't operate default mailbox ");
        } else {
            if (!isValidName(newFolderName, loadable)) {
                Logger2.debug("UpdateMailbox", "display name must be between 1 and 256 characters in length");
            } else if (getAccount().canOperate(loadable)) {
                if (isServerIdEmpty()) {
                    Logger2.debug("UpdateMailbox", "server id is null or empty");
                    if (loadable != null) {
                        loadable.onResult(new Result<Folder.FolderError>(Result.Status.FAIL, Folder.FolderError.ILLEGAL_OPERATION));
                    }
                } else {
                    checker = getSyncQueue().startMailboxOperation(this, newFolderName, getParentServerId(), loadable);
                }
            }
        }
        return checker;
    }

    @Override
    public TaskStatusChecker loadByKey(String newFolderName, Loadable<Folder.FolderError> loadable) {
        return updateFolder(newFolderName, loadable);
    }

    /**
     * Keeps the current label as the name and changes only the parent. A null newParent gives a
     * null parent server id; a parent without a server id is refused with ILLEGAL_OPERATION and
     * null. The other refusals follow updateFolder.
     */
    public TaskStatusChecker moveFolder(Message2 newParent, Loadable<Folder.FolderError> loadable) {
        TaskStatusChecker checker = null;
        if (isDefaultMailbox()) {
            if (loadable != null) {
                loadable.onResult(new Result<Folder.FolderError>(Result.Status.FAIL,
                        Folder.FolderError.ILLEGAL_OPERATION));
            }
            Logger2.debug("MoveMailbox", "don't operate default mailbox ");
        } else if (getAccount().canOperate(loadable)) {
            if (isServerIdEmpty()) {
                Logger2.debug("MoveMailbox", "server id is null or empty");
                if (loadable != null) {
                    loadable.onResult(new Result<Folder.FolderError>(Result.Status.FAIL, Folder.FolderError.ILLEGAL_OPERATION));
                }
            } else {
                String newParentServerId = null;
                if (newParent != null) {
                    newParentServerId = newParent.getSubject();
                    if (TextUtils2.isEmpty(newParentServerId)) {
                        Logger2.debug("MoveMailbox", "parent server id is null or empty");
                        if (loadable != null) {
                            loadable.onResult(new Result<Folder.FolderError>(Result.Status.FAIL, Folder.FolderError.ILLEGAL_OPERATION));
                        }
                        return checker;
                    }
                }
                checker = getSyncQueue().startMailboxOperation(this, getLabel(), newParentServerId, loadable);
            }
        }
        return checker;
    }

    @Override
    public TaskStatusChecker loadFrom(Message2 newParent, Loadable<Folder.FolderError> loadable) {
        return moveFolder(newParent, loadable);
    }

    /**
     * Same refusals as moveFolder except the parent check; on success the worker starts the delete
     * action and its checker is returned.
     */
    public TaskStatusChecker deleteFolder(Loadable<Folder.FolderError> loadable) {
        TaskStatusChecker checker = null;
        if (isDefaultMailbox()) {
            if (loadable != null) {
                loadable.onResult(new Result<Folder.FolderError>(Result.Status.FAIL,
                        Folder.FolderError.ILLEGAL_OPERATION));
            }
            Logger2.debug("DeleteMailbox", "don't operate default mailbox ");
        } else if (getAccount().canOperate(loadable)) {
            if (isServerIdEmpty()) {
                Logger2.debug("DeleteMailbox", "server id is null or empty");
                if (loadable != null) {
                    loadable.onResult(new Result<Folder.FolderError>(Result.Status.FAIL, Folder.FolderError.ILLEGAL_OPERATION));
                }
            } else {
                checker = getSyncQueue().startMailboxAction(this, loadable);
            }
        }
        return checker;
    }

    @Override
    public TaskStatusChecker load(Loadable<Folder.FolderError> loadable) {
        return deleteFolder(loadable);
    }

    public boolean isUnknownType() {
        return -1 == getType();
    }

    /**
     * Types 0, 3, 4, 5, 6, 7 and 81 to 85; the folder operations above refuse these.
     */
    public boolean isDefaultMailbox() {
        switch (getType()) {
        case 0:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 81:
        case 82:
        case 83:
        case 84:
        case 85:
            return true;
        default:
            return false;
        }
    }

    @Override
    public boolean isSystemFolder() {
        return isDefaultMailbox();
    }

    @Override
    public boolean isInbox() {
        return getType() == 0;
    }

    @Override
    public boolean isSpam() {
        return 7 == getType();
    }

    @Override
    public boolean isDrafts() {
        return 3 == getType();
    }

    @Override
    public boolean isDraft() {
        return isDrafts();
    }

    /**
     * Trash holds the deleted messages.
     */
    @Override
    public boolean isDeleted() {
        return isTrash();
    }

    /**
     * The outbox and sent mailboxes hold outgoing mail.
     */
    @Override
    public boolean isOutgoing() {
        return isOutbox() || isSent();
    }

    @Override
    public boolean isLocal() {
        return isServerIdEmpty();
    }

    /**
     * A sync of this mailbox runs while its task listener is set.
     */
    @Override
    public boolean isSyncing() {
        return isSyncCancelled();
    }

    @Override
    public boolean isSending() {
        return isOutbox();
    }

    @Override
    public boolean isSent() {
        return 5 == getType();
    }

    @Override
    public boolean isOutbox() {
        return 4 == getType();
    }

    @Override
    public boolean isTrash() {
        return 6 == getType();
    }

    /**
     * Types 1 and 10 both count here, though buildOptions refuses type 1.
     */
    @Override
    public boolean isArchive() {
        int type = getType();
        return 1 == type || 10 == type;
    }

    @Override
    public boolean isSearchMailbox() {
        return 8 == getType();
    }

    @Override
    public boolean isDeletedItems() {
        return 257 == getType();
    }

    public boolean isCalendar() {
        int type = getType();
        return 65 == type || 81 == type;
    }

    public boolean isContacts() {
        int type = getType();
        return 66 == type || 82 == type;
    }

    @Override
    public boolean isTasks() {
        int type = getType();
        return 67 == type || 83 == type;
    }

    @Override
    public boolean isOutboxType() {
        return 2 == getType();
    }

    private boolean isSpecialTypeOne() {
        int type = getType();
        return 70 == type || 84 == type;
    }

    private boolean isSpecialTypeTwo() {
        int type = getType();
        return 71 == type || 85 == type;
    }

    private boolean isSpecialTypeThree() {
        return 72 == getType();
    }

    private boolean isSpecialTypeFour() {
        return 69 == getType();
    }

    /**
     * Types 0 to 63; the unknown type -1 and types from 64 up are not user mailboxes.
     */
    public boolean isUserMailbox() {
        int type = getType();
        return type < 64 && type > -1;
    }

    public boolean isTrashType() {
        return 9 == getType();
    }

    public List<MailMessage> getMessages() {
        return messages.getAll();
    }

    @Override
    public List<MailMessage> getMessageItems() {
        return getMessages();
    }

    /**
     * Stored messages whose isSynced is false, followed by every message in messageIndex.
     */
    public List<MailMessage> getVisibleMessages() {
        List<MailMessage> visibleMessages = new ArrayList<MailMessage>();
        for (MailMessage mail : getMessages()) {
            if (!mail.isSynced()) {
                visibleMessages.add(mail);
            }
        }
        visibleMessages.addAll(getPushMessages());
        return visibleMessages;
    }

    @Override
    public List<? extends MessageItem> getThreads() {
        return messages.getMessages();
    }

    /**
     * Returns the size of the whole message store, the figure the maxMessageCount checks read.
     */
    @Override
    public int getUnreadCount() {
        return messages.size();
    }

    /**
     * Two lookups: the key cache gives the id, then the store gives the message; a miss at either
     * step throws EntityException, which addMessage and addMessages take as the sign to add.
     */
    public MessageItem getMessageByKey(String serverMessageKey) throws EntityException {
        Long mid = getCachedMessageId(serverMessageKey);
        if (mid == null) {
            throw new EntityException("Can't find the message " + serverMessageKey);
        }
        MessageItem message = (MessageItem) messages.getById(mid.longValue());
        if (message == null) {
            throw new EntityException("Can't find the message " + serverMessageKey);
        }
        return message;
    }

    /**
     * Returns null instead of throwing: after a miss in the key cache or the store it falls back
     * to messageIndex.
     */
    public MessageItem findMessage(String serverMessageKey) {
        Long mid = getCachedMessageId(serverMessageKey);
        if (mid != null) {
            MessageItem item = (MessageItem) messages.getById(mid.longValue());
            if (item != null) {
                return item;
            }
        }
        return getMessageByServerId(serverMessageKey);
    }

    /**
     * A null id returns null here because ConcurrentHashMap.get throws on a null key.
     */
    private Long getCachedMessageId(String serverId) {
        if (serverId == null) {
            return null;
        }
        synchronized (messageKeyCache) {
            return messageKeyCache.get(serverId);
        }
    }

    @Override
    public List<Thread> getFolders() {
        return conversations.getAll();
    }

    @Override
    public Thread getConversation(long id) {
        return conversations.getById(id);
    }

    @Override
    public int getTotalCount() {
        return conversations.size();
    }

    @Override
    public int getConversationCount() {
        return conversations.size();
    }

    public MessageItem getMessage(long id) {
        return (MessageItem) messages.getById(id);
    }

    @Override
    public MessageItem getMessageById(long id) {
        return getMessage(id);
    }
    
    /**
     * A null entry at the position is reported as IllegalAccessException.
     */
    public MessageItem getMessageAt(int position) throws IllegalAccessException {
        MessageItem message = (MessageItem) messages.getByIndex(position);
        if (message == null) {
            throw new IllegalAccessException("No message at index " + position);
        }
        return message;
    }

    /**
     * Looks in this store, then depth-first through the children, and returns the first hit or
     * null.
     */
    MailMessage findMessageById(long id) {
        MailMessage message = (MailMessage) messages.getById(id);
        if (message == null) {
            Collection<Mailbox> children = getChildren();
            for (Mailbox mailbox : children) {
                message = mailbox.findMessageById(id);
                if (message != null) {
                    break;
                }
            }
        }
        return message;
    }

    protected AccountWorker getSyncQueue() {
        return getAccount().getWorker();
    }

    /**
     * False once the window reaches getMaxSyncWindow.
     */
    public boolean canExtendSyncWindow() {
        return getSyncWindow() < getMaxSyncWindow();
    }

    /**
     * More mail can be loaded while the sync window can still be widened.
     */
    @Override
    public boolean hasMore() {
        return canExtendSyncWindow();
    }

    @Override
    public int removeMessages(Collection<? extends MessageItem> items) {
        return deleteMessages(items);
    }

    /**
     * Collects the attachments of every stored message; messages held only in messageIndex are not
     * included.
     */
    public List<Attachment> getMessageTerms() {
        List<Attachment> all = new ArrayList<Attachment>();
        for (MailMessage message : getMessages()) {
            all.addAll(message.getAttachmentList());
        }

        return all;
    }

    /**
     * Uses the parent field, not getParent, so an unresolved parent prints as "null" and no lookup
     * happens.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Mailbox:[ ");
        builder.append("(name)").append(getLabel()).append(", ");
        builder.append("(hash code)").append(hashCode()).append(", ");
        builder.append("(account)").append(account != null ? account.getName() : "null")
                .append(", ");
        builder.append("(parent)").append(parent != null ? parent.getLabel() : "null").append(", ");
        builder.append("(children)").append(children != null ? (Object) Integer.valueOf(children.size()) : "null");
        builder.append("]");

        return builder.toString();
    }

    public MessageOptions toEntity() {
        return MetaConverter.toMailboxModel(getMailboxMeta());
    }

    public String getParentServerId() {
        return meta.getParentServerId();
    }

    public void setParentServerId(String parentServerId) {
        meta.setParentServerId(parentServerId);
    }

    /**
     * The delimiter is stored as a character code; null gives null. Example: a stored 47 gives
     * "/".
     */
    public String getDelimiterString() {
        return meta.getDelimiter() == null ? null : Character.toString((char) meta.getDelimiter().intValue());
    }

    /**
     * Opens its own IMAP store from the account's host config and closes it in the finally block
     * even when counting or searching throws. Returns true when the folder's total differs from
     * the number of ids searchSince returns for the date 30 days back; example: 120 in total and
     * 80 found gives true.
     */
    @Override
    public boolean fetchBody() throws LoginException, MailException, StorageException,
            RemoteException2, ConfigException, ProtocolException2, ImapException,
            PopServerException, PopParseException, LoginSecurityException, IOException {

        String imapFolderName = getSubject();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -30);
        Date thirtyDaysAgo = cal.getTime();
        ImapMailStore store = new ImapFolder(new AccountConfig(account.getHostAuth()
                .getConfig(), true));
        store.open();
        try {
            int msgCount = store.countMessages(imapFolderName);
            Set<String> serverIds = store.searchSince(imapFolderName, thirtyDaysAgo, null);
            return msgCount != serverIds.size();
        } finally {
            store.close();
        }
    }

    List<MessageItem> getMessagesAt(long time) {
        return messages.getEntriesAt(time);
    }

    /**
     * Only IMAP accounts are scanned; others give 0. Visible messages with flag 1024 or no server
     * id are skipped, and the rest must have numeric ids, as a non-numeric one throws
     * NumberFormatException. Example: ids "12", "40" and "7" give 40.
     */
    public int getMaxMessageNumber() {
        int maxNumber = 0;
        if (getAccount().isImap()) {
            List<MailMessage> messages = getVisibleMessages();
            for (MailMessage msg : messages) {
                if (msg.hasFlag(1024)) {
                    continue;
                }
                String number = msg.getServerId();
                if (TextUtils2.isEmpty(number)) {
                    continue;
                }
                int num = Integer.valueOf(number);
                if (num > maxNumber) {
                    maxNumber = num;
                }
            }
        }
        return maxNumber;
    }

    /**
     * The result is a new list built under the read lock, so later index changes do not alter it.
     */
    public List<MailMessage> getPushMessages() {
        indexLock.readLock().lock();
        try {
            return messageIndex.getAll();
        } finally {
            indexLock.readLock().unlock();
        }
    }

    public MailMessage getMessageByServerId(String serverId) {
        indexLock.readLock().lock();
        try {
            return messageIndex.get(serverId);
        } finally {
            indexLock.readLock().unlock();
        }
    }

    /**
     * This and the index methods below take the write lock; MessageIndex itself has no locking.
     */
    void addIndexedMessage(MailMessage message) {
        indexLock.writeLock().lock();
        try {
            messageIndex.add(message);
        } finally {
            indexLock.writeLock().unlock();
        }
    }

    void unindexMessage(MailMessage message) {
        indexLock.writeLock().lock();
        try {
            messageIndex.remove(message);
        } finally {
            indexLock.writeLock().unlock();
        }
    }

    void renameIndexedMessage(MailMessage message, String oldKey, String newKey) {
        indexLock.writeLock().lock();
        try {
            messageIndex.rename(message, oldKey, newKey);
        } finally {
            indexLock.writeLock().unlock();
        }
    }

    /**
     * Empty keys are ignored; a reserved key makes isIndexed, and so addMailMessage, refuse
     * messages with that server id.
     */
    void reserveName(String emailServerKey) {
        if (TextUtils2.isEmpty(emailServerKey)) {
            return;
        }
        indexLock.writeLock().lock();
        try {
            reservedNames.add(emailServerKey);
        } finally {
            indexLock.writeLock().unlock();
        }
    }

    /**
     * Either name may be empty, in which case that half is skipped.
     */
    void updateReservedName(String oldName, String newName) {
        indexLock.writeLock().lock();
        try {
            if (!TextUtils2.isEmpty(oldName)) {
                reservedNames.remove(oldName);
            }
            if (!TextUtils2.isEmpty(newName)) {
                reservedNames.add(newName);
            }
        } finally {
            indexLock.writeLock().unlock();
        }
    }

    void removeReservedName(String emailKey) {
        if (TextUtils2.isEmpty(emailKey)) {
            return;
        }
        indexLock.writeLock().lock();
        try {
            reservedNames.remove(emailKey);
        } finally {
            indexLock.writeLock().unlock();
        }
    }

    /**
     * Goes through this thread's batch, so while a batch is open the event becomes the pending
     * Updated change; notifyUpdated below sends it straight through the parent class.
     */
    @Override
    protected void notifyChanged() {
        getBatch().notifyChanged();
    }

    private void notifyUpdated() {
        if (Logger2.verbose) {
            Logger2.trace(LogCategory.MODEL_NOTIFICATION, "Mailbox " + getLabel()
                    + " notify updated!");
        }
        super.notifyChanged();
    }

    /**
     * Likewise held as a pending Deleted change while a batch is open; notifyDeleted sends it
     * directly.
     */
    @Override
    protected void notifyDestroyed() {
        getBatch().notifyDestroyed();
    }

    private void notifyDeleted() {
        if (Logger2.verbose) {
            Logger2.trace(LogCategory.MODEL_NOTIFICATION, "Mailbox " + getLabel()
                    + " notify deleted!");
        }
        super.notifyDestroyed();
    }

    public MessageKeyIndex getMessageKeyIndex() {
        return messageKeyIndex;
    }

    /**
     * Keys ordered by ascending time, with their times in keyToTime; a missing time counts as 0.
     * It has no locking of its own.
     */
    public static class MessageKeyIndex {
        Map<String, Long> keyToTime = new HashMap<String, Long>();

        private ArrayList<String> sortedKeys = new ArrayList<String>();

        /**
         * Binary search over indexes low to high for the first key whose time is at least val;
         * returns high + 1 when there is none. Example: times [10, 20, 20, 30] with val 20 give 1,
         * with val 35 give 4.
         */
        private int lowerBoundAscending(int low, int high, long val) {
            int mid;
            while (low <= high) {
                mid = (low + high) >>> 1;
                String midKey = sortedKeys.get(mid);
                long midVal = Defaults.firstNonNull(keyToTime.get(midKey), Long.valueOf(0L)).longValue();
                if (val <= midVal) {
                    high = mid - 1;
                } else {
                    low = mid + 1;
                }
            }
            return low;
        }

        /**
         * Despite its name this works on the same ascending list and finds the first key whose
         * time is greater than val, so a new key goes after keys of equal time. Example: times
         * [10, 20, 20, 30] with val 20 give 3.
         */
        private int lowerBoundDescending(int low, int high, long val) {
            int mid;
            while (low <= high) {
                mid = (low + high) >>> 1;
                String midKey = sortedKeys.get(mid);
                long midVal = Defaults.firstNonNull(keyToTime.get(midKey), Long.valueOf(0L)).longValue();
                if (val < midVal) {
                    high = mid - 1;
                } else {
                    low = mid + 1;
                }
            }
            return low;
        }

        public List<String> getKeys() {
            return Collections.unmodifiableList(sortedKeys);
        }

        /**
         * Same index rules as List.subList, which throws IndexOutOfBoundsException for a bad
         * range; the view is read-only.
         */
        public List<String> getKeyRange(int fromIndex, int toIndex) {
            return Collections.unmodifiableList(sortedKeys.subList(fromIndex, toIndex));
        }

        // the index of the first entry whose time is not less than the given time
        public int lowerBound(long time) {
            // On an empty index the search range is empty and the result is 0.
            return lowerBoundWithin(sortedKeys.size() - 1, time);
        }

        /**
         * An endIndex past the last key is clamped to it.
         */
        public int lowerBoundWithin(int endIndex, long time) {
            int end = endIndex >= sortedKeys.size() ? sortedKeys.size() - 1 : endIndex;
            return lowerBoundAscending(0, end, time);
        }

        /**
         * The result is a read-only view of the live list, so a later put or retainKeys makes
         * using it throw ConcurrentModificationException. Example: times [10, 20, 30] and time 15
         * give the last two keys.
         */
        public List<String> getKeysAfter(long time) {
            int idx = lowerBound(time);
            return Collections.unmodifiableList(sortedKeys.subList(idx, sortedKeys.size()));
        }

        public String lastKey() {
            return isEmpty() ? null : sortedKeys.get(size() - 1);
        }

        /**
         * A key already present keeps its first time and place, and the call does nothing. A time
         * at or above the last key's is appended directly; an earlier one is placed by binary
         * search.
         */
        public void put(Pair2<String, Long> entry) {
            if (!keyToTime.containsKey(entry.key)) {
                keyToTime.put(entry.key, entry.value);
            } else {
                return;
            }
            if (sortedKeys.isEmpty()) {
                sortedKeys.add(entry.key);
            } else {
                long time = Defaults.firstNonNull(entry.value, Long.valueOf(0L)).longValue();
                String latest = sortedKeys.get(sortedKeys.size() - 1);
                long latestTime = Defaults.firstNonNull(keyToTime.get(latest), Long.valueOf(0L)).longValue();
                if (time >= latestTime) {
                    sortedKeys.add(entry.key);
                } else {
                    int insert = lowerBoundDescending(0, sortedKeys.size() - 1, time);
                    sortedKeys.add(insert, entry.key);
                }
            }
        }

        public int size() {
            return sortedKeys.size();
        }

        /**
         * Removes every key absent from endKeys from both the list and the map; the rest keep
         * their order.
         */
        public void retainKeys(Set<String> endKeys) {
            Iterator<String> i = sortedKeys.iterator();
            while (i.hasNext()) {
                String key = i.next();
                if (!endKeys.contains(key)) {
                    i.remove();
                    keyToTime.remove(key);
                }
            }
        }

        public boolean isEmpty() {
            return sortedKeys.isEmpty();
        }

    }

    /**
     * The whole-mailbox event a batch holds; a later one replaces an earlier one, so Deleted after
     * Updated leaves only Deleted.
     */
    enum ChangeType {
        Updated, Deleted;
    }

    /**
     * Collects a thread's events while its depth is above zero and sends them in finishBatch.
     * Events net out: removing an item added in the same batch cancels both, removing a moved item
     * leaves only the removal, and a move of an item added or removed in the batch is dropped.
     * Example: add, move and remove one message in one batch, and listeners hear nothing about it.
     */
    class NotificationBatch {

        private Set<Thread> addedConversations = new HashSet<Thread>();
        private Set<Thread> removedConversations = new HashSet<Thread>();
        private Set<Thread> movedConversations = new HashSet<Thread>();

        private Set<MessageItem> addedMessages = new HashSet<MessageItem>();
        private Set<MessageItem> removedMessages = new HashSet<MessageItem>();
        private Set<MessageItem> movedMessages = new HashSet<MessageItem>();

        private ChangeType pendingChange = null;
        private AtomicInteger batchDepth = new AtomicInteger(0);

        /**
         * New sets are made instead of clearing the old ones, because the old sets have just been
         * handed to listeners.
         */
        private void reset() {
            addedConversations = new HashSet<Thread>();
            removedConversations = new HashSet<Thread>();
            movedConversations = new HashSet<Thread>();

            addedMessages = new HashSet<MessageItem>();
            removedMessages = new HashSet<MessageItem>();
            movedMessages = new HashSet<MessageItem>();

            pendingChange = null;
        }

        private boolean isBatching() {
            return batchDepth.get() > 0;
        }

        void addMessage(MessageItem message) {
            if (!isBatching()) {
                notifyMessageAdded(message);
            } else {
                addedMessages.add(message);
            }
        }

        /**
         * Always returns true; removeMessageFromMailbox and removeConversation rely on that to
         * finish the removal.
         */
        boolean removeMessage(MessageItem message) {
            if (!isBatching()) {
                notifyMessageDeleted(message);
            } else {
                if (addedMessages.contains(message)) {
                    addedMessages.remove(message);
                } else if (movedMessages.contains(message)) {
                    movedMessages.remove(message);
                    removedMessages.add(message);
                } else {
                    removedMessages.add(message);
                }
            }
            return true;
        }

        void moveMessage(MessageItem message) {
            if (!isBatching()) {
                notifyMessageMoved(message);
            } else {
                if (!addedMessages.contains(message) && !removedMessages.contains(message)) {
                    movedMessages.add(message);
                }
            }
        }

        void addConversation(Thread conversation) {
            if (!isBatching()) {
                notifyConversationAdded(conversation);
            } else {
                addedConversations.add(conversation);
            }
        }

        void moveConversation(Thread conversation) {
            if (!isBatching()) {
                notifyConversationMoved(conversation);
            } else {
                if (!addedConversations.contains(conversation)
                        && !removedConversations.contains(conversation)) {
                    movedConversations.add(conversation);
                }
            }
        }

        boolean removeConversation(Thread conversation) {
            if (!isBatching()) {
                notifyConversationDeleted(conversation);
            } else {
                if (addedConversations.contains(conversation)) {
                    addedConversations.remove(conversation);
                } else if (movedConversations.contains(conversation)) {
                    movedConversations.remove(conversation);
                    removedConversations.add(conversation);
                } else {
                    removedConversations.add(conversation);
                }
            }
            return true;
        }

        void notifyChanged() {
            if (!isBatching()) {
                notifyUpdated();
            } else {
                pendingChange = ChangeType.Updated;
            }
        }

        void notifyDestroyed() {
            if (!isBatching()) {
                Mailbox.this.notifyDeleted();
            } else {
                pendingChange = ChangeType.Deleted;
            }
        }

        void startBatch() {
            batchDepth.incrementAndGet();
        }

        /**
         * Each call lowers the depth; when it is no longer above zero the sets go out in a fixed
         * order, conversations added, removed and moved, then messages added, removed and moved,
         * then the pending mailbox event, and the batch resets. Empty sets are not sent.
         */
        void finishBatch() {
            batchDepth.decrementAndGet();
            if (!isBatching()) {
                notifyConversationsAdded(addedConversations);
                notifyConversationsDeleted(removedConversations);
                notifyConversationsMoved(movedConversations);
                notifyMessagesAdded(addedMessages);
                notifyMessagesDeleted(removedMessages);
                notifyMessagesMoved(movedMessages);

                if (pendingChange != null) {
                    switch (pendingChange) {
                    case Updated:
                        Mailbox.this.notifyUpdated();
                        break;
                    case Deleted:
                        Mailbox.this.notifyDeleted();
                        break;
                    }
                }

                reset();
            }
        }

        /**
         * Single events go to each listener in its own try block; an exception is logged and the
         * next listener still runs. The set senders below work the same way but return at once on
         * an empty set.
         */
        private void notifyMessageAdded(final MessageItem message) {
            if (Logger2.verbose) {
                Logger2.trace(LogCategory.MODEL_NOTIFICATION, "notify message "
                        + message.getId2() + " add on " + getLabel());
            }
            for (final FolderListenerAdapter listener : getListenersCopy()) {
                try {
                    listener.onMessageItemAdded(message);
                } catch (Throwable e) {
                    Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                            "Error occurred when notify message add! %s", e.getMessage());
                }
            }
        }

        private void notifyMessagesAdded(final Set<MessageItem> messages) {
            if (messages.size() == 0) {
                return;
            }
            if (Logger2.verbose) {
                Logger2.trace(LogCategory.MODEL_NOTIFICATION, "notify batch messages count "
                        + messages.size() + " add on " + getLabel());
            }
            for (final FolderListenerAdapter listener : getListenersCopy()) {
                try {
                    listener.onMessageItemsAdded(messages);
                } catch (Throwable e) {
                    Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                            "Error occurred when notify message list add! %s", e.getMessage());
                }
            }
        }

        private void notifyMessageDeleted(final MessageItem message) {
            if (Logger2.verbose) {
                Logger2.trace(LogCategory.MODEL_NOTIFICATION, "notify message "
                        + message.getId2() + " delete on " + getLabel());
            }
            for (final FolderListenerAdapter listener : getListenersCopy()) {
                try {
                    listener.onMessageItemRemoved(message);
                } catch (Throwable e) {
                    Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                            "Error occurred when notify message delete! %s", e.getMessage());
                }
            }
        }

        private void notifyMessagesDeleted(final Set<MessageItem> messages) {
            if (messages.size() == 0) {
                return;
            }
            if (Logger2.verbose) {
                Logger2.trace(LogCategory.MODEL_NOTIFICATION, "notify batch messages count "
                        + messages.size() + " delete on " + getLabel());
            }
            for (final FolderListenerAdapter listener : getListenersCopy()) {
                try {
                    listener.onMessageItemsRemoved(messages);
                } catch (Throwable e) {
                    Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                            "Error occurred when notify message list delete! %s", e.getMessage());
                }
            }
        }

        private void notifyMessageMoved(final MessageItem message) {
            if (Logger2.verbose) {
                Logger2.trace(LogCategory.MODEL_NOTIFICATION, "notify message "
                        + message.getId2() + " move on " + getLabel());
            }
            for (final FolderListenerAdapter listener : getListenersCopy()) {
                try {
                    listener.onMessageItemMoved(message);
                } catch (Throwable e) {
                    Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                            "Error occurred when notify message move! %s", e.getMessage());
                }
            }
        }

        private void notifyMessagesMoved(final Set<MessageItem> messages) {
            if (messages.size() == 0) {
                return;
            }
            if (Logger2.verbose) {
                Logger2.trace(LogCategory.MODEL_NOTIFICATION, "notify batch messages count "
                        + messages.size() + " move on " + getLabel());
            }
            for (final FolderListenerAdapter listener : getListenersCopy()) {
                try {
                    listener.onMessageItemsMoved(messages);
                } catch (Throwable e) {
                    Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                            "Error occurred when notify message list move! %s", e.getMessage());
                }
            }
        }

        private void notifyConversationAdded(final Thread conv) {
            if (Logger2.verbose) {
                Logger2.trace(LogCategory.MODEL_NOTIFICATION, "notify conversation "
                        + conv.getId2() + " add on " + getLabel());
            }
            for (final FolderListenerAdapter listener : getListenersCopy()) {
                try {
                    listener.onConversationAdded(conv);
                } catch (Throwable e) {
                    Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                            "Error occurred when notify conversation add! %s", e.getMessage());
                }
            }
        }

        private void notifyConversationsAdded(final Set<Thread> convs) {
            if (convs.size() == 0) {
                return;
            }
            if (Logger2.verbose) {
                Logger2.trace(LogCategory.MODEL_NOTIFICATION, "notify batch conversations count "
                        + convs.size() + " add on " + getLabel());
            }
            for (final FolderListenerAdapter listener : getListenersCopy()) {
                try {
                    listener.onConversationsAdded(convs);
                } catch (Throwable e) {
                    Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                            "Error occurred when notify conversation list add! %s", e.getMessage());
                }
            }
        }

        private void notifyConversationDeleted(final Thread conv) {
            if (Logger2.verbose) {
                Logger2.trace(LogCategory.MODEL_NOTIFICATION, "notify conversation "
                        + conv.getId2() + " delete on " + getLabel());
            }
            for (final FolderListenerAdapter listener : getListenersCopy()) {
                try {
                    listener.onConversationRemoved(conv);
                } catch (Throwable e) {
                    Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                            "Error occurred when notify conversation delete! %s", e.getMessage());
                }
            }
        }

        private void notifyConversationsDeleted(final Set<Thread> convs) {
            if (convs.size() == 0) {
                return;
            }
            if (Logger2.verbose) {
                Logger2.trace(LogCategory.MODEL_NOTIFICATION, "notify batch conversations count "
                        + convs.size() + " delete on " + getLabel());
            }
            for (final FolderListenerAdapter listener : getListenersCopy()) {
                try {
                    listener.onConversationsRemoved(convs);
                } catch (Throwable e) {
                    Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                            "Error occurred when notify conversation list delete! %s",
                            e.getMessage());
                }
            }
        }

        private void notifyConversationMoved(final Thread conv) {
            if (Logger2.verbose) {
                Logger2.trace(LogCategory.MODEL_NOTIFICATION, "notify conversation "
                        + conv.getId2() + " move on " + getLabel());
            }
            for (final FolderListenerAdapter listener : getListenersCopy()) {
                try {
                    listener.onConversationMoved(conv);
                } catch (Throwable e) {
                    Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                            "Error occurred when notify conversation move! %s", e.getMessage());
                }
            }
        }

        private void notifyConversationsMoved(final Set<Thread> convs) {
            if (convs.size() == 0) {
                return;
            }
            if (Logger2.verbose) {
                Logger2.trace(LogCategory.MODEL_NOTIFICATION, "notify batch conversations count "
                        + convs.size() + " move on " + getLabel());
            }
            for (final FolderListenerAdapter listener : getListenersCopy()) {
                try {
                    listener.onConversationsMoved(convs);
                } catch (Throwable e) {
                    Logger2.errorWithThrowable(LogCategory.ENTITY, e,
                            "Error occurred when notify conversation list move! %s",
                            e.getMessage());
                }
            }
        }

    }

    /**
     * Raw Comparator: both arguments must be Mailbox, or the cast throws.
     */
    private static class MailboxComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareMailboxes((Mailbox) o1, (Mailbox) o2);
        }

        public int compareMailboxes(Mailbox mb1, Mailbox mb2) {
            return MessageStates.comparator.compare(mb1, mb2);
        }

    }

    /**
     * Messages with a server id are keyed by it, so a second message with the same id replaces the
     * first; messages without one sit in a set. Not synchronized; callers hold indexLock.
     */
    private class MessageIndex {
        private final Map<String, MailMessage> byServerId = new HashMap<String, MailMessage>();
        private final Set<MailMessage> withoutServerId = new HashSet<MailMessage>();

        List<MailMessage> getAll() {
            List<MailMessage> result = new ArrayList<MailMessage>();
            result.addAll(byServerId.values());
            result.addAll(withoutServerId);
            return result;
        }

        MailMessage get(String serverId) {
            return byServerId.get(serverId);
        }

        void add(MailMessage message) {
            if (TextUtils2.isEmpty(message.getServerId())) {
                withoutServerId.add(message);
            } else {
                byServerId.put(message.getServerId(), message);
            }
        }

        /**
         * The message's current server id picks the entry, so when the id changes the entry must
         * be moved with rename before the old id is lost.
         */
        void remove(MailMessage message) {
            if (TextUtils2.isEmpty(message.getServerId())) {
                withoutServerId.remove(message);
            } else {
                byServerId.remove(message.getServerId());
            }
        }

        /**
         * Moves the message between the keyed map and the set as needed. Example: an empty old id
         * and new id "42" take it out of the set and key it under "42".
         */
        void rename(MailMessage message, String oldServerId, String newServerId) {
            if (TextUtils2.isEmpty(oldServerId)) {
                withoutServerId.remove(message);
            } else {
                byServerId.remove(oldServerId);
            }
            if (TextUtils2.isEmpty(newServerId)) {
                withoutServerId.add(message);
            } else {
                byServerId.put(newServerId, message);
            }
        }

        void clear() {
            byServerId.clear();
            withoutServerId.clear();
        }
    }

}

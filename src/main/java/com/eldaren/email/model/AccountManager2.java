/*
 * Keeps one process-wide MailStore that holds the loaded accounts, the contacts with a lowercase
 * index of their email addresses, and a root mailbox view over all accounts. reloadAccounts loads
 * the accounts and contacts through a UnitedAccountBuilder and creates that root view, which
 * addAccount and removeAccount rely on. Lookups for accounts, mailboxes, messages, conversations
 * and attachments scan the loaded accounts in turn and throw EntityException when nothing matches.
 * Account order changes are written inside a UnitOfWork. Two separate listener sets are kept:
 * TaskListeners are told when a reload happens, and StoreListeners are told when an account is
 * added or removed or a contact is added.
 */
package com.eldaren.email.model;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.meta.IMessageMeta;
import com.eldaren.email.platform.database.MessageRepository;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.login.AccountLoginTask;
import com.eldaren.email.login.LoginTask;
import com.eldaren.email.sync.event.FetchConfig;
import com.eldaren.email.sync.event.Lifecycle;
import com.eldaren.email.sync.event.SyncListener;
import com.eldaren.email.sync.model.Cancellable;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.ItemCache;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Container2;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.SimpleItemListener;
import com.eldaren.email.sync.model.StoreListener;
import com.eldaren.email.sync.model.Tag;
import com.eldaren.email.sync.model.TaskListener;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.sync.model.Container.ContainerCallback;
import com.eldaren.email.sync.fetch.FetchRequest;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.task.Task;
import com.eldaren.email.async.TaskExecutor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class AccountManager2 extends MailStore {
    private static AccountManager2 instance;
    /**
     * Sorts accounts by ascending getAccountIndex(), so the account with order 0 comes first.
     */
    private static final Comparator<Account2> ACCOUNT_ORDER = new Comparator<Account2>() {
        @Override
        public int compare(final Account2 account1, final Account2 account2) {
            // Subtraction gives the sign directly: indexes 3 and 1 return 2, so the account at
            // index 1 sorts ahead.
            return account1.getAccountIndex() - account2.getAccountIndex();
        }
    };
    /**
     * Filled by applySnapshot and addAccount. getAccount looks entries up here by id.
     */
    private final ItemCache<Account2> accounts = new ItemCache<Account2>();
    private ContactStore contacts;
    /**
     * Holds lowercased addresses so that containsContactEmail ignores case.
     */
    private final HashSet<String> contactEmails = new HashSet<String>();
    private final Set<StoreListener> listeners = new HashSet<StoreListener>();
    /**
     * Passed to each UnitedAccountBuilder in reloadAccounts, and notified once per reload by
     * notifyChangeObservers.
     */
    private final List<TaskListener> changeObservers = new ArrayList<TaskListener>();
    /**
     * Stays null until applySnapshot runs, so addAccount and removeAccount throw
     * NullPointerException if called before the first reloadAccounts.
     */
    private GlobalFolderTree rootFolder;

    /**
     * The id is treated as an account id, and an unknown id throws EntityException through
     * getAccount.
     */
    @Override
    public Folder getFolderById(long accountId) throws EntityException {
        return getAccount(accountId);
    }

    @Override
    public Folder findAccount(String emailAddress) throws EntityException {
        return getAccountByEmail(emailAddress);
    }

    @Override
    public Container2 getUnifiedInbox() {
        return getRootFolder();
    }

    @Override
    public Tag findContactByEmail(String email) throws EntityException {
        return getContactByEmail(email);
    }

    @Override
    public MessageItem getMessage(long messageId) throws EntityException {
        return getMessageById(messageId);
    }

    /**
     * Returns whichever account the cache yields first, not the one with the lowest
     * getAccountIndex().
     */
    @Override
    public Folder getFirstContainer() {
        return getFirstAccount();
    }

    public Message2 findMailbox(long mailboxId) throws EntityException {
        return getMailboxById(mailboxId);
    }

    @Override
    public SimpleItemListener getRootItemListener() {
        return getRootFolder();
    }

    /**
     * Private so that getSingleton is the only way to create the store. The account cache starts
     * empty until reloadAccounts runs.
     */
    private AccountManager2() {
        contacts = new ContactStore();
    }

    /**
     * Synchronized so that two threads calling at the same time cannot each create a store.
     */
    public static synchronized MailStore getSingleton() {
        if (null == instance) {
            instance = new AccountManager2();
        }
        return instance;
    }

    /**
     * Checks the field before calling getSingleton so that this call never creates the store just
     * to reset it. With no store yet, it does nothing.
     */
    public static void resetMessages() {
        if (null != instance) {
            for (MessageItem message : getSingleton().getAllMessages()) {
                ((MailMessage)message).noOp();
            }
        }
    }

    /**
     * Mutates the given calendar in place, so its date fields must already name the wanted day.
     * For 14:30 that day, the result is 23:59:59.999 of the same day.
     */
    private static long toEndOfDayMillis(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }

    /**
     * Also mutates the calendar. getChangeSets calls this and toEndOfDayMillis on one calendar,
     * and the order does not matter because each sets all four time fields.
     */
    private static long toStartOfDayMillis(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Adds to the existing cache without clearing it. Contacts are only indexed by email when
     * isEmailValid() holds and the address is non-empty. The root view is created after the
     * accounts are in place, observers are told, and only then is buildAccounts(initialIndex)
     * handed to the serial executor at EMERGENCY priority instead of running inline.
     */
    private void applySnapshot(final UnitedAccountBuilder builder, final int initialIndex) {
        builder.build();
        for (Account2 account : builder.loadAccounts()) {
            accounts.add(account);
        }

        for (Contact contact : builder.loadContacts()) {
            contacts.putContact(contact);
            if (contact.isEmailValid() && !TextUtils2.isEmpty(contact.getEmail())) {
                contactEmails.add(contact.getEmail().toLowerCase());
            }
        }

        rootFolder = new GlobalFolderTree();
        notifyChangeObservers();
        TaskExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                builder.buildAccounts(initialIndex);
            }
        }, Task.TaskPriority.EMERGENCY);
    }


    /**
     * The address is lowercased to match the keys that addContactEmail and applySnapshot store.
     */
    void removeContactEmail(final Contact contact) {
        if (!TextUtils2.isEmpty(contact.getEmail())) {
            contactEmails.remove(contact.getEmail().toLowerCase());
        }
    }

    /**
     * Unlike applySnapshot, this does not check isEmailValid(), so any non-empty address gets
     * indexed.
     */
    void addContactEmail(final Contact contact) {
        if (!TextUtils2.isEmpty(contact.getEmail())) {
            contactEmails.add(contact.getEmail().toLowerCase());
        }
    }

    /**
     * A null address throws NullPointerException from toLowerCase.
     */
    boolean containsContactEmail(String emailAddress) {
        return contactEmails.contains(emailAddress.toLowerCase());
    }

    @Override
    public void reloadAccounts(final int initialIndex) {
        final UnitedAccountBuilder builder = new UnitedAccountBuilder();
        builder.addListeners(changeObservers);
        // Goes through the static field. Because the constructor is private, that field is the
        // same object as this.
        instance.applySnapshot(builder, initialIndex);
    }

    @Override
    public void addListener(TaskListener listener) {
        // Locks on the list itself, which is the same lock notifyChangeObservers holds while it
        // iterates.
        synchronized (changeObservers) {
            changeObservers.add(listener);
        }
    }

    @Override
    public void removeListener(TaskListener listener) {
        synchronized (changeObservers) {
            changeObservers.remove(listener);
        }
    }

    /**
     * Iterates the live list under its lock, so an onChanged that adds or removes a TaskListener
     * would modify the list mid-iteration.
     */
    private void notifyChangeObservers() {
        synchronized (changeObservers) {
            for (TaskListener listener : changeObservers) {
                listener.onChanged();
            }
        }
    }

    @Override
    public void addListener(StoreListener observer) {
        synchronized (listeners) {
            listeners.add(observer);
        }
    }

    @Override
    public void removeListener(StoreListener observer) {
        synchronized (listeners) {
            listeners.remove(observer);
        }
    }

    /**
     * Copies the listeners under the lock so that callbacks then run unlocked, and an observer may
     * add or remove listeners without disturbing the loop.
     */
    private List<StoreListener> copyListeners() {
        List<StoreListener> accountObserversCopy = null;
        synchronized (listeners) {
            accountObserversCopy = new LinkedList<StoreListener>(listeners);
        }
        return accountObserversCopy;
    }

    /**
     * Each callback is wrapped on its own, so one failing observer is logged and the rest are
     * still notified.
     */
    private void notifyAccountAdded(Folder account) {
        for (StoreListener observer : copyListeners()) {
            try {
                observer.onAccountAdded(account);
            } catch (Throwable e) {
                Logger2.log(Logger2.LogCategory.ENTITY, e,
                        "Error occurred when notify add account! %s", e.getMessage());
            }
        }
    }

    private void notifyAccountDeleted(Folder account) {
        for (StoreListener observer : copyListeners()) {
            try {
                observer.onAccountRemoved(account);
            } catch (Throwable e) {
                Logger2.log(Logger2.LogCategory.ENTITY, e,
                        "Error occurred when notify delete account! %s", e.getMessage());
            }
        }
    }

    private void notifyContactAdded(Tag contact) {
        for (StoreListener observer : copyListeners()) {
            try {
                observer.onContactAdded(contact);
            } catch (Throwable e) {
                Logger2.log(Logger2.LogCategory.ENTITY, e,
                        "Error occurred when notify add contact! %s", e.getMessage());
            }
        }
    }

    /**
     * Assumes the Folder is an Account2, otherwise the cast throws ClassCastException. The order
     * matters: the version is set before the save, the account joins the cache and the root view
     * before its sync frequency is refreshed, and listeners hear last.
     */
    @Override
    public void addAccount(Folder folder) {
        ((Account2)folder).ensureVersion();
        accounts.add(((Account2) folder));
        ((Account2)folder).save();
        rootFolder.onFolderAdded(folder);
        ((Account2)folder).getWorker().refreshSyncFrequency();
        notifyAccountAdded(folder);
    }

    @Override
    public Collection<Account2> getAccounts() {
        return accounts.getAll();
    }

    public Account2 getFirstAccount() {
        // Returns null for an empty store instead of letting next() throw.
        return accounts.size() == 0 ? null : accounts.getAll().iterator().next();
    }

    @Override
    public int getAccountCount() {
        return accounts.size();
    }

    boolean containsAccount(Account2 account) {
        return accounts.contains(account);
    }

    /**
     * One past the highest index in use, so a new account sorts after all others.
     */
    @Override
    public int nextAccountIndex() {
        int next = 0;
        for (Account2 account : getAccounts()) {
            next = Math.max(next, account.getAccountIndex() + 1);
        }
        return next;
    }

    @Override
    public List<Account2> getSortedAccounts() {
        List<Account2> sorted = new ArrayList<Account2>(accounts.getAll());
        Collections.sort(sorted, ACCOUNT_ORDER);
        return sorted;
    }

    @Override
    public Account2 getAccountById(long accountId) throws EntityException {
        return getAccount(accountId);
    }

    @Override
    public Account2 getContainerById(long accountId) throws EntityException {
        return getAccount(accountId);
    }

    @Override
    public Account2 getAccount(final long accountId) throws EntityException {
        // A missing id becomes an EntityException rather than a null return.
        Account2 account = accounts.getById(accountId);
        if (null == account) {
            throw new EntityException("Fail to find account with id " + accountId);
        }
        return account;
    }

    public Account2 getAccountByEmail(final String emailAddress) throws EntityException {
        // Linear and case-insensitive, and the first match in cache order wins.
        for (Account2 account : accounts.getAll()) {
            if (account.getEmailAddress().equalsIgnoreCase(emailAddress)) {
                return account;
            }
        }
        throw new EntityException("Fail to find account with email address '" + emailAddress + "'");
    }

    void removeAccount(final Account2 account) {
        removeAccountInternal(account);
    }

    /**
     * The account is dropped before reindexing so the survivors close the gap. For example, 0, 1
     * and 2 with index 1 removed become 0 and 1. Listeners hear only after the root view is
     * updated.
     */
    private void removeAccountInternal(final Account2 account) {
        accounts.remove(account);
        reindexAccounts();
        rootFolder.onFolderRemoved(account);
        notifyAccountDeleted(account);
    }

    private void reindexAccounts() {
        List<Account2> sorted = new ArrayList<Account2>(getAccounts());
        Collections.sort(sorted, ACCOUNT_ORDER);
        // The commit sits in finally, so the index changes made so far are committed even if a
        // setAccountIndex call throws. Only accounts whose index actually changes are touched.
        UnitOfWork.begin();
        try {
            for (int i=0,len=sorted.size(); i<len; i++) {
                Account2 account = sorted.get(i);
                if (account.getAccountIndex() != i) {
                    account.setAccountIndex(i);
                }
            }
        } finally {
           UnitOfWork.current().commit();
        }
    }

    public Mailbox getMailboxById(long mailboxId) throws EntityException {
        Mailbox mailbox = null;
        // Accounts are tried in cache order, and the first account that knows the mailbox id wins.
        for (Account2 account : getAccounts()) {
            mailbox = account.findMailboxById(mailboxId);
            if (null != mailbox) {
                break;
            }
        }

        if (null == mailbox) {
            throw new EntityException("Fail to find mailbox with id " + mailboxId);
        }

        return mailbox;
    }

    @Override
    public Thread getConversation(long messageId) throws EntityException {
        MailMessage message = null;
        for (Account2 account : getAccounts()) {
            message = account.findMessageById(messageId);
            if (null != message) {
                break;
            }
        }

        // There are two distinct failures: no account has the message, or the message has no
        // conversation mailbox.
        if (null == message) {
            throw new EntityException("Fail to find message with key " + messageId);
        }

        Thread conversation = message.getConversationMailbox();
        if (conversation == null) {
            throw new EntityException("Fail to find conversation with message id " + messageId);
        }
        return conversation;
    }

    @Override
    public List<MailMessage> getAllMessages() {
        List<MailMessage> messages = new ArrayList<MailMessage>();
        for (Account2 account : getAccounts()) {
            messages.addAll(account.getMessageList());
        }

        // A fresh list built on each call and wrapped read-only, so it reflects the accounts at
        // call time only.
        return Collections.unmodifiableList(messages);
    }

    public MailMessage getMessageById(long messageId) throws EntityException {
        MailMessage message = null;
        for (Account2 account : getAccounts()) {
            message = account.findMessageById(messageId);
            if (null != message) {
                break;
            }
        }

        if (null == message) {
            throw new EntityException("Fail to find message with id " + messageId);
        }

        return message;
    }

    @Override
    public EmailSummary getAttachment(long attachmentId) throws EntityException {
        // Scans every attachment of every message, and the first attachment with a matching id is
        // returned.
        List<MailMessage> messages = getAllMessages();
        for (MailMessage msg : messages) {
            for (Attachment atm : msg.getAttachmentList()) {
                if (atm.getId() == attachmentId) {
                    return atm;
                }
            }
        }
        throw new EntityException("No attachment with id " + attachmentId);
    }

    @Override
    public Collection<Contact> getTags() {
        return contacts.getAll();
    }

    public Contact getContactByEmail(String email) throws EntityException {
        // Null is rejected before reaching the contact store.
        if (email == null) {
            throw new EntityException("Failed to find the Contact with email : null.");
        }

        Contact contact = contacts.getByEmail(email);
        if (contact == null) {
            throw new EntityException("Failed to find the Contact with email " + email + ".");
        }

        return contact;
    }

    /**
     * Assumes a Contact. The contact is stored and saved before listeners are notified.
     */
    @Override
    public void addContact(Tag contact) {
        contacts.putContact(((Contact) contact));
        ((Contact) contact).save();
        notifyContactAdded(contact);
    }

    @Override
    public void moveAccount(Folder folder, int offset) {
        List<Account2> sorted = new ArrayList<Account2>(accounts.getAll());
        Collections.sort(sorted, ACCOUNT_ORDER);
        // An account's position comes from the sorted order, not from its stored index, so
        // positions are always 0..n-1.
        int index = sorted.indexOf(folder);
        int newIndex = index + offset;
        // Range is checked before anything changes. With three accounts, moving the one at
        // position 2 by -2 gives 0, which is allowed, while +1 gives 3 and throws
        // IllegalArgumentException.
        if (newIndex < 0 || newIndex >= sorted.size()) {
            String message = String.format("Update Account Index: original index = %d, offset = %d", index, offset);
            throw new IllegalArgumentException(message);
        }

        // Continuing the example, [A, B, C] becomes [C, A, B], and the loop below stores indexes
        // C=0, A=1, B=2.
        sorted.remove(index);
        sorted.add(newIndex, (Account2)folder);
        UnitOfWork.begin();
        try {
            for (int i=0,len=sorted.size(); i<len; i++) {
                Account2 account = sorted.get(i);
                if (account.getAccountIndex() != i) {
                    account.setAccountIndex(i);
                }
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }

    @Override
    public Folder getDefaultAccount() {
        return getPrimaryAccount();
    }

    public GlobalFolderTree getRootFolder() {
        return rootFolder;
    }

    @Override
    public Long getId() {
        // The store is not a stored entity itself, so it reports INVALID_ID.
        return INVALID_ID;
    }

    @Override
    public int getMessageCount() {
        int count = 0;
        for (Account2 account : getAccounts()) {
           count += account.getMessageCount();
        }
        return count;
    }

    @Override
    public void syncAll() {
        // All the accounts' syncAll calls share one unit of work, which is committed even if one
        // of them throws.
        UnitOfWork.begin();
        try {
            for (Account2 account : getAccounts()) {
                account.syncAll();
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }

    @Override
    public List<Attachment> getAttachments() {
        List<Attachment> attachments = new ArrayList<Attachment>();
        for (Account2 account : getAccounts()) {
            attachments.addAll(account.getAttachments());
        }
        return attachments;
    }

    @Override
    public String getName() {
        // Reads the root view, so this throws NullPointerException before the first reload.
        return getRootFolder().getName();
    }

    @Override
    public void applyTimestamp(long timeStamp) {
        // One unit of work covers every account, as in syncAll.
        UnitOfWork.begin();
        try {
            for (Account2 account : getAccounts()) {
                account.applyTimestamp(timeStamp);
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }

    @Override
    public Cancellable startSearch(final SearchFilter filter, ContainerCallback callback) {
        // The handler searches this store with a FetchRequest built from the filter's type and
        // query. It is returned so the caller can cancel it.
        LocalSearchHandler handler = new LocalSearchHandler(this, filter, new FetchRequest(filter.getType(), filter.getQuery()));
        handler.startSearch(callback);
        return handler;
    }

    @Override
    public Cancellable startServerSearch(SearchFilter searchSpec, ContainerCallback callback) {
        throw new UnsupportedOperationException();
    }

    /**
     * An account with isDefault() wins at once. Otherwise the smallest getId2() wins. With ids 5,
     * 3 and 7 where 7 is default, the result is 7. With none default, it is 3. An empty store
     * gives null. The local variable hides the field, but the lock is still taken on the cache.
     */
    public Account2 getPrimaryAccount() {
        Account2 primaryAccount = null;
        synchronized (accounts) {
            Collection<Account2> accounts = getAccounts();

            for(Account2 account2 : accounts) {
                if(primaryAccount == null || primaryAccount.getId2() > account2.getId2()) {
                    primaryAccount = account2;
                }

                if(account2.isDefault()) {
                    primaryAccount = account2;
                    break;
                }
            }
        }
        return primaryAccount;
    }

    @Override
    public void setSyncEnabled(boolean enable) {
        // Each account restarts its sync with the flag and is then reloaded.
        for (Account2 account : getAccounts()) {
            account.restartSync(enable);
            account.reload();
        }
    }

    @Override
    public List<ChangeSet> getChangeSets(long start, long end) {
        // Returns one ChangeSet per whole local day starting at the day containing start. A day is
        // included only while its end is at or before end. With start mid-morning on day 1 and end
        // at 23:59:59.999 on day 2, there are two entries. If end falls before the first day ends,
        // the list is empty.
        MessageRepository repository = MetaManager.getProvider().getMessageRepository();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        long dayBegin = toStartOfDayMillis(calendar);
        long dayEnd = toEndOfDayMillis(calendar);
        List<ChangeSet> result = new LinkedList<ChangeSet>();
        while (dayEnd <= end) {
            ChangeSet stats = new ChangeSet();
            // fromId and toId come from the repository's minimum and maximum ids in the day
            // window.
            stats.fromId = repository.getMinId(dayBegin, dayEnd);
            stats.toId = repository.getMaxId(dayBegin, dayEnd);
            List<IMessageMeta> metas = repository.getMessageMetas(dayBegin, dayEnd);
            // ids stays null for a day with no metas, and is an empty or partial list when metas
            // lack the needed times.
            if (metas.size() > 0) {
                stats.ids = new LinkedList<Long>();
                for (IMessageMeta meta : metas) {
                    // Prefers the server time when it is positive, otherwise falls back to the
                    // local timestamp. A message with neither is skipped.
                    Long serverTime = (null != meta.getServerTimeStamp() && 0L < meta.getServerTimeStamp()) ? meta.getServerTimeStamp() : meta.getTimeStamp();
                    if (null == serverTime || 0L >= serverTime) continue;
                    long markAsReadTime = Defaults.firstNonNull(meta.getMarkReadTimeStamp(), 0L);
                    if(0L >= markAsReadTime) continue;
                    // The delay is in whole seconds, truncated. A server time of 1,000,000 ms and
                    // a read time of 1,061,500 ms give 61.
                    Long delay = (markAsReadTime - serverTime) / 1000L;
                    stats.ids.add(delay);
                }
            }
            result.add(stats);
            // advance by one day
            dayBegin += 86400000L;
            dayEnd += 86400000L;
        }
        return result;
    }

    @Override
    public Lifecycle startFetch(FetchConfig config, SyncListener listener) {
        // Only constructs the LoginTask with the config and listener, and hands it back as a
        // Lifecycle.
        return new LoginTask(config, listener);
    }

    @Override
    public Lifecycle startSync(Folder folder, SyncListener listener) {
        return new AccountLoginTask(folder, listener);
    }

    @Override
    public boolean isSyncComplete() {
        // With no network, there is nothing that could sync, so the answer is true.
        if (!PlatformServices.getInstance().isNetworkReady()) {
            return true;
        }

        for (Folder folder : getAccounts()) {
            // An account is skipped if it is not selectable, has no server policy, or needs manual
            // sync while the device is roaming. The first account not skipped makes the answer
            // false.
            if (!folder.isSelectable() ||
                    folder.getServerPolicy() == null || (folder.getServerPolicy().isRequireManualSyncRoaming() && PlatformServices.getInstance().isRoaming())) {
                continue;
            }
            return false;
        }
        return true;
    }
}

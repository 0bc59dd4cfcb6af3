/*
 * A single shared object that merges several mail accounts and their contacts into one view. load
 * fills the account collection, the contact collection and the lowercase contact-email set from a
 * builder. It creates a fresh UnitedInbox and then queues builder.buildUnitedAccount on the serial
 * executor. Lookups for mailboxes, messages and conversations ask each account in turn, and
 * account order comes from each account's flags value, which is rewritten as a 0-based position.
 * Observer lists are copied under their own lock before callbacks run.
 */
package com.eldaren.email.model;

import android.text.TextUtils;
import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.login.IConfig;
import com.eldaren.email.api.login.ILoginCallback;
import com.eldaren.email.api.login.ILoginHandler;
import com.eldaren.email.api.model.EntityCollection;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IContact;
import com.eldaren.email.api.model.IConversation;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMashUpMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.IUnitedInbox;
import com.eldaren.email.model.LoadObserver;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.model.SearchHandler;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.model.UnitedAccountObserver;
import com.eldaren.email.api.model.search.FieldQuery;
import com.eldaren.email.api.model.search.MessageField;
import com.eldaren.email.api.protocol.SearchParams;
import com.eldaren.email.job.login.LoginTask;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.meta.MessageMeta;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.platform.persistence.IMessageDAO;
import com.eldaren.email.platform.persistence.Persistence;
import com.eldaren.email.platform.security.IAuthorizedIdManager;
import com.eldaren.email.platform.security.SecurityUtility;
import com.eldaren.email.utils.concurrent.JadeExecutor;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class UnitedAccountImpl extends UnitedAccount {
    /**
     * Holds every account, looked up by id through getById; findCurrentAccount and setDefault also
     * lock on this object.
     */
    final EntityCollection<Account> accounts = new EntityCollection<Account>();
    /**
     * Lowercased addresses, so containsContactEmail matches regardless of case; load adds only
     * address-book contacts, while registerContact adds any contact with a non-empty address.
     */
    private final HashSet<String> contactEmails = new HashSet<String>();
    /**
     * Guarded by synchronizing on the set itself; being a set, registering the same observer twice
     * keeps one entry.
     */
    private final Set<UnitedAccountObserver> accountObservers = new HashSet<UnitedAccountObserver>();
    /**
     * Handed to each new builder in clear, so registered load observers follow every reload.
     */
    private final List<LoadObserver> loadObservers = new ArrayList<LoadObserver>();
    private ContactCollection contacts = new ContactCollection();
    /**
     * Created lazily by getInstance; releaseMessages and clear reach state through it.
     */
    private static UnitedAccountImpl instance;
    /**
     * Assigned only in load, so getInbox and the methods built on it return null until clear has
     * run load at least once.
     */
    private UnitedInbox unitedInbox;
    /**
     * load can run many times through clear; this flag keeps the id listener from being added more
     * than once.
     */
    private boolean idListenerRegistered;

    /**
     * Sorts ascending by getAccountFlags, which reindexAccounts and updateAccount rewrite to
     * positions 0..n-1; getAccountList and both of those methods rely on this order.
     */
    private static final Comparator<Account> accountComparator = new Comparator<Account>() {
        @Override
        public int compare(Account lhs, Account rhs) {
            return compareByPosition(lhs, rhs);
        }

        public int compareByPosition(Account accountL, Account accountR) {
            return accountL.getAccountFlags() - accountR.getAccountFlags();
        }
    };

    private UnitedAccountImpl() {
    }

    /**
     * Synchronized so concurrent first calls build only one instance; creating it does not load
     * any data.
     */
    public synchronized static UnitedAccount getInstance() {
        if(instance == null) {
            instance = new UnitedAccountImpl();
        }

        return instance;
    }
    
    /**
     * Checks the field first so that releasing bodies never creates the singleton; otherwise it
     * walks the flattened message snapshot from getMessages.
     */
    public static void releaseMessages() {
        if(instance != null) {
            for(IMessage m : getInstance().getMessages()) {
                ((Message)m).releaseBody();
            }
        }
    }

    /**
     * Mutates the given calendar in place to 23:59:59.999 of its current day and returns that
     * instant, so the caller's calendar is left moved.
     */
    private static long endOfDayMillis(final Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * Mutates the calendar to 00:00:00.000 of its current day; getDailyStatistics calls this
     * before endOfDayMillis on the same calendar, and both land on the same day.
     */
    private static long startOfDayMillis(final Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Order matters: build must run before the load calls read from the builder, and the inbox is
     * replaced before the serial task and listener are set up.
     */
    private void load(final UnitedAccountBuilder builder) {
        builder.build();

        for(Account account : builder.loadAccounts()) {
            accounts.put(account);
        }

        for(Contact contact : builder.loadContacts()) {
            contacts.addContact(contact);
            // Address-book contacts without an email are kept in contacts but never enter the
            // lookup set.
            if(contact.isInAddressBook() && !TextUtils.isEmpty(contact.getEmailAddress())) {
                contactEmails.add(contact.getEmailAddress().toLowerCase());
            }
        }

        unitedInbox = new UnitedInbox();

        // Runs on the serial executor at emergency priority, so it may finish after load has
        // returned.
        JadeExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                builder.buildUnitedAccount();
            }
        }, Job.Priority.EMERGENCY);
    
        if(!idListenerRegistered) {
        idListenerRegistered = true;
        // When the authorized id changes, any account whose display name equals the old id loses
        // its sender name, and any account whose signature equals it loses its outgoing server.
        SecurityUtility.getInstance().addIdListener(new IAuthorizedIdManager.IdListener() {
            @Override
            public void onIdChanged(String oldId) {
                for(Account account : getAccounts()) {
                    if(oldId.equals(account.getAccountDisplayName())) {
                        account.setSenderName(null);
                    }
    
                    if(oldId.equals(account.getSignature())) {
                        account.setOutgoingServer(null);
                    }
                }
            }
        });
        }
    }

    /**
     * Contacts with a null or empty address are ignored; the address is lowercased to match the
     * stored form.
     */
    public void unregisterContact(Contact contact) {
        if(!TextUtils.isEmpty(contact.getEmailAddress())) {
            contactEmails.remove(contact.getEmailAddress().toLowerCase());
        }
    }

    public void registerContact(Contact contact) {
        if(!TextUtils.isEmpty(contact.getEmailAddress())) {
            contactEmails.add(contact.getEmailAddress().toLowerCase());
        }
    }

    /**
     * Lowercases the argument to match the stored entries, so a null argument throws
     * NullPointerException.
     */
    public boolean containsContactEmail(String senderEmail) {
        return contactEmails.contains(senderEmail.toLowerCase());
    }

    /**
     * Builds a fresh builder carrying the current load observers and reloads the singleton through
     * load, which also replaces the inbox.
     */
    @Override
    public  void clear() {
        final UnitedAccountBuilder builder = new UnitedAccountBuilder();
        builder.addLoadObservers(loadObservers);
        instance.load(builder);
    }

    @Override
    public void addLoadObserver(LoadObserver observer) {
        synchronized(loadObservers) {
            loadObservers.add(observer);
        }
    }

    @Override
    public void removeLoadObserver(LoadObserver observer) {
        synchronized(loadObservers) {
            loadObservers.remove(observer);
        }
    }

    @Override
    public void addObserver(UnitedAccountObserver callback) {
        synchronized(accountObservers) {
            accountObservers.add(callback);
        }
    }

    @Override
    public void removeObserver(UnitedAccountObserver callback) {
        synchronized(accountObservers) {
            accountObservers.remove(callback);
        }
    }

    /**
     * The copy lets callbacks add or remove observers while notification runs, and releases the
     * lock before any callback code executes.
     */
    private List<UnitedAccountObserver> copyAccountObservers() {
        synchronized(accountObservers) {
            return new LinkedList<UnitedAccountObserver>(accountObservers);
        }
    }

    /**
     * Each callback is isolated in its own try, so a throwing observer is logged and the rest are
     * still notified; the same pattern is used for deletion and contact notices.
     */
    private void notifyAccountAdded(IAccount account) {
        for(UnitedAccountObserver callback : copyAccountObservers()) {
            try {
                callback.onAccountAdded(account);
            } catch(Throwable e){
                LogUtils.logError(LogUtils.LogCategory.ENTITY, e, "Error occurred when notify add account! %s", e.getMessage());
            }
        }
    }

    private void notifyAccountDeleted(IAccount account) {
        for(UnitedAccountObserver callback : copyAccountObservers()) {
            try {
                callback.onAccountDeleted(account);
            } catch(Throwable e){
                LogUtils.logError(LogUtils.LogCategory.ENTITY, e, "Error occurred when notify delete account! %s", e.getMessage());
            }
        }
    }

    private void notifyContactAdded(IContact contact) {
        for(UnitedAccountObserver callback : copyAccountObservers()) {
            try {
                callback.onContactAdded(contact);
            } catch(Throwable e){
                LogUtils.logError(LogUtils.LogCategory.ENTITY, e, "Error occurred when notify add contact! %s", e.getMessage());
            }        
        }
    }
    
    @Override
    public void postTask(Runnable task) {
        Configurations.getInstance().runOnMainThread(task);
    }
    
    @Override
    public void removeTask(Runnable task) {
        // Hands the task to Configurations to run in the background.
        Configurations.getInstance().runInBackground(task);
    }

    @Override
    public void addAccount(final IAccount newAccount) {
        postTask(new Runnable() {

            @Override
            public void run() {
                int accountSize = accounts.size();
                ((Account)newAccount).getAccountMeta().setPosition(accountSize);
                accounts.put((Account) newAccount);
                ((Account)newAccount).persistAndGetId();
                notifyAccountAdded(newAccount);
            }
        });
    }
    
    @Override
    public Collection<Account> getAccounts() {
        return accounts.getAll();
    }

    @Override
    public Collection<Account> getEnabledAccounts() {
        ArrayList<Account> enabledAccounts = new ArrayList<Account>();
        for(Account account : accounts.getAll()) {
            HostAuth auth = account.getHostAuthInfo();
            if(auth.usesOAuth() && !TextUtils.isEmpty(auth.getAccessToken())
                    || !auth.usesOAuth() && !TextUtils.isEmpty(auth.getPassword())) {
                enabledAccounts.add(account);
            }
        }
        
        return enabledAccounts;
    }

    /**
     * Returns null when empty, else the first account in the collection's own iteration order, not
     * the sorted order.
     */
    public Account getAnyAccount() {
        return (accounts.size() == 0 ? null : accounts.getAll().iterator().next());
    }

    @Override
    public int getAccountCount() {
        return accounts.size();
    }

    boolean containsAccount(Account account) {
        return accounts.contains(account);
    }

    @Override
    public List<Account> getAccountList() {
        List<Account> res = new ArrayList<Account>(accounts.getAll());
        Collections.sort(res, accountComparator);
        return res;
    }

    @Override
    public IBaseMailbox getDefaultMailbox() {
        return getInbox();
    }

    @Override
    public IAccount getAccountById(long id) throws EntityNotFoundException {
        return findAccountById(id);
    }

    @Override
    public IAccount getAccountByEmail(String email) throws EntityNotFoundException {
        return findAccountByEmail(email);
    }

    @Override
    public int getAccountType() {
        int accountType = 0;
        for(Account account : getAccounts()) {
            accountType += account.getAccountType();
        }
        return accountType;
    }
    
    @Override
    public void reset() {
        for(Account account : getAccounts()) {
            account.reset();
        }
    }

    @Override
    public List<Attachment> getAttachments() {
        List<Attachment> attachments = new ArrayList<Attachment>();
        for(Account account : getAccounts()) {
            attachments.addAll(account.getAttachments());
        }

        return attachments;
    }

    @Override
    public String getDescription() {
        return getInbox().getFolderPath();
    }

    @Override
    public void selectMailbox(long currentMailboxId) {
        for(Account account : getAccounts()) {
            account.selectMailbox(currentMailboxId);
        }
    }

    /**
     * Throws EntityNotFoundException instead of returning null, as do the other find methods here.
     */
    public Account findAccountById(long key) throws EntityNotFoundException {
        Account account = accounts.getById(key);
        if(account == null) {
            throw new EntityNotFoundException("Fail to find account with id " + key);
        }

        return account;
    }

    /**
     * Compares each account's getSyncState to the given address ignoring case and returns the
     * first match.
     */
    public Account findAccountByEmail(String emailAddress) throws EntityNotFoundException {
        Account found = null;
        for(Account account : accounts.getAll()) {
            if (account.getSyncState().equalsIgnoreCase(emailAddress)) {
                found = account;
                break;
            }
        }

        if(found == null) {
            throw new EntityNotFoundException("Fail to find account with emailaddress '" + emailAddress + "'");
        }

        return found;
    }

    /**
     * Chosen over addAccount(IAccount) when the argument's static type is Account; it delegates to
     * insertAccount, which removes the account, renumbers the rest and sends a deletion notice.
     */
    void addAccount(Account account) {
        insertAccount(account);
    }

    private void insertAccount(Account account) {
        accounts.remove(account);
        reindexAccounts();
        notifyAccountDeleted(account);
    }

    /**
     * Sorts by current flags and renumbers them 0..n-1 while keeping relative order; for example,
     * flags 2, 5, 9 become 0, 1, 2. Only accounts whose value changes are written.
     */
    private void reindexAccounts() {
        List<Account> accountList = new ArrayList<Account>(getAccounts());
        Collections.sort(accountList, accountComparator);
        Account many;
        for (int i = 0; i < accountList.size(); ++i) {
            many = accountList.get(i);
            if (many.getAccountFlags() != i) {
                many.setAccountFlags(i);
            }
        }
    }

    /**
     * The first account that returns a non-null mailbox wins; if none does, it throws.
     * getConversationById and findMessageById use the same search.
     */
    public Mailbox findMailboxById(long key) throws EntityNotFoundException {
        Mailbox mailbox = null;
        for(Account account : getAccounts()) {
            mailbox = account.findMailboxById(key);
            if (mailbox != null) {
                break;
            }
        }

        if(mailbox == null) {
            throw new EntityNotFoundException("Fail to find mailbox with id " + key);
        }

        return mailbox;
    }

    @Override
    public IConversation getConversationById(long key) throws EntityNotFoundException {
        Conversation conversation = null;
        for(Account account : getAccounts()) {
            conversation = account.getConversationById(key);
            if (conversation != null) {
                break;
            }
        }

        if(conversation == null) {
            throw new EntityNotFoundException("Fail to find conversation with key " + key);
        }

        // Returns the found conversation inside a ConversationWrapper with a null second argument
        // instead of returning it directly.
        return new ConversationWrapper(conversation, null);
    }

    @Override
    public IMailbox getMailboxById(long id) throws EntityNotFoundException {
        return findMailboxById(id);
    }

    @Override
    public IMessage getMessageById(long id) throws EntityNotFoundException {
        return findMessageById(id);
    }
    
    @Override
    public IAttachment getAttachmentById(long id) throws EntityNotFoundException {
        return findAttachmentById(id);
    }
    
    @Override
    public List<Message> getMessages() {
        final List<Message> messages = new ArrayList<Message>();
        for(Account account : getAccounts()) {
            messages.addAll(account.getMessages());
        }

        return Collections.unmodifiableList(messages);
    }

    public Message findMessageById(long key) throws EntityNotFoundException {
        Message message = null;
        for(Account account : getAccounts()) {
            message = account.findMessageById(key);
            if (message != null) {
                break;
            }
        }

        if(message == null) {
            throw new EntityNotFoundException("Fail to find message with id " + key);
        }

        return message;
    }

    /**
     * Scans every attachment of every message in the snapshot, so the cost grows with the total
     * number of messages.
     */
    public Attachment findAttachmentById(long id) throws EntityNotFoundException {
        for(Message message :  getMessages()) {
            for(Attachment attachment : message.getAttachments()) {
                if(attachment.getId() == id) {
                    return attachment;
                }
            }
        }

        throw new EntityNotFoundException("No attachment with id " + id);
    }

    @Override
    public Collection<Contact> getContacts() {
        return contacts.getContacts();
    }

    @Override
    public IContact getContactByName(String name) throws EntityNotFoundException {
        return getContactByEmail(name);
    }

    public Contact getContactByEmail(String contactEmail) throws EntityNotFoundException {
        if (contactEmail == null) {
            throw new EntityNotFoundException("Failed to find the Contact with email : null.");
        }

        Contact contact = contacts.getContactByName(contactEmail);
        if (contact == null) {
            throw new EntityNotFoundException("Failed to find the Contact with email "+ contactEmail + '.');
        }

        return contact;
    }

    @Override
    public void addContact(IContact contact) {
        contacts.addContact((Contact)contact);
        ((Contact)contact).persistAndGetId();
        notifyContactAdded(contact);
    }

    @Override
    public void updateAccount(IAccount account, int index) {
        List<Account> localAccounts = new ArrayList<Account>(accounts.getAll());
        Collections.sort(localAccounts, accountComparator);

        int preIndex = localAccounts.indexOf(account);
        int newIndex = preIndex + index;
        if(newIndex < 0 || newIndex >= localAccounts.size()) {
            String msg = String.format("Update Account Index: original index = %d, offset = %d", preIndex, index);
            throw new IllegalArgumentException(msg);
        }

        localAccounts.remove(preIndex);
        localAccounts.add(newIndex, (Account)account);

        for (int i = 0; i < localAccounts.size(); i++) {
            Account localaccountdata = localAccounts.get(i);
            if (localaccountdata.getAccountFlags() != i) {
                localaccountdata.setAccountFlags(i);
            }
        }
    }

    public UnitedInbox getInbox() {
        return unitedInbox;
    }

    @Override
    public IUnitedInbox getUnitedInbox() {
        return getInbox();
    }

    @Override
    public Long getAccountId() {
        return SEQUENCE_BASE;
    }
    
    @Override
    public SearchHandler search(SearchParams params, IBaseAccount.SearchCallback callback) {
        LocalSearchHandler task = new LocalSearchHandler(this, params, new FieldQuery(MessageField.ALL, params.getQuery()));
        task.startSearch(callback);
        return task;
    }
    
    @Override
    public SearchHandler searchLocal(SearchParams params, IBaseAccount.SearchCallback callback) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public IAccount getCurrentAccount() {
        return findCurrentAccount();
    }

    @Override
    public IAccount getDefaultAccount() {
        return getAnyAccount();
    }

    // The flagged account wins; otherwise the one with the lowest id.
    public Account findCurrentAccount() {
        Account account = null;
        synchronized (accounts) {
            for (Account acc : getAccounts()) {
                // Keeps the lowest id seen so far; for example, with ids 5, 3, 8 and none pending,
                // 3 is chosen. A sync-pending account replaces it and ends the loop. The result is
                // null when there are no accounts.
                if (account == null || account.getAccountId() > acc.getAccountId()) {
                    account = acc;
                }
                if (acc.isSyncPending()) {
                    account = acc;
                    break;
                }
            }
        }
        return account;
    }
    
    @Override
    public void setDefault(IAccount account) {
        if(account == null) {
            synchronized(accounts) {
                Collection<Account> accountdatas = getAccounts();
                for(Account acc : accountdatas) {
                    acc.setSyncPending(false);
                }
            }
        } else if(containsAccount((Account)account)) {
            synchronized(accounts) {
                Collection<Account> accountdatas = getAccounts();
                for(Account acc : accountdatas) {
                    if(acc != account) {
                        acc.setSyncPending(false);
                    } else {
                        acc.setSyncPending(true);
                    }
                }
            }
        } else {
            throw new InvalidParameterException("account not added to  UnitedAccount");
        }
    }

    @Override
    public void setOnline(boolean isOnline) {
        for(Account account : getAccounts()) {
            account.changeVersion(isOnline);
            account.clearCache();
        }
    }
    
    @Override
    public List<IMashUpMailbox> getMashUpMailboxes() {
        List<IMashUpMailbox> mailboxes = new ArrayList<IMashUpMailbox>();
        mailboxes.add(getInbox());
        return mailboxes;
    }
    
    @Override
    public List<DailyDataStatistics> getDailyStatistics(long from , long to) {
        IMessageDAO messageDAO = Persistence.getInstance().getMessageDAO();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(from);
        long start = startOfDayMillis(calendar);
        long end = endOfDayMillis(calendar);
        List<DailyDataStatistics> statisticsList = new LinkedList<DailyDataStatistics>();
        while (end <= to) {
            DailyDataStatistics statistics = new DailyDataStatistics();
            statistics.receivedCount = messageDAO.countReceived(start, end);
            statistics.sentCount = messageDAO.countSent(start, end);
            List<MessageMeta> messageMetaList = messageDAO.getRepliedMessages(start, end);
            // replyDelays stays null for a day with no replied messages, rather than becoming an
            // empty list.
            if (messageMetaList.size() > 0) {
                statistics.replyDelays = new LinkedList<Long>();
                for (MessageMeta meta : messageMetaList) {
                    Long receiveTime = null;
                    // Uses the received time when it is positive and falls back to the message
                    // timestamp otherwise.
                    if (meta.getReceivedTime() != null && meta.getReceivedTime() > 0) {
                        receiveTime = meta.getReceivedTime();
                    } else {
                        receiveTime = meta.getTimeStamp();
                    }

                    if (receiveTime != null && receiveTime > 0) {
                        // A missing replied time becomes 0 and is skipped. The delay is in whole
                        // seconds: received at 1,000,000 ms and replied at 1,600,000 ms gives 600.
                        long sentTime = ModelConstants.getOrDefault(meta.getRepliedTime(), 0L);
                        if (sentTime > 0) {
                            statistics.replyDelays.add((sentTime - receiveTime) / 1000);
                        }
                    }
                }
            }
            statisticsList.add(statistics);
            // advance by one day
            start += 86400000L;
            end += 86400000L;
        }
        return statisticsList;
    }
    
    @Override
    public ILoginHandler login(IConfig config, ILoginCallback callback) {
        LoginTask loginTask = new LoginTask(config, callback);
        loginTask.start();
        return loginTask;
    }
}

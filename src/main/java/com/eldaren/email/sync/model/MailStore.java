/*
 * Defines the abstract store that the sync layer works against: accounts, messages, contacts and
 * tags, with one shared instance reached through ModelFactory. Accounts are Folder objects and
 * contacts are Tag objects. Implementations supply lookups by id or address, fetch and sync
 * startup that return a Lifecycle, and registration of TaskListener and StoreListener observers.
 * The concrete methods here derive their answers by scanning getAccounts().
 */
package com.eldaren.email.sync.model;

import java.util.Collection;
import java.util.List;

import com.eldaren.email.sync.event.FetchConfig;
import com.eldaren.email.sync.event.Lifecycle;
import com.eldaren.email.sync.event.SyncListener;

public abstract class MailStore implements Container {
    /**
     * Equals 2^60, that is 1152921504606846976.
     */
    public static long INVALID_ID = 1L << 60;

    /**
     * Asks ModelFactory for the store on every call instead of caching it, so each call reflects
     * the factory's current store.
     */
    public static MailStore getInstance() {
        return ModelFactory.getInstance().getMailStore();
    }

    /**
     * Delegates wholly to ModelFactory.reset(); this class keeps no instance state of its own to
     * clear.
     */
    public static void reset() {
        ModelFactory.getInstance().reset();
    }

    public abstract Lifecycle startFetch(FetchConfig config, SyncListener listener);

    public abstract Lifecycle startSync(Folder folder, SyncListener listener);

    public abstract Folder getFolderById(long folderId) throws EntityException;

    public abstract int nextAccountIndex();

    public abstract Folder findAccount(String emailAddress) throws EntityException;

    public abstract Folder getAccount(long accountId) throws EntityException;

    public abstract Folder getAccountById(long accountId) throws EntityException;

    public abstract Folder getContainerById(long accountId) throws EntityException;

    public abstract Folder getAccountByEmail(String emailAddress) throws EntityException;

    public abstract Folder getFirstAccount();

    public abstract MessageItem getMessageById(long messageId) throws EntityException;

    public abstract List<ChangeSet> getChangeSets(long start, long end);

    public abstract void reloadAccounts(int initialIndex);

    public abstract void addListener(TaskListener listener);

    public abstract void addListener(StoreListener listener);

    public abstract void addAccount(Folder folder);

    public abstract void moveAccount(Folder folder, int offset);

    public abstract void addContact(Tag contact);

    public abstract void setSyncEnabled(boolean enabled);

    public abstract Tag findContactByEmail(String email) throws EntityException;

    public abstract Thread getConversation(long messageId) throws EntityException;

    public abstract void removeListener(TaskListener listener);

    public abstract void removeListener(StoreListener listener);

    public abstract Collection<? extends Folder> getAccounts();

    public abstract MessageItem getMessage(long messageId) throws EntityException;

    public abstract Folder getFirstContainer();

    public abstract int getAccountCount();

    public abstract EmailSummary getAttachment(long attachmentId) throws EntityException;

    public abstract Message2 getMailboxById(long mailboxId) throws EntityException;

    public abstract Folder getDefaultAccount();

    /**
     * The combined view over every account's folders, which accounts join and leave.
     */
    public abstract Container2 getUnifiedInbox();

    /**
     * Satisfies the inherited getState() by returning the root item listener. This compiles only
     * because SimpleItemListener is a subtype of Account3.
     */
    @Override
    public Account3 getState() {
        return getRootItemListener();
    }

    public abstract List<? extends Folder> getSortedAccounts();

    public abstract Collection<? extends Tag> getTags();

    public abstract List<? extends MessageItem> getAllMessages();

    public abstract SimpleItemListener getRootItemListener();

    public abstract boolean isSyncComplete();

    /**
     * The account the security screen opens for in the combined view: the first account shown
     * there (isMovable) whose provisioning holds it (getAttempts 1 or 2, as
     * AccountHelper.isSupportedAccount tests); null when there is none.
     */
    public Folder getFolder() {
        // Scans in getAccounts() order and returns on the first match, so when several accounts
        // qualify, the later ones are never chosen.
        for (Folder folder : getAccounts()) {
            if (folder.isMovable() && (folder.getAttempts() == 1 || folder.getAttempts() == 2)) {
                return folder;
            }
        }
        return null;
    }

    /**
     * False while an Exchange account's server policy disallows POP/IMAP e-mail.
     */
    public boolean supportsImapPop() {
        // Only selectable accounts with a non-null policy are checked. One disallowing policy
        // makes the result false for the whole store, and an empty account list yields true.
        for (Folder folder : getAccounts()) {
            if (folder.isSelectable() && folder.getServerPolicy() != null
                    && !folder.getServerPolicy().isAllowPopImapEmail()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plain mutable record handed back in lists by getChangeSets. Its fields are public and unset
     * until filled, and ids is null by default.
     */
    public static class ChangeSet {
        public long fromId;
        public long toId;
        public List<Long> ids;
    }
}

/*
 * Keeps a singleton list of conversations or single messages drawn from one mailbox, for the
 * chosen sort order and category, and keeps it current from mailbox events. load decides whether
 * the held state must be rebuilt; a rebuild clears the items, detaches the old listener, and then
 * loadItems selects items, attaches the listener that matches the mode and starts a background
 * prefetch. The two listener objects turn add, remove, move and account-change events into calls
 * on the base store, screening single adds through the item listener. The nested snapshot parcels
 * ids and settings so createStore can point the singleton back at the same mailbox.
 */
package com.eldaren.email.ui.datastore;

import android.os.Parcel;

import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.contact.AccountHelper;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.FolderListenerAdapter;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.ui.list.ListType;
import com.eldaren.email.ui.list.info.SortType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class HomeDataStore extends DataStore {
    private Container account;
    private Account3 mailbox;
    private boolean conversationMode;
    private SortType sortOrder;
    private ListType category;
    /**
     * Screens incoming items before they are added and is told of removals; it is separate from
     * the inherited filter, which only selects items during loadItems.
     */
    private ItemListener itemFilter;
    private static HomeDataStore instance;

    /**
     * Attached only while conversationMode is true; its events carry Thread objects.
     */
    private FolderListenerAdapter conversationListener = new FolderListenerAdapter(null) {
        @Override
        public void onConversationAdded(final Thread conversation) {
            if (Logger2.DEBUG) {
                Logger2.debug("DataStore", "onAdded conversation >>> %s >>> %s", conversation.getId2(), conversation.getLatestMessage().getSubject2());
            }
            if (itemFilter == null || !itemFilter.isExcluded(conversation)) {
                addItem(conversation);
            }
        }

        @Override
        public void onConversationsAdded(final Collection<Thread> conversations) {
            if (Logger2.DEBUG) {
                Logger2.debug("DataStore", "onAdded conversations size >>> %s", conversations.size());
            }
            // applyFilter removes excluded entries from the passed collection itself before the
            // batch is added.
            addItems(applyFilter(conversations));
        }

        @Override
        public void onConversationRemoved(final Thread conversation) {
            if (Logger2.DEBUG) {
                Logger2.debug("DataStore", "onDeleted conversation >>> %s >>> %s", conversation.getId2(), conversation.getLatestMessage().getSubject2());
            }
            // The item listener is told through the UI thread, while the item itself is deleted
            // right away on the calling thread, whether or not it was excluded.
            AndroidPlatform.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (itemFilter != null) {
                        itemFilter.onItemRemoved(conversation);
                    }

                }
            });
            deleteItem(conversation);
        }

        @Override
        public void onConversationsRemoved(final Collection<Thread> conversations) {
            if (Logger2.DEBUG) {
                Logger2.debug("DataStore", "onDeleted conversations size >>> %s", conversations.size());
            }
            AndroidPlatform.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (itemFilter != null) {
                        for (Thread conversation : conversations) {
                            itemFilter.onItemRemoved(conversation);
                        }
                    }

                }
            });
            deleteItems(conversations);
        }

        @Override
        public void onConversationMoved(Thread item) {
            if (Logger2.DEBUG) {
                Logger2.debug("DataStore", "onMove >>> %s", item.getLatestMessage().getSubject2());
            }
            if (itemFilter == null || !itemFilter.isExcluded(item)) {
                moveItem(item);
            }
        }

        @Override
        public void onConversationsMoved(Collection<Thread> items) {
            if (Logger2.DEBUG) {
                Logger2.debug("DataStore", "onMoves conversations size >>> %s", items.size());
            }
            moveItems(items);
        }

        @Override
        public void onAccountChanged(final Account3 changedMailbox) {
            // reload calls checkUiThread, so it is posted to the UI thread rather than run on the
            // event's thread.
            AndroidPlatform.getInstance().postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }
    };

    /**
     * Lazily creates the one shared store; synchronized so two first calls cannot create two
     * instances.
     */
    public static synchronized HomeDataStore getInstance(){
        if (instance == null){
            instance = new HomeDataStore();
        }
        return instance;
    }

    /**
     * Counterpart of conversationListener, attached when conversationMode is false and receiving
     * MessageItem events.
     */
    private FolderListenerAdapter messageListener = new FolderListenerAdapter(null) {
        @Override
        public void onMessageItemAdded(MessageItem message) {
            if (Logger2.DEBUG) {
                Logger2.debug("DataStore", "onAdded message >>> %s", message.getSubject2());
            }
            if (itemFilter == null || !itemFilter.isExcluded(message)) {
                addItem(message);
            }
        }

        @Override
        public void onMessageItemsAdded(Collection<MessageItem> messages) {
            if (Logger2.DEBUG) {
                Logger2.debug("DataStore", "onAdded messages >>> %s", messages.size());
            }
            addItems(applyFilter(messages));
        }

        @Override
        public void onMessageItemRemoved(final MessageItem message) {
            if (Logger2.DEBUG) {
                Logger2.debug("DataStore", "onDeleted message >>> %s", message.getSubject2());
            }
            AndroidPlatform.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (itemFilter != null) {
                        itemFilter.onItemRemoved(message);
                    }

                }
            });
            deleteItem(message);
        }

        @Override
        public void onMessageItemsRemoved(final Collection<MessageItem> messages) {
            if (Logger2.DEBUG) {
                Logger2.debug("DataStore", "onDeleted messages size >>> %s", messages.size());
            }
            AndroidPlatform.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (itemFilter != null) {
                        for (MessageItem message : messages) {
                            itemFilter.onItemRemoved(message);
                        }
                    }

                }
            });
            deleteItems(messages);
        }

        @Override
        public void onMessageItemMoved(MessageItem item) {
            if (Logger2.DEBUG) {
                Logger2.debug("DataStore", "onMove >>> %s", item.getSubject2());
            }
            if (itemFilter == null || !itemFilter.isExcluded(item)) {
                moveItem(item);
            }
        }

        @Override
        public void onMessageItemsMoved(Collection<MessageItem> items) {
            if (Logger2.DEBUG) {
                Logger2.debug("DataStore", "onMoves messages size >>> %s", items.size());
            }
            moveItems(items);
        }

        @Override
        public void onAccountChanged(final Account3 changedMailbox) {
            AndroidPlatform.getInstance().postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }
    };

    @Override
    public DataStoreSnapshot createFactory() {
        return new HomeDataStoreSnapshot(this);
    }

    @Override
    public void load(Callback onLoadListener) {
        // Passes the held settings back in, so the full load rebuilds only when no mailbox is held
        // or the store is not yet initialized; the callback runs after that load returns.
        load(account, mailbox, conversationMode, sortOrder, category, filter, itemFilter);
        if (onLoadListener != null) {
            onLoadListener.onSuccess();
        }
    }

    @Override
    void releaseFilter() {
        super.releaseFilter();
        // Clearing the item listener as well means later single adds are no longer screened.
        itemFilter = null;
    }

    public void load(Container account,
                     Account3 mailbox,
                     boolean conversationMode,
                     SortType sortOrder,
                     ListType category,
                     ItemFilter messageFilter,
                     ItemListener localFilter){
        checkUiThread();

        // A null mailbox or a change of mailbox, conversationMode, sort or category forces a full
        // reset.
        if (this.mailbox == null || this.mailbox != mailbox || this.conversationMode != conversationMode || this.sortOrder != sortOrder || this.category != category){
            if (Logger2.DEBUG) {
                Logger2.debug("DataStore", "HomeDataStore load() " +
                        "mailbox or sorting changed >>> mailbox: %s, sorting:%s, category:%s",
                        mailbox, sortOrder, category);
            }
            // onRelease runs before the fields are replaced so it detaches the listener from the
            // old mailbox in the old mode; after reassignment it would target the new ones.
            clearItems();
            onRelease();
            this.account = account;
            this.mailbox = mailbox;
            this.conversationMode = conversationMode;
            this.sortOrder = sortOrder;
            this.category = category;
            filter = messageFilter;
            itemFilter = localFilter;
            loadItems();
        } else {
            // With unchanged settings, an initialized store keeps its items and inherited filter
            // and only takes the new item listener.
            if (isInitialized()) {
                itemFilter = localFilter;
                if (Logger2.DEBUG) {
                    Logger2.debug("DataStore", "HomeDataStore load() initialized >>> mailbox: %s, sorting:%s",
                            mailbox, sortOrder);
                }
            } else {
                if (Logger2.DEBUG) {
                    Logger2.debug("DataStore", "HomeDataStore load() not initialized >>> mailbox: %s, sorting:%s",
                            mailbox, sortOrder);
                }
                filter = messageFilter;
                itemFilter = localFilter;
                loadItems();
            }
        }
    }

    /**
     * Accounts that AccountHelper.isSupportedAccount rejects form excludedFolders, and only items
     * in those folders are candidates. The listener and the prefetch start only when that set is
     * non-empty, but initItems always runs, so an empty set yields an empty list.
     */
    private void loadItems() {
        Collection<MessageDetails> filteredItems = new ArrayList<>();
        Set<Folder> excludedFolders = new HashSet<>();
        if (mailbox != null && account != null) {
            // An account id equal to MailStore.INVALID_ID makes every movable account in the store
            // a candidate; any other id checks only that one container.
            if (account.getId() == MailStore.INVALID_ID) {
                for (Folder folder : MailStore.getInstance().getAccounts()) {
                    if (folder.isMovable() && !AccountHelper.isSupportedAccount(folder)) {
                        excludedFolders.add(folder);
                    }
                }
            } else if (!AccountHelper.isSupportedAccount(account)) {
                // The cast requires this container to be a Folder.
                excludedFolders.add((Folder) account);
            }
        }
        if (mailbox != null && excludedFolders.size() > 0) {
            observeMailbox(mailbox, conversationMode);
            if (conversationMode) {
                // Here getFolders yields Thread items, while getThreads in the other branch yields
                // MessageItem items.
                for (Thread item : mailbox.getFolders()) {
                    if (item.getFolder() != null && excludedFolders.contains(item.getFolder())) {
                        // Items are kept only if their folder is in excludedFolders and the filter
                        // accepts them. With no filter set, every such item is kept.
                        if (filter == null || filter.accept(item)) {
                            if (Logger2.DEBUG) {
                                Logger2.debug("DataStore", "initItems item >>> %s", item.getLatestMessage().getSubject2());
                            }
                            filteredItems.add(item);
                        }
                    }
                }
            } else {
                for (MessageItem item : mailbox.getThreads()) {
                    if (item.getFolder() != null && excludedFolders.contains(item.getFolder())) {
                        if (filter == null || filter.accept(item)) {
                            filteredItems.add(item);
                        }
                    }
                }
            }
            // The prefetch walks every item of the mailbox, not only the ones kept.
            prefetchItems(conversationMode, mailbox);
        }
        initItems(filteredItems, sortOrder, false);
    }

    @Override
    protected void onRelease() {
        // Removes whichever listener observeMailbox added for the current mode, using onRemoved
        // for a Message2 mailbox and removeListener otherwise; the mailbox must be one of the two
        // types or the cast throws.
        if (mailbox != null){
            if (conversationMode) {
                if (mailbox instanceof Message2) {
                    ((Message2) mailbox).onRemoved(conversationListener);
                } else {
                    ((com.eldaren.email.sync.model.ItemListener) mailbox).removeListener(conversationListener);
                }
            } else {
                if (mailbox instanceof Message2) {
                    ((Message2) mailbox).onRemoved(messageListener);
                } else {
                    ((com.eldaren.email.sync.model.ItemListener) mailbox).removeListener(messageListener);
                }
            }
        }
    }

    /**
     * Mirror of onRelease: the mode chosen here must be the one onRelease later sees, which holds
     * because load changes conversationMode only after calling onRelease.
     */
    private void observeMailbox(Account3 mailbox, boolean conversationModel) {
        if (conversationModel) {
            if (mailbox instanceof Message2) {
                ((Message2) mailbox).onAdded(conversationListener);
            } else {
                ((com.eldaren.email.sync.model.ItemListener) mailbox).addListener(conversationListener);
            }
        } else {
            if (mailbox instanceof Message2) {
                ((Message2) mailbox).onAdded(messageListener);
            } else {
                ((com.eldaren.email.sync.model.ItemListener) mailbox).addListener(messageListener);
            }
        }
    }

    /**
     * Filters in place with the iterator, so the caller's collection must support removal and is
     * itself changed; with no item listener it is returned untouched.
     */
    private Collection<? extends MessageDetails> applyFilter(Collection<? extends MessageDetails> items) {
        if (itemFilter != null) {
            Iterator<? extends MessageDetails> iterator = items.iterator();
            while (iterator.hasNext()) {
                MessageDetails item = iterator.next();
                if (itemFilter.isExcluded(item)) {
                    iterator.remove();
                }
            }
        }
        return items;
    }

    /**
     * The parameters are captured as finals so the task uses the mailbox and mode of this load
     * even if the fields change before it runs.
     */
    private void prefetchItems(final boolean conversationMode, final Account3 mailbox) {
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (conversationMode) {
                    for (Thread item : mailbox.getFolders()) {
                        loadFields(item);
                    }
                } else {
                    for (MessageItem item : mailbox.getThreads()) {
                        loadFields(item);
                    }
                }
                return null;
            }
        }.execute(new Void[0]);
    }

    // warms up the item's fields off the calling thread: each getter loads its field
    private void loadFields(MessageDetails item) {
        item.getSender();
        item.getCcConfigs();
        item.getSubject2();
        item.getSnippet();
        item.isAnswered();
        item.hasAttachments();
    }

    /**
     * Rebuilds the items of the mailbox held now, with the same mode, sort order and filters.
     */
    private void reload() {
        // Same teardown order as load: clear the items, detach the listener, then select again,
        // which reattaches it.
        checkUiThread();
        clearItems();
        onRelease();
        loadItems();
    }

    /**
     * Parcelable record of ids and settings only; the item list is not saved and is rebuilt by a
     * later load.
     */
    private static class HomeDataStoreSnapshot implements DataStoreSnapshot {
        private long accountId;
        private long mailboxId;
        private boolean conversationMode;
        private SortType sortOrder;
        private ListType category;

        public static final Creator<HomeDataStoreSnapshot> CREATOR = new Creator<HomeDataStoreSnapshot>() {
            @Override
            public HomeDataStoreSnapshot createFromParcel(Parcel source) {
                return new HomeDataStoreSnapshot(source);
            }

            @Override
            public HomeDataStoreSnapshot[] newArray(int size) {
                return new HomeDataStoreSnapshot[size];
            }
        };

        private HomeDataStoreSnapshot(HomeDataStore dataStore) {
            // A missing account or mailbox is recorded as -1.
            this.accountId = dataStore.account == null ? -1 : dataStore.account.getId();
            this.mailboxId = dataStore.mailbox != null ? dataStore.mailbox.getId2() : -1;
            this.conversationMode = dataStore.conversationMode;
            this.sortOrder = dataStore.sortOrder;
            this.category = dataStore.category;
        }

        /**
         * Reads in the same order writeToParcel writes: account id, mailbox id, mode as an int,
         * then sort order and category.
         */
        private HomeDataStoreSnapshot(Parcel source) {
            this.accountId = source.readLong();
            this.mailboxId = source.readLong();
            this.conversationMode = source.readInt() != 0;
            this.sortOrder = (SortType) source.readSerializable();
            this.category = (ListType) source.readSerializable();
        }

        @Override
        public DataStore createStore() {
            HomeDataStore dataStore = HomeDataStore.getInstance();
            try {
                Container account;
                Account3 mailbox;
                // the store itself acts as the account for the store-wide mailbox id -2
                if (accountId == MailStore.INVALID_ID && mailboxId == -2L) {
                    account = MailStore.getInstance();
                    mailbox = account.getState();
                } else {
                    account = MailStore.getInstance().getContainerById(accountId);
                    mailbox = MailStore.getInstance().getMailboxById(mailboxId);
                }

                dataStore.account = account;
                dataStore.mailbox = mailbox;
            } catch (EntityException e) {
                dataStore.account = null;
                dataStore.mailbox = null;
            }
            dataStore.conversationMode = conversationMode;
            dataStore.sortOrder = sortOrder;
            dataStore.category = category;
            return dataStore;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(accountId);
            dest.writeLong(mailboxId);
            // The boolean travels as an int, and the reading side treats any non-zero value as
            // true.
            dest.writeInt(conversationMode ? 1 : 0);
            dest.writeSerializable(sortOrder);
            dest.writeSerializable(category);
        }
    }
}

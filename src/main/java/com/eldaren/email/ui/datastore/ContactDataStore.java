/*
 * Keeps, for one contact, the date-sorted message items that a filter accepts across every
 * account's updatable, non-search subfolders, with one shared instance per contact id.
 * getInstance() builds or reuses the store, and load() fills it on the UI thread. contactListener
 * is attached to each loaded item, so a removal callback from a message deletes it from the list.
 * When the base class releases the store, onRelease() detaches the listener and clearItems() drops
 * the cached instance, so the next getInstance() starts afresh. The parcelable holder carries only
 * the contact key, which is enough to rebuild the store.
 */
package com.eldaren.email.ui.datastore;

import android.os.Parcel;
import android.util.LongSparseArray;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.MessageListenerAdapter;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.Observable2;
import com.eldaren.email.sync.model.Tag;
import com.eldaren.email.ui.list.info.SortType;

import java.util.ArrayList;
import java.util.Collection;

public class ContactDataStore extends DataStore{
    private final Tag contact;
    /**
     * Shared by every loaded item; it is attached in registerListener() and detached in
     * onRelease(), or when the item itself reports its removal.
     */
    private MessageListenerAdapter contactListener = new MessageListenerAdapter(null) {
        @Override
        public void onRemoved(Observable2 observable) {
            // Routes the removal callback into onItemAdded() below, so both paths end in the same
            // detach-and-delete sequence.
            onItemAdded((MessageItem) observable);
        }
        // the adapter's hook for a destroyed message (onItemRemoved is its hook for a changed one,
        // which a message opened and marked read must not leave the list for)
        @Override
        public void onItemAdded(MessageItem item) {
            super.onItemAdded(item);
            // Detaches this listener from the item with the same call onRelease() uses, so the
            // message stops reporting to a store that is dropping it.
            item.onRemoved(contactListener);
            // deleteItem() blocks until the removal has run on the UI thread, and it tells bound
            // observers which position was vacated.
            deleteItem(item);
        }
    };

    private ContactDataStore(Tag contact) {
        this.contact = contact;
    }

    /**
     * Cache of live stores keyed by contact id, where -1 holds the store used when no contact
     * matched the email; it is touched only from the synchronized getInstance() and from
     * clearItems().
     */
    private static LongSparseArray<ContactDataStore> instances = new LongSparseArray<>();
    /**
     * Synchronized so that two callers asking for the same email share one store.
     */
    public synchronized static ContactDataStore getInstance(String email) {
        Tag contact = null;
        // Stays -1 when the lookup throws, so every unknown email maps to the same cached store
        // with a null contact, and that store loads an empty list.
        Long id = -1L;
        try {
            contact = MailStore.getInstance().findContactByEmail(email);
            id = contact.getId2();
        } catch (EntityException e) {
            Logger2.error(Logger2.LogCategory.ENTITY, "Contact not found email = %s", email);
        }

        ContactDataStore ins = instances.get(id);
        if(ins == null){
            ins = new ContactDataStore(contact);
            instances.put(id, ins);
        }

        if (Logger2.L) {
            Logger2.debug(TAG, "ContactMessagesDataStore getInstance() >>> email: %s, id: %s, size: %d",
                    email, id, instances.size());
        }

        return ins;
    }

    @Override
    public DataStoreSnapshot createFactory() {
        // The holder keeps only the contact key, or null when there is no contact; createStore()
        // resolves it back through getInstance().
        return new ContactDataStoreHolder(contact == null ? null : contact.getKey());
    }

    private static class ContactDataStoreHolder implements DataStoreSnapshot {
        private String email;

        @Override
        public DataStore createStore() {
            return getContactStore();
        }

        private ContactDataStoreHolder(String email) {
            this.email = email;
        }

        private ContactDataStoreHolder(Parcel p) {
            String email = p.readString();
            // writeToParcel() writes an empty string for null, so an empty string read back
            // becomes null again.
            this.email = email.isEmpty() ? null : email;
        }

        public ContactDataStore getContactStore() {
            return ContactDataStore.getInstance(email);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(email == null ? "" : email);
        }

        public static final Creator<ContactDataStoreHolder> CREATOR =
                new Creator<ContactDataStoreHolder>() {

                    @Override
                    public ContactDataStoreHolder createFromParcel(Parcel source) {
                        return new ContactDataStoreHolder(source);
                    }

                    @Override
                    public ContactDataStoreHolder[] newArray(int size) {
                        return new ContactDataStoreHolder[size];
                    }
                };
    }

    @Override
    public void load(Callback callback) {
        checkUiThread();
        if (!isInitialized()) {
            // Items are loaded synchronously on the UI thread only the first time; later calls
            // reuse the list built with the filter that was set then.
            loadItems();
        }
        if (callback != null){
            // The callback always gets onSuccess, since loading here has no failure path.
            callback.onSuccess();
        }
    }

    public void loadWithFilter(ItemFilter filter, Callback callback){
        // On an already initialized store the new filter does not re-filter the existing items; it
        // only governs items added later through addItem() or addItems().
        this.filter = filter;
        load(callback);
    }

    private void loadItems(){
        Collection<MessageDetails> allMessages = new ArrayList<>();

        // Without a contact or its key, the store initializes with an empty list.
        if (contact != null && !TextUtils2.isEmpty(contact.getKey())) {
            for (Folder f : MailStore.getInstance().getAccounts()){
                for (Message2 m : f.getSubfolders()){
                    if (isExcluded(m)){
                        continue;
                    }
                    Collection<? extends MessageItem> list = m.getThreads();
                    for (MessageItem mi : list){
                        // An item is kept only when a filter is set and accepts it, so loading
                        // with no filter yields an empty list.
                        if (mi != null && filter != null && filter.accept(mi)) {
                            allMessages.add(mi);
                        }
                    }
                }
            }
        }

        // addLater is true, so the collection is created empty in date order and the items are
        // added afterwards.
        initItems(allMessages, SortType.DATE, true);
        // Runs after initItems() because getAllItems() throws until the store is initialized.
        registerListener();
    }

    @Override
    void clearItems() {
        super.clearItems();

        if (Logger2.L) {
            Logger2.debug(TAG, "ContactMessagesDataStore clearItems() >>> email: %s, size: %d",
                    contact != null ? contact.getKey() : "null", instances.size());
        }

        if (contact != null) {
            // Dropping the cache entry makes the next getInstance() build a new store for this
            // contact.
            instances.remove(contact.getId2());
        } else {
            // A store without a contact was cached under -1 by getInstance().
            instances.remove(-1L);
        }
    }

    private boolean isExcluded(Message2 folder) {
        // Skips null subfolders, subfolders that are not updatable, and search mailboxes, so their
        // threads are never listed.
        return folder == null || !folder.isUpdatable() || folder.isSearchMailbox();
    }

    private void registerListener(){
        for(MessageDetails item : getAllItems()){
            ((MessageItem)item).onAdded(contactListener);
        }
    }

    @Override
    protected void onRelease() {
        // Guards getAllItems(), which throws when the store was never initialized.
        if (isInitialized()) {
            for (MessageDetails item : getAllItems()) {
                ((MessageItem) item).onRemoved(contactListener);
            }
        }
    }
}

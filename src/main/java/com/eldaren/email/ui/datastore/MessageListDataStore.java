/*
 * Singleton store that shows the messages handed to setMessages, always sorted by date.
 * setMessages records the messages and an optional label listener and rebuilds the items, while
 * load fills an empty list only when nothing has been loaded yet. onRelease detaches the label
 * listener from each held item, and the snapshot carries no data, so restoring returns the same
 * singleton.
 */
package com.eldaren.email.ui.datastore;

import android.os.Parcel;

import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.MessageListenerAdapter;
import com.eldaren.email.ui.list.info.SortType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class MessageListDataStore extends DataStore {
    private static MessageListDataStore instance;
    private Collection<MessageItem> messages;
    private MessageListenerAdapter labels;

    public static synchronized MessageListDataStore getInstance(){
        if (instance == null){
            instance = new MessageListDataStore();
        }
        return instance;
    }

    @Override
    public DataStoreSnapshot createFactory() {
        return new MessageListDataStoreSnapshot();
    }

    @Override
    public void load(Callback onLoadListener) {
        // Keeps the messages setMessages gave; only a store not yet loaded starts empty.
        if (!isInitialized()) {
            setMessages(Collections.<MessageItem>emptyList(), null);
        }
        if (onLoadListener != null) {
            onLoadListener.onSuccess();
        }
    }

    /**
     * messages must be non-null because loadItems iterates it; labels may be null, and onRelease
     * then skips detaching.
     */
    public void setMessages(Collection<MessageItem> messages, MessageListenerAdapter labels){
        checkUiThread();
        this.messages = messages;
        this.labels = labels;
        loadItems();
    }

    private void loadItems(){
        Collection<MessageDetails> filteredItems = new ArrayList<>();
        for (MessageItem item : messages){
            filteredItems.add(item);
        }
        initItems(filteredItems, SortType.DATE, true);
    }

    @Override
    protected void onRelease(){
        // Reads getAllItems, so it must run while the items are still held; every item is cast to
        // MessageItem.
        if (labels != null){
            for (MessageDetails item : getAllItems()){
                ((MessageItem)item).onRemoved(labels);
            }
        }
    }

    /**
     * Writes nothing, so restoring returns the singleton with whatever messages it holds in this
     * process.
     */
    private static class MessageListDataStoreSnapshot implements DataStoreSnapshot {
        public final static Creator<MessageListDataStoreSnapshot> CREATOR = new Creator<MessageListDataStoreSnapshot>() {
            @Override
            public MessageListDataStoreSnapshot createFromParcel(Parcel source) {
                return new MessageListDataStoreSnapshot();
            }

            @Override
            public MessageListDataStoreSnapshot[] newArray(int size) {
                return new MessageListDataStoreSnapshot[size];
            }
        };

        @Override
        public DataStore createStore() {
            return MessageListDataStore.getInstance();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}

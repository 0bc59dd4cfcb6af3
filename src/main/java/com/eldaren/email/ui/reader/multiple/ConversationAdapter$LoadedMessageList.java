/*
 * Keeps a conversation's messages paired with a snapshot of each one's display state, and keeps a
 * change observer attached to each message while it is in the list. The add paths register a
 * MessageUpdateObserver tied to the adapter before inserting; the remove paths and clear detach
 * it, so the observers map follows the list contents. Snapshots are built through createSaveState,
 * which both computeSecond and toPair route to.
 */
package com.eldaren.email.ui.reader.multiple;

import android.support.annotation.NonNull;

import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.ui.utils.MutablePair;
import com.eldaren.email.ui.utils.PairList;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConversationAdapter$LoadedMessageList extends PairList<IMessage, ConversationAdapter$MessageSaveState> {
    final ConversationAdapter adapter;
    /**
     * Remembers the observer attached to each message so the same instance can be handed to
     * removeObserver later; keyed by the message object itself.
     */
    private Map<IMessage, ConversationAdapter$MessageUpdateObserver> observers = new HashMap();
    private Comparator<IMessage> comparator = new Comparator<IMessage>() {
        @Override
        public int compare(IMessage lhs, IMessage rhs) {
            return this.compareByDate(lhs, rhs);
        }

        public int compareByDate(IMessage lhs, IMessage rhs) {
            // Yields 1 only when lhs is strictly later, otherwise 0; e.g. timestamps 200 vs 100
            // give 1, while 100 vs 200 or 100 vs 100 give 0.
            return lhs.getTimestamp() <= rhs.getTimestamp() ? 0 : 1;
        }
    };

    public ConversationAdapter$LoadedMessageList(ConversationAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Delegates to createSaveState, so overriding that one method changes the snapshots built here
     * and in createPair.
     */
    @Override
    @NonNull
    protected ConversationAdapter$MessageSaveState computeSecond(@NonNull IMessage message) {
        return this.createSaveState(message);
    }

    /**
     * Both single-element add overrides go through addMessageAt and addMessage, so a message
     * inserted this way always gets an observer first.
     */
    @Override
    public void add(int location, IMessage object) {
        this.addMessageAt(location, object);
    }

    @Override
    public boolean add(IMessage object) {
        return this.addMessage(object);
    }

    @Override
    @NonNull
    public MutablePair<IMessage, ConversationAdapter$MessageSaveState> toPair(@NonNull IMessage s) {
        return this.createPair(s);
    }

    @Override
    public IMessage remove(int index) {
        return this.refreshAt(index);
    }

    /**
     * Registers first, then inserts; returns whatever the base add reports.
     */
    public boolean addMessage(IMessage message) {
        this.registerObserver(message);
        return super.add(message);
    }

    public void addMessageAt(int pos, IMessage message) {
        this.registerObserver(message);
        super.add(pos, message);
    }

    /**
     * Removes by index and detaches that message's observer; the null check covers a base remove
     * that hands back no element.
     */
    public IMessage refreshAt(int index) {
        IMessage message = (IMessage) super.remove(index);
        if (message != null) {
            this.unregisterObserver(message);
        }

        return message;
    }

    @Override
    public boolean remove(Object object) {
        // Objects that are not messages go straight to the base remove without touching observers.
        if (object instanceof IMessage) {
            IMessage message = (IMessage) object;
            this.unregisterObserver(message);
        }

        return super.remove(object);
    }

    @Override
    public boolean addAll(Collection collection) {
        Iterator iterator = collection.iterator();

        while (iterator.hasNext()) {
            // Each element is cast to IMessage, so a collection holding anything else throws
            // ClassCastException before the base insert, with observers for earlier elements
            // already attached.
            IMessage message = (IMessage) iterator.next();
            this.registerObserver(message);
        }

        return super.addAll(collection);
    }

    @Override
    public boolean addAll(int location, Collection collection) {
        Iterator iterator = collection.iterator();

        while (iterator.hasNext()) {
            IMessage message = (IMessage) iterator.next();
            this.registerObserver(message);
        }

        return super.addAll(location, collection);
    }

    @Override
    public void clear() {
        // Empties the list first, then detaches every tracked observer and empties the map.
        super.clear();
        this.unregisterAll();
    }

    @NonNull
    public MutablePair<IMessage, ConversationAdapter$MessageSaveState> createPair(@NonNull IMessage message) {
        return MutablePair.of(message, this.createSaveState(message));
    }

    @NonNull
    protected ConversationAdapter$MessageSaveState createSaveState(@NonNull IMessage message) {
        return new ConversationAdapter$MessageSaveState(message);
    }

    private void registerObserver(@NonNull IMessage message) {
        ConversationAdapter$MessageUpdateObserver observer = new ConversationAdapter$MessageUpdateObserver(this.adapter, message);
        message.addObserver(observer);
        this.observers.put(message, observer);
    }

    private void unregisterObserver(@NonNull IMessage message) {
        ConversationAdapter$MessageUpdateObserver messageObserver = this.observers.remove(message);
        message.removeObserver(messageObserver);
    }

    private void unregisterAll() {
        // Walks the map's keys rather than the list, so it still reaches every observed message
        // after the list has been emptied; the map is cleared only after the loop so the iteration
        // is not disturbed.
        Iterator<IMessage> iterator = this.observers.keySet().iterator();

        while (iterator.hasNext()) {
            IMessage message = iterator.next();
            ConversationAdapter$MessageUpdateObserver messageObserver = this.observers.get(message);
            message.removeObserver(messageObserver);
        }
        this.observers.clear();

    }

    public int findPosition(IMessage messages) {
        // Finds the message's place through the base indexOfSorted using the timestamp comparator
        // above.
        return super.indexOfSorted(messages, this.comparator);
    }
}

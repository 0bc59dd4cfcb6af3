/*
 * Groups several messages into one reader item and tracks how many of them are unread. The count
 * is computed when the block is built and recomputed after each add or remove. The block passes
 * changeListener to each message's onAdded and to onRemoved in removeMessage and clearListeners.
 * An onAdded event coming from a message recounts and calls notifyListeners, so the row can
 * refresh. addMessage inserts by receive time, so a list that starts sorted stays sorted.
 */
package com.eldaren.email.ui.reader.block;

import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.MessageListenerAdapter;
import com.eldaren.email.sync.model.Observable2;

import java.util.Iterator;
import java.util.List;

public class SuperCollapsedBlock extends BaseItem {
    private List<MessageItem> messages;
    /**
     * Cached unread count; only the constructor and updateVisibleCount change it, so it can lag if
     * a message's read state changes without an event reaching the listener.
     */
    private int visibleCount;

    private MessageListenerAdapter changeListener = new MessageListenerAdapter(null) {

        @Override
        public void onAdded(Observable2 from) {
            onItemRemoved((MessageItem) from);
        }

        @Override
        public void onRemoved(Observable2 from) {
            onItemAdded((MessageItem) from);
        }

        @Override
        public void onItemAdded(MessageItem message) {

        }

        @Override
        public void onItemRemoved(MessageItem message) {
            updateVisibleCount();
            notifyListeners();
        }
    };

    /**
     * The list is stored by reference, so addMessage and removeMessage also change the caller's
     * list.
     */
    public SuperCollapsedBlock(List<MessageItem> messages, ReaderItem.FoldState state) {
        this.messages = messages;
        for (MessageItem message : messages) {
            message.onAdded(changeListener);
        }
        visibleCount = countVisibleMessages();
        setState(state);
    }

    @Override
    public ReaderItem.ItemType getType() {
        return ReaderItem.ItemType.SUPER_COLLAPSED_BLOCK;
    }

    public int getSize() {
        return messages.size();
    }

    public int getVisibleCount() {
        return visibleCount;
    }

    public void removeMessage(MessageItem message) {
        messages.remove(message);
        message.onRemoved(changeListener);
        updateVisibleCount();
    }

    public void addMessage(MessageItem message) {
        Iterator<MessageItem> iterator = messages.iterator();
        int index = 0;
        // Keep the list ordered by receive time
        while (iterator.hasNext() && iterator.next().getReceivedTime() <= message.getReceivedTime()) {
            index++;
        }
        messages.add(index, message);
        message.onAdded(changeListener);
        updateVisibleCount();
    }

    public List<MessageItem> getMessages() {
        return messages;
    }

    /**
     * Only stores the count; unlike the listener path, add and remove do not call notifyListeners.
     */
    private void updateVisibleCount() {
        int count = countVisibleMessages();
        if (count != visibleCount) {
            visibleCount = count;
        }
    }

    /**
     * Counts the unread messages of the block; its row shows this count.
     */
    private int countVisibleMessages() {
        int count = 0;
        for (MessageItem message : messages) {
            if (!message.isRead()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public MessageItem getThread() {
        // A block covers several messages, so callers must handle it having no single thread item.
        return null;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        for (MessageItem message : messages) {
            message.onRemoved(changeListener);
        }
    }
}

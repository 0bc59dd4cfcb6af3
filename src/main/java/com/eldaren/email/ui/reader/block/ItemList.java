/*
 * Keeps the ordered rows of a conversation reader, plus a map from thread id to the row that shows
 * that thread. Most add and remove methods update both structures. A collapsed group block is
 * mapped from every message it holds, so a lookup for any of those messages lands on the block.
 * Removal also disposes the row, which clears its listeners.
 */
package com.eldaren.email.ui.reader.block;

import android.util.LongSparseArray;

import com.eldaren.email.sync.model.MessageItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ItemList implements Iterable<ReaderItem> {
    private List<ReaderItem> items;
    /**
     * Several ids can point to one row, as a group block does, while some rows, such as those
     * added by appendItem, have no id at all.
     */
    private LongSparseArray<ReaderItem> itemsByThreadId;

    public ItemList() {
        items = new ArrayList<ReaderItem>();
        itemsByThreadId = new LongSparseArray<ReaderItem>();
    }

    /**
     * thread must be non-null. If its id is already mapped, the new item replaces the old mapping,
     * but both items stay in the list.
     */
    public void addItem(ReaderItem item, MessageItem thread) {
        itemsByThreadId.put(thread.getId2(), item);
        items.add(item);
    }

    public void insertItem(int index, ReaderItem item, MessageItem thread) {
        items.add(index, item);
        itemsByThreadId.put(thread.getId2(), item);
    }

    /**
     * The i-th thread is paired with the i-th new item, so both lists must be in the same order
     * and the item list must be at least as long as the thread list.
     */
    public void insertItems(int index, List<ReaderItem> items, List<MessageItem> threads) {
        this.items.addAll(index, items);
        for (int i = 0; i < threads.size(); i++) {
            itemsByThreadId.put(threads.get(i).getId2(), items.get(i));
        }
    }

    public void addGroupItem(SuperCollapsedBlock block, List<MessageItem> messages) {
        items.add(block);
        for (MessageItem message : messages)
            itemsByThreadId.put(message.getId2(), block);
    }

    public void insertGroupItem(int index, SuperCollapsedBlock block, List<MessageItem> messages) {
        items.add(index, block);
        for (MessageItem message : messages)
            itemsByThreadId.put(message.getId2(), block);
    }

    /**
     * The item is not mapped, so getItemByThread and indexOfThread cannot find it.
     */
    public void appendItem(ReaderItem item) {
        items.add(item);
    }

    /**
     * Only the first equal item is removed from the list. The item is disposed even if it was not
     * in the list.
     */
    public void removeItem(ReaderItem item, MessageItem thread) {
        items.remove(item);
        itemsByThreadId.remove(thread.getId2());
        item.dispose();
    }
    /**
     * A group block unmaps each of its messages. Any other row unmaps its own thread, if it has
     * one.
     */
    public void removeItems(List<ReaderItem> items) {
        this.items.removeAll(items);
        for (ReaderItem removedItem : items) {
            if (removedItem instanceof SuperCollapsedBlock) {
                SuperCollapsedBlock groupItem = (SuperCollapsedBlock) removedItem;
                for (MessageItem message : groupItem.getMessages())
                    itemsByThreadId.remove(message.getId2());
            } else {
                MessageItem message = removedItem.getThread();
                if (message != null)
                    itemsByThreadId.remove(message.getId2());
            }
            removedItem.dispose();
        }
    }

    public void removeItemAt(int index) {
        ReaderItem removedItem = items.remove(index);
        if (removedItem != null) {
            // A group block has its messages unmapped, and then also its own thread if getThread
            // returns one.
            if (removedItem instanceof SuperCollapsedBlock) {
                for (MessageItem message : ((SuperCollapsedBlock) removedItem).getMessages())
                    itemsByThreadId.remove(message.getId2());
            }
            MessageItem thread = removedItem.getThread();
            if (thread != null) {
                itemsByThreadId.remove(thread.getId2());
            }
            removedItem.dispose();
        }
    }

    /**
     * Every message id is unmapped, even one that was later remapped to another row through
     * mapThreadToItem.
     */
    public void removeGroupItem(SuperCollapsedBlock group) {
        items.remove(group);
        for (MessageItem message : group.getMessages())
            itemsByThreadId.remove(message.getId2());
        group.dispose();
    }

    public ReaderItem getItem(int position) {
        return items.get(position);
    }

    public ReaderItem getItemByThread(MessageItem messageItem) {
        return itemsByThreadId.get(messageItem.getId2());
    }

    /**
     * Lets a caller point a message at a row that already exists, such as a group block, without
     * touching the list order.
     */
    public void mapThreadToItem(MessageItem message, ReaderItem container) {
        itemsByThreadId.put(message.getId2(), container);
    }

    public void unmapThread(MessageItem message) {
        itemsByThreadId.remove(message.getId2());
    }

    public int getSize() {
        return items.size();
    }

    /**
     * Each row is disposed before the list is cleared, so listeners are released while the rows
     * can still be reached.
     */
    public void clearItems() {
        for (ReaderItem item : this.items) {
            item.dispose();
        }
        items.clear();
        itemsByThreadId.clear();
    }

    public int indexOf(ReaderItem item) {
        return items.indexOf(item);
    }

    /**
     * For a message inside a group block, this returns the block's index. A thread with no mapping
     * looks up null, which gives -1 as long as the list holds no null entries.
     */
    public int indexOfThread(MessageItem messageItem) {
        if (messageItem == null) {
            return -1;
        }
        return items.indexOf(itemsByThreadId.get(messageItem.getId2()));
    }

    @Override
    public Iterator<ReaderItem> iterator() {
        return items.iterator();
    }

    /**
     * Two rows come out as "[(0 CONVERSATION_HEADER) (1 MESSAGE) ]".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        int i  = 0;
        for(ReaderItem item : items) {
            builder.append("(").append(i).append(" ").append(item.getType()).append(") ");
            i++;
        }

        builder.append("]");

        return builder.toString();
    }
}

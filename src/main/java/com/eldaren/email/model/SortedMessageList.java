/*
 * Keeps messages in an optional second order on top of ItemCache's unsorted itemList. The base
 * insert, remove and reorder hooks are routed to the sorted versions here, which update the base
 * list first and then sortedMessages. positionIndex maps a message id to its slot in
 * sortedMessages as a hint that findIndex checks and repairs. setSortOrder rebuilds the sorted
 * list, and getMessages and clear use the shared read-write lock.
 */
package com.eldaren.email.model;

import com.eldaren.email.sync.model.Entity2;
import com.eldaren.email.sync.model.ItemCache;
import com.eldaren.email.sync.model.MessageComparator;
import com.eldaren.email.sync.model.MessageItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class rely on the base class ItemCache to provide unsorted list of items.
 * Call setSortOrder with a comparator/order to sort mail messages.
 */
class SortedMessageList extends ItemCache {
    /**
     * Holds the same messages as itemList, ordered by sortOrder.getComparator(); used only while
     * sortOrder is set.
     */
    private ArrayList<MailMessage> sortedMessages = new ArrayList<>();
    private MessageComparator sortOrder;
    /**
     * Entries can go stale when inserts or removals shift later slots, so each one is checked
     * against the list before use.
     */
    private Map<Long, Integer> positionIndex = new HashMap<>();

    SortedMessageList(Comparator<MailMessage> defaultSortOrder, MessageComparator sortOrder) {
        super(defaultSortOrder);
        if (sortOrder != null) {
            setSortOrder(sortOrder);
        }
    }

    MessageComparator getSortOrder() {
        return sortOrder;
    }

    @Override
    protected boolean needsReorder(Entity2 item) {
        return shouldInsert((MailMessage) item);
    }

    @Override
    protected void insertSorted(Entity2 item) {
        addSorted((MailMessage) item);
    }

    @Override
    protected void removeFromList(Entity2 item) {
        removeSorted((MailMessage) item);
    }

    List<MailMessage> getMessages() {
        try {
            lock.readLock().lock();
            // Copies under the read lock, so callers get a snapshot; the shared empty list
            // returned for no items cannot be changed.
            final List toCopy = sortOrder != null ? sortedMessages : itemList;
            if (toCopy.isEmpty()) {
                return Collections.emptyList();
            }
            return new ArrayList<>(toCopy);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Null drops sorting; an order with the same first comparator and sort order is a no-op; any
     * other order rebuilds the list and the whole index.
     */
    void setSortOrder(final MessageComparator order) {
        if (order == null) {
            if (sortOrder == null) {
                return;
            }
            try {
                lock.writeLock().lock();
                sortOrder = null;
                sortedMessages.clear();
                positionIndex.clear();
            } finally {
                lock.writeLock().unlock();
            }
        } else if (sortOrder != null &&
                order.getFirstComparator().equals(sortOrder.getFirstComparator()) &&
                order.getSortOrder().equals(sortOrder.getSortOrder())) {
            return;
        } else {
            try {
                lock.writeLock().lock();
                sortOrder = order;
                final Comparator<MessageItem> newEncodedComparator = sortOrder.getComparator();
                if (!sortedMessages.isEmpty()) {
                    sortedMessages.clear();
                }
                sortedMessages.addAll(itemList);
                // After a full sort each message's slot is exact, so the index is rebuilt from
                // scratch here.
                Collections.sort(sortedMessages, newEncodedComparator);
                positionIndex.clear();
                final int insertCount = sortedMessages.size();
                for (int index = 0; index < insertCount; ++index) {
                    final MailMessage item = sortedMessages.get(index);
                    positionIndex.put(item.getId(), index);
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    @Override
    public void clear() {
        try {
            lock.writeLock().lock();
            super.clear();
            sortedMessages.clear();
            positionIndex.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Only the new message's slot is recorded; later messages shift by one and their index entries
     * become stale until findIndex repairs them.
     */
    protected void addSorted(final MailMessage message) {
        super.insertSorted(message);
        if (sortOrder != null) {
            final int newIndex = computeInsertIndex(message, sortOrder.getComparator());
            if (newIndex >= 0) {
                sortedMessages.add(newIndex, message);
                positionIndex.put(message.getId(), newIndex);
            }
        }
    }

    /**
     * True when the base cache reports a reorder, or when the item's sorted neighbours are out of
     * order: at slot 5, if the comparator ranks slot 4 above it, it is moved.
     */
    protected boolean shouldInsert(MailMessage item) {
        boolean needInsert = true;
        if (!super.needsReorder(item)) {
            needInsert = false;
            if (sortOrder != null) {
                Comparator<MessageItem> comparator = sortOrder.getComparator();
                // An item not in the sorted list gives -1 and needs no reinsert here.
                int index = findIndex(item);
                if (index == -1) {
                    needInsert = false;
                } else if ((index - 1 >= 0) &&
                        comparator.compare(sortedMessages.get(index - 1), item) > 0) {
                    // outOfOrder with previous item
                    needInsert = true;
                } else if ((index + 1 <= sortedMessages.size() - 1) &&
                        comparator.compare(item, sortedMessages.get(index + 1)) > 0) {
                    // outOfOrder with after item
                    needInsert = true;
                } else {
                    needInsert = false;
                }
            }
        }
        return needInsert;
    }

    /**
     * The hint is used only when it is in range and that slot holds this very object; otherwise,
     * if contains(item) holds, a linear indexOf finds the slot. The index entry is then dropped or
     * corrected to match.
     */
    private int findIndex(MailMessage item) {
        Integer foundIndex = positionIndex.get(item.getId());
        int itemIndex;
        if (foundIndex != null && foundIndex >= 0 && foundIndex < sortedMessages.size() && item == sortedMessages.get(foundIndex)) {
            itemIndex = foundIndex;
        } else if (contains(item)) {
            itemIndex = sortedMessages.indexOf(item);
        } else {
            itemIndex = -1;
        }

        if (-1 == itemIndex) {
            positionIndex.remove(item.getId());
        } else if (foundIndex == null || foundIndex != itemIndex) {
            positionIndex.put(item.getId(), itemIndex);
        }

        return itemIndex;
    }

    /**
     * Returns -1 when contains(item) is true; otherwise the slot that keeps the comparator order.
     */
    private int computeInsertIndex(MailMessage item, Comparator<MessageItem> comparator) {
        int newIndex;
        if (contains(item)) {
            // already exists, no need to insert
            newIndex = -1;
        } else if (size() > 0 &&
                comparator.compare(item, sortedMessages.get(0)) < 0) {
            // smaller than first, insert at beginning
            newIndex = 0;
        } else if (size() > 0 &&
                comparator.compare(sortedMessages.get(sortedMessages.size()-1), item) < 0) {
            // larger than last, insert at last
            newIndex = sortedMessages.size();
        } else {
            // A negative result encodes the insertion point: -4 becomes slot 3. A found equal
            // element gives its own slot, so the new item goes before it.
            newIndex = Collections.binarySearch(sortedMessages, item, comparator);
            if (newIndex < 0) {
                newIndex = (-newIndex - 1);
            }
        }

        return newIndex;
    }

    /**
     * The sorted list is searched through findIndex, and the id's index entry is dropped whether
     * or not the item was found.
     */
    protected void removeSorted(final MailMessage item) {
        super.removeFromList(item);
        if (sortOrder != null) {
            final int index = findIndex(item);
            if (index >= 0) {
                sortedMessages.remove(index);
            }
            positionIndex.remove(item.getId());
        }
    }
}

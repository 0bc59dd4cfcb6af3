/*
 * Keeps one account's ConversationWrapper items in an ItemCache ordered by the given comparator,
 * with at most one item per conversation id. createFor and removeFor each do their lookup and
 * change under the write lock used with ItemCache, so no other writer can slip between them.
 * createFor returns null when the id already has an item. removeFor returns the removed item, or
 * null if there was none.
 */
package com.eldaren.email.model;

import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.ItemCache;
import com.eldaren.email.sync.model.Thread;

import java.util.Comparator;

class ConversationSortedCache extends ItemCache<Thread> {
    private Account3 owner;

    ConversationSortedCache(Comparator<Thread> comparator, Account3 owner) {
        super(comparator);
        this.owner = owner;
    }

    Thread removeFor(Conversation conversation) {
        Thread removed = null;
        try{
            lock.writeLock().lock();
            removed = getById(conversation.getId2());
            if (removed != null)
                remove(removed);
        } finally {
            lock.writeLock().unlock();
        }
        return removed;
    }

    Thread createFor(Conversation conversation) {
        ConversationWrapper created = null;
        try{
            lock.writeLock().lock();
            if (getById(conversation.getId2()) != null)
                return null;

            created = new ConversationWrapper(conversation, owner);
            add(created);
        } finally {
            lock.writeLock().unlock();
        }
        return created;
    }
}

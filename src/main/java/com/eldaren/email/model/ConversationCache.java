/*
 * Maps conversation ids to Conversation objects for one account, guarded by its own read-write
 * lock. getOrCreate does the lookup and the insert under a single write lock, so two threads
 * asking for the same new id get the same object, and each new conversation receives the account
 * held here. clear drops every entry and the account, so a getOrCreate after clear builds
 * conversations with a null account.
 */
package com.eldaren.email.model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class ConversationCache {
    private Map<Long, Conversation> conversations = new HashMap<>();
    private Account2 mailbox;
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    ConversationCache(Account2 account) {
        this.mailbox = account;
    }

    public Conversation getConversation(final long conversationId) {
        try {
            lock.readLock().lock();
            return conversations.get(conversationId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Replaces any conversation already stored under the same id.
     */
    void put(Conversation conversation) {
        try {
            lock.writeLock().lock();
            conversations.put(conversation.getId(), conversation);
        } finally {
            lock.writeLock().unlock();
        }
    }

    void removeConversation(Conversation conversation) {
        try {
            lock.writeLock().lock();
            conversations.remove(conversation.getId());
        } finally {
            lock.writeLock().unlock();
        }
    }

    void clear() {
        try {
            lock.writeLock().lock();
            conversations.clear();
            mailbox = null;
        } finally {
            lock.writeLock().unlock();
        }
    }

    Conversation getOrCreate(long conversationId) {
        Conversation conversation;
        try {
            lock.writeLock().lock();
            conversation = conversations.get(conversationId);
            if (conversation == null) {
                conversation = new Conversation(conversationId, mailbox);
                conversations.put(conversation.getId(), conversation);
            }
        } finally {
            lock.writeLock().unlock();
        }
        return conversation;
    }


}

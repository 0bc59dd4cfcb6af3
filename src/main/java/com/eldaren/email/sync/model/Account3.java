package com.eldaren.email.sync.model;

import java.util.Collection;
import java.util.List;

/**
 * Countable account view that groups message items and threads. Message2 extends it.
 */
public interface Account3 extends Countable {
    int addMessages(Collection<? extends MessageItem> items);

    int moveMessages(Collection<MessageItem> items,
                     Message2 target);

    MessageItem getMessageById(long id);

    String getName();

    void setVersion(int version);

    void setComparator(MessageComparator comparator);

    void setSyncEnabled(boolean enabled);

    Long getId2();

    int removeThreads(Collection<Thread> threads);

    int moveThreads(Collection<Thread> threads,
                    Message2 target);

    /**
     * Threads are looked up by a long id, both singly and for their messages.
     */
    Thread getThreadById(long threadId);

    List<? extends MessageItem> getMessageItems();

    List<? extends MessageItem> getThreads();

    List<MessageItem> getThreadMessages(long threadId);

    int getUnreadCount();

    int getTotalCount();

    List<? extends Thread> getFolders();

    /**
     * Deprecated, yet StringResources.getLabel still reads it on a Message2 as a string index.
     */
    @Deprecated
    int getVersion();

    boolean isLoading();

    Container getContainer();

    boolean isReady();

    StatusHolder getSettings();

    boolean isEmpty();

    boolean isSynced();

    MessageComparator getDefaultFolder();

    boolean isDirty();

    boolean isOpen();

    boolean isRefreshing();

    boolean hasMore();

    boolean isSearching();

    boolean isConnected();

    boolean isArchived();

    boolean isWaiting();

    boolean isPaused();

    boolean isSyncable();

    boolean isRemote();
}

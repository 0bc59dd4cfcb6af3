package com.eldaren.email.sync.model;

import java.util.Collection;
import java.util.List;

/**
 * Countable mailbox view (one mailbox, or a combined view) that groups message items and threads.
 * Message2 extends it.
 */
public interface Account3 extends Countable {
    /**
     * Deletes the items (the list's delete action); returns how many were deleted.
     */
    int removeMessages(Collection<? extends MessageItem> items);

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
    Thread getConversation(long threadId);

    List<? extends MessageItem> getMessageItems();

    List<? extends MessageItem> getThreads();

    List<MessageItem> getThreadMessages(long threadId);

    int getUnreadCount();

    int getTotalCount();

    List<? extends Thread> getFolders();

    /**
     * The mailbox type; StringResources.getLabel reads it on a Message2 as a string index.
     */
    @Deprecated
    int getType();

    boolean isSyncing();

    Container getContainer();

    boolean isUpdatable();

    StatusHolder getStatusHolder();

    boolean isInbox();

    boolean isSyncDue();

    MessageComparator getComparator();

    boolean isSpam();

    boolean isDrafts();

    boolean isSent();

    boolean isOutbox();

    boolean isSearchMailbox();

    boolean isTrash();

    /**
     * Whether the mail of this folder is cleared for good (home's "clear trash"): the trash.
     */
    default boolean isUnreadVisible() {
        return isTrash();
    }

    boolean isArchive();

    boolean isDeletedItems();

    boolean isTasks();

    boolean isOutboxType();

    boolean isSpecialMailbox();

    /**
     * Whether the list offers to load more (the footer of the message list).
     */
    boolean hasMore();

    boolean isSyncEnabled();
}

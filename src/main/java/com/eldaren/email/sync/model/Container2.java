/*
 * Declares the operations a combined mailbox view offers. These cover listing, counting and
 * looking up its messages and threads by id, and reporting and changing its sync state and
 * starting a refresh. They also cover the queries on its mailbox role, moving and removing
 * messages and threads, and registering listeners.
 */
package com.eldaren.email.sync.model;

import java.util.Collection;
import java.util.List;

/**
 * A combined mailbox view over the folders of several accounts (model.MailboxView; the store's
 * unified inbox is one). Accounts join and leave it through onFolderAdded and onFolderRemoved.
 */
public interface Container2 {
    StatusHolder getStatusHolder();

    /**
     * Adding and removing take the same Folder type, so each call to onFolderAdded can later be
     * undone with onFolderRemoved for that folder.
     */
    void onFolderAdded(Folder folder);

    void onFolderRemoved(Folder folder);

    String getName();

    List<? extends MessageItem> getThreads();

    List<? extends MessageItem> getMessageItems();

    MessageItem getMessageById(long id);

    int getMessageCount();

    int getThreadCount();

    List<Thread> getFolders();

    Thread getConversation(long id);

    Long getId2();

    int getType();

    boolean isUpdatable();

    Container getContainer();

    boolean isSyncing();

    int getPendingCount();

    void setSyncing(boolean syncing);

    void startRefresh(int range);

    boolean isSyncDue();

    boolean isSpecialMailbox();

    List<MessageItem> getMessagesByThreadId(long threadId);

    void setComparator(MessageComparator comparator);

    MessageComparator getComparator();

    boolean isInbox();

    boolean isArchive();

    boolean isOutboxType();

    boolean isDrafts();

    boolean isOutbox();

    boolean isSpam();

    boolean isSent();

    boolean isTrash();

    boolean isSearchMailbox();

    boolean isDeletedItems();

    boolean isTasks();

    /**
     * The target of a move is passed as a Message2, for single messages and for whole threads
     * alike.
     */
    int moveMessages(Collection<MessageItem> messages, Message2 folder);

    int moveThreads(Collection<Thread> threads, Message2 folder);

    int addMessagesCount(Collection<? extends MessageItem> messages);

    int removeThreads(Collection<Thread> threads);

    /**
     * Registration and removal take the same FolderListenerAdapter type, so a listener is removed
     * by passing the instance that was added.
     */
    void addListener(FolderListenerAdapter listener);

    void removeListener(FolderListenerAdapter listener);
}

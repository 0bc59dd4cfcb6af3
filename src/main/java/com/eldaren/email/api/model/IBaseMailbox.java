/*
 * Declares what list and conversation screens use on a mailbox: its messages and conversations,
 * message counts, sync state and sync calls, observers, and the posting or batching of work. A
 * single mailbox and a mash-up of several both implement it, so callers need not tell the two
 * apart.
 */
package com.eldaren.email.api.model;

import com.eldaren.email.model.MailboxObserver;

import java.util.List;

/**
 * What a single mailbox and a mash-up of mailboxes have in common: messages, conversations,
 * counts and refresh.
 */
public interface IBaseMailbox {
    String getFolderPath();

    List<? extends IMessage> getMessages();

    IMessage getMessage(long id);

    int getMessageCount();

    int getUnreadMessageCount();

    IMessage getMessageInConversation(IConversation conversation);

    List<IConversation> getConversations();

    IConversation getConversation(long id);

    /**
     * getMailboxId and getId both return a boxed Long, while getAccountId returns a primitive
     * long.
     */
    Long getMailboxId();

    int getTotalCount();

    boolean isSyncEnabled();

    boolean isServerMailbox();

    IBaseAccount getAccount();

    boolean isInbox();

    int getNewMessageCount();

    /**
     * Takes the work as a Runnable, as postTask does.
     */
    void runInBatch(Runnable runnable);

    IMailboxSyncResult getSyncResult();

    void refresh(boolean clearOperation);

    void changeWindow(int desiredMessages);

    boolean isSyncing();

    /**
     * Two ways to select a subset: by a count, or by a time.
     */
    List<IMessage> getMessagesBefore(long count);

    void addObserver(MailboxObserver observer);

    void removeObserver(MailboxObserver observer);

    Long getId();

    long getAccountId();

    int getUnreadCount();

    void postTask(Runnable task);

    boolean hasMore();

    boolean needsSync();

    void sync(boolean foreground);

    void loadMore(boolean foreground);

    List<IMessage> getMessagesSince(long time);
}

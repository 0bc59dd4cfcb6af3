package com.eldaren.email.api.model;

import java.util.List;

/**
 * Messages of one thread in one mailbox, with the thread's read and flag state.
 */
public interface IConversation extends IEntityBase<ConversationObserver> {
    IAccount getAccount();

    List<IMessage> getMessageList();

    List<IMessage> getMessagesIn(IBaseMailbox mailbox);

    long getLastDate();

    int getMessageCount();

    boolean isRead();

    boolean isUnread();

    boolean isForwarded();

    boolean isFlagged();

    boolean isStarred();

    void setRead(boolean read);

    void setFlagged(boolean flagged);
}

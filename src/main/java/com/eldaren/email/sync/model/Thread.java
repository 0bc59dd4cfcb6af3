package com.eldaren.email.sync.model;

import java.util.List;

/**
 * Combines message details with a list of MessageItems and a membership test for Message2.
 */
public interface Thread extends MessageDetails, Observable2<MailboxListenerAdapter> {

    List<MessageItem> getMessages();

    MessageItem getLatestMessage();

    boolean isRead();

    boolean contains(Message2 message);

    /**
     * Moves the thread's messages to the target; false when one of them failed.
     */
    boolean moveTo(Message2 target);

    /**
     * Deletes the thread's messages; false when one of them failed.
     */
    boolean delete();
}

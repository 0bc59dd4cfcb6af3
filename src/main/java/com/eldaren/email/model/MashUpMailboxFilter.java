package com.eldaren.email.model;

/**
 * Selects the conversations, mailboxes and messages a mash-up mailbox includes, and supplies that
 * mailbox's id, type and name.
 */
public interface MashUpMailboxFilter {
    boolean matchesConversation(IConversation conversation);

    boolean matchesMailbox(IMailbox mailbox);

    boolean matchesMessage(IMessage message);

    long getMailboxId();

    int getType();

    String getName();
}

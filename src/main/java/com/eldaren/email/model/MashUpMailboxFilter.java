/*
 * Selects which conversations, mailboxes and messages belong to a mashup mailbox, and exposes that
 * mailbox's id, type and name.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IConversation;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;

public interface MashUpMailboxFilter {
    boolean matchesConversation(IConversation conversation);

    boolean matchesMailbox(IMailbox mailbox);

    boolean matchesMessage(IMessage message);

    long getMailboxId();

    int getType();

    String getName();
}

/*
 * Base mailbox observer in which every hook has an empty default body, so subclasses override only
 * the events they need. It maps the generic EntityObserver change and removal callbacks onto
 * onMailboxUpdated and onMailboxRemoved. It also adds hooks for messages and conversations being
 * added, updated or removed in the mailbox.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IConversation;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.EntityObserver;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMessage;
import java.util.Collection;

public abstract class MailboxObserver extends BaseObserver<IBaseMailbox> implements EntityObserver, IMailboxObserver {
    /**
     * Empty default; onEntityChanged does not call it, since it routes to onMailboxUpdated
     * instead.
     */
    public void onBaseMailboxChanged(IBaseMailbox baseMailbox) {

    }

    /**
     * The entity must be an IMailbox: any other entity, including a plain IBaseMailbox, throws
     * ClassCastException here and in onEntityRemoved.
     */
    @Override
    public void onEntityChanged(IEntityBase entity) {
        onMailboxUpdated((IMailbox) entity);
    }

    @Override
    public void onEntityRemoved(IEntityBase entity) {
        onMailboxRemoved((IMailbox) entity);
    }

    public MailboxObserver(IBaseMailbox entity) {
        super(entity);
    }

    public void onMailboxUpdated(IMailbox mailbox) {

    }

    public void onMailboxRemoved(IMailbox mailbox) {

    }

    public void onMessageAdded(IMessage message) {

    }

    public void onMessagesAdded(Collection<IMessage> message) {

    }

    public void onMessageUpdated(IMessage message) {

    }

    public void onMessagesRemoved(Collection<IMessage> messages) {

    }

    public void onConversationAdded(IConversation conversation) {

    }

    public void onConversationsUpdated(Collection<IConversation> conversations) {

    }

    public void onConversationUpdated(IConversation conversation) {

    }

    public void onConversationsRemoved(Collection<IConversation> conversations) {

    }

    public void onConversationRemoved(IConversation conversation) {

    }
}

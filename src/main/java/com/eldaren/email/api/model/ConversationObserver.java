package com.eldaren.email.api.model;

import com.eldaren.email.model.BaseObserver;

/**
 * Conversation observer whose hooks default to no-ops. Generic entity events are cast to IConversation and
 * forwarded to onConversationChanged or onConversationRemoved.
 */
public abstract class ConversationObserver extends BaseObserver<IConversation> implements EntityObserver {
    public ConversationObserver(IConversation conversation) {
        super(conversation);
    }

    @Override
    public void onEntityChanged(IEntityBase entity) {
        onConversationChanged((IConversation) entity);
    }

    @Override
    public void onEntityRemoved(IEntityBase entity) {
        onConversationRemoved((IConversation) entity);
    }

    public void onConversationChanged(IConversation conversation) {

    }

    public void onConversationRemoved(IConversation conversation) {

    }
}

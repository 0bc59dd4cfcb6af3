package com.eldaren.email.ui.reader;

import com.eldaren.email.api.model.ConversationObserver;
import com.eldaren.email.api.model.IConversation;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.ui.reader.widget.IConversationFragment;

/**
 * Observer attached by ConversationFragmentAdapter.getItem to a conversation entity that backs a
 * pager page. When it receives a removal event, it asks its fragment to show the adapter's
 * selectedMessage again. That field is read at the moment of the event, so the fragment sees the
 * adapter's latest selection.
 */
class ConversationFragmentAdapter$ConversationUpdateObserver extends ConversationObserver {
    private IConversationFragment fragment;
    final ConversationFragmentAdapter adapter;

    public ConversationFragmentAdapter$ConversationUpdateObserver(ConversationFragmentAdapter adapter, IConversationFragment fragment) {
        super(null);
        this.adapter = adapter;
        this.fragment = fragment;
    }

    @Override
    public void onConversationChanged(IConversation conversation) {
    }

    @Override
    public void onConversationRemoved(IConversation conversation) {
        this.fragment.showMessage(this.adapter.selectedMessage);
    }

    @Override
    public void onEntityChanged(IEntityBase entity) {
        this.onConversationRemoved((IConversation)entity);
    }

    @Override
    public void onEntityRemoved(IEntityBase entity) {
        this.onConversationChanged((IConversation)entity);
    }
}

package com.eldaren.email.ui.reader;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.MessageObserver;
import com.eldaren.email.ui.reader.widget.IConversationFragment;

/**
 * Observer attached by ConversationFragmentAdapter.getItem to a single-message entity that backs a
 * pager page. When it is told the message was removed, it asks its fragment to show the adapter's
 * selectedMessage. Updates and attachment changes are ignored. The selected message is read from
 * the adapter when the event arrives, not when the observer is created.
 */
class ConversationFragmentAdapter$MessageUpdateObserver extends MessageObserver {
    private IConversationFragment fragment;
    final ConversationFragmentAdapter adapter;

    public ConversationFragmentAdapter$MessageUpdateObserver(ConversationFragmentAdapter adapter, IConversationFragment fragment) {
        super(null);
        this.adapter = adapter;
        this.fragment = fragment;
    }

    @Override
    public void onMessageUpdated(IMessage message) {
    }

    @Override
    public void onMessageRemoved(IMessage message) {
        this.fragment.showMessage(this.adapter.selectedMessage);
    }

    @Override
    public void onAttachmentAdded(IAttachment attachment) {
    }

    @Override
    public void onAttachmentRemoved(IAttachment attachment) {
    }

    @Override
    public void onEntityChanged(IEntityBase entity) {
        this.onMessageRemoved((IMessage)entity);
    }

    @Override
    public void onEntityRemoved(IEntityBase entity) {
        this.onMessageUpdated((IMessage)entity);
    }
}

/*
 * Reacts to change callbacks for one message by comparing a fresh snapshot against the one stored
 * in the adapter's message list, and refreshes the matching conversation item only when they
 * differ. Both onEntityChanged and onMessageRemoved end up in the same comparison path.
 */
package com.eldaren.email.ui.reader.multiple;

import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.MessageObserver;
import com.eldaren.email.ui.reader.item.IConversationItem;
import com.eldaren.email.ui.reader.item.MessageSnippetItem;
import com.eldaren.email.ui.reader.item.SuperCollapsedBlockItem;
import com.eldaren.email.ui.utils.MutablePair;

class ConversationAdapter$MessageUpdateObserver extends MessageObserver {
    final ConversationAdapter adapter;

    public ConversationAdapter$MessageUpdateObserver(ConversationAdapter adapter, IMessage message) {
        super(message);
        this.adapter = adapter;
    }

    @Override
    public void onMessageRemoved(IMessage message) {
        int position = adapter.messages.indexOf(message);
        // Messages no longer in the list are ignored.
        if(position != -1) {
            MutablePair<IMessage, ConversationAdapter$MessageSaveState> pair = adapter.messages.getPair(position);
            ConversationAdapter$MessageSaveState state = new ConversationAdapter$MessageSaveState(message);
            if(!pair.getSecond().equals(state)) {
                // On a difference the adapter is told first, then the stored snapshot is replaced
                // so the next callback compares against current values; a message without a
                // displayed item stops here with the snapshot already updated.
                adapter.updateMessageState(message);
                pair.setSecond(adapter.messages.createSaveState(message));
                IConversationItem item = adapter.items.getByMessage(message);
                if(item == null) {
                    return;
                }

                // Snippets are redrawn from the message, collapsed blocks only recount unread
                // messages, and other item types get a generic update notice.
                switch(item.getOverlayItemType()) {
                    case MESSAGE_SNIPPET:
                        MessageSnippetItem snippetItem = (MessageSnippetItem)item;
                        snippetItem.update(message, adapter.hasSpecialMessages());
                        break;
                    case SUPER_COLLAPSED_BLOCK:
                        SuperCollapsedBlockItem superCollapsedBlock = (SuperCollapsedBlockItem)item;
                        superCollapsedBlock.refreshUnreadCount();
                        break;
                    default:
                        item.notifyUpdate();
                }
            }
        }
    }

    @Override
    public void onEntityChanged(IEntityBase entity) {
        // Treats every entity change as a message change and runs the same comparison.
        onMessageRemoved((IMessage)entity);
    }
}

/*
 * Footer row at the end of a conversation, tied to one thread that can be replaced. It reads the
 * account from that thread and gives null when the thread is null.
 */
package com.eldaren.email.ui.reader.block;

import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.MessageItem;

public class ConversationFooterItem extends BaseItem {
    private MessageItem thread;

    public ConversationFooterItem(MessageItem thread) {
        this.thread = thread;
    }

    @Override
    public ItemType getType() {
        return ItemType.CONVERSATION_FOOTER;
    }

    @Override
    public MessageItem getThread() {
        return thread;
    }

    public void setThread(MessageItem thread) {
        this.thread = thread;
    }

    public Container getAccount() {
        return thread == null ? null : thread.getAccount();
    }
}

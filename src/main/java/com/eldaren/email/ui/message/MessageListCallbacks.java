/*
 * Extends the bulk actions with calls for single messages: choosing an action through a listener,
 * opening a message by id or its timer, and queuing or unqueuing outgoing items.
 */
package com.eldaren.email.ui.message;

import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.ui.list.ListAction;

import java.util.Collection;

public interface MessageListCallbacks extends MessageListActions {
    interface MessageSelectListener {
        void onAction(ListAction action, MessageDetails item);
    }

    void resolveMessage(MessageDetails message, Account3 currentFolder, MessageSelectListener listener);

    void openMessageById(Long id);

    void openTimer(MessageDetails message);

    void resend(Collection<MessageDetails> items);

    void cancelSending(Collection<MessageDetails> items);

}

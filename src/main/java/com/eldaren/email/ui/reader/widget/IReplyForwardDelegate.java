/*
 * Receives reply, reply-all and forward requests for a message, along with its account id.
 */
package com.eldaren.email.ui.reader.widget;

import com.eldaren.email.sync.model.MessageItem;

public interface IReplyForwardDelegate {
    void onReplyOrForward(MessageItem message, boolean isReplyAll, long accountId);

    void onReply(MessageItem message, long accountId);
}

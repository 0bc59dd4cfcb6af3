package com.eldaren.email.ui.reader.widget;

import com.eldaren.email.api.model.IMessage;

/**
 * Receives reply and forward requests for a message with its account id.
 */
public interface IReplyForwardDelegate {
    void onReplyOrForward(IMessage message, boolean isReplyAll, long accountId);

    void onReply(IMessage message, long accountId);
}

/*
 * Event of type MESSAGE_SEND_CANCEL that carries the message whose send was cancelled.
 */
package com.eldaren.email.model.event;

import com.eldaren.email.api.model.IMessage;

public class MessageSendCancelEvent extends Event {
    public final IMessage message;

    public MessageSendCancelEvent(IMessage message) {
        super(Type.MESSAGE_SEND_CANCEL);
        this.message = message;

    }
}

/*
 * Event of type NEW_MESSAGE that carries the message to receivers.
 */
package com.eldaren.email.model.event;

import com.eldaren.email.api.model.IMessage;

public class NewMessageEvent extends Event {
    public final IMessage message;

    public NewMessageEvent(IMessage message) {
        super(Type.NEW_MESSAGE);
        this.message = message;
    }

    @Override
    public String toString() {
        // Example: a message with subject Hello prints as [NEW_MESSAGE]msg: Hello.
        return super.toString() + String.format("msg: %s", message.getSubject());
    }
}

/*
 * Event of type MESSAGE_SEND that reports a message with a progress count out of a total.
 */
package com.eldaren.email.model.event;

import com.eldaren.email.api.model.IMessage;

public class MessageSendEvent extends Event {

    public final IMessage message;
    public final long total;
    public final long progress;

    public MessageSendEvent(IMessage message, long total, long progress) {
        super(Type.MESSAGE_SEND);
        this.message = message;
        this.total = total;
        this.progress = progress;
    }

    @Override
    public String toString() {
        // Example: total 100 and progress 40 print as [MESSAGE_SEND]total:100, progress:40.
        return super.toString() + String.format("total:%s, progress:%s", total, progress);
    }
}

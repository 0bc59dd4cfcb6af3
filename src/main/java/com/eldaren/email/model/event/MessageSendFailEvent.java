/*
 * Event of type MESSAGE_SEND_FAIL for a message. Its reason, detail and shouldRetry fields are
 * public and mutable, and they default to UNKNOWN, an empty string and false until the poster sets
 * them.
 */
package com.eldaren.email.model.event;

import com.eldaren.email.api.model.IMessage;

public class MessageSendFailEvent extends Event {
    public final IMessage message;
    public Reason reason = Reason.UNKNOWN;
    public String detail = "";
    public boolean shouldRetry = false;

    public MessageSendFailEvent(IMessage message) {
        super(Type.MESSAGE_SEND_FAIL);
        this.message = message;
    }

    public enum Reason {
        RCPT_FAIL, ATTACHMENT_LOAD_FAIL, ATTACHMENT_DELETED, FAIL_NOT_RETRY, UNKNOWN
    }
}

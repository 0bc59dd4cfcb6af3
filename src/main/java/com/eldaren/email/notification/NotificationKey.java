/*
 * Serializable pair of a message id and a tag, fixed after construction; it defines no equals or
 * hashCode, so keys compare by identity.
 */
package com.eldaren.email.notification;

import java.io.Serializable;

public class NotificationKey implements Serializable{
    private long messageId;
    private String tag;

    public NotificationKey(long messageId, String tag) {
        this.messageId = messageId;
        this.tag = tag;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getTag() {
        return tag;
    }
}

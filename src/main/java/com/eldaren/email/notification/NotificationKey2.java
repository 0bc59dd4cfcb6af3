/*
 * Serializable value holding a long id and an int tag; the constructor always sets both, replacing
 * the -1 default of tag.
 */
package com.eldaren.email.notification;

import java.io.Serializable;

public class NotificationKey2 implements Serializable {
    private long id;

    private int tag = -1;

    public NotificationKey2(long id, int tag) {
        this.id = id;
        this.tag = tag;
    }

    public long getId() {
        return id;
    }

    public int getTag() {
        return tag;
    }
}

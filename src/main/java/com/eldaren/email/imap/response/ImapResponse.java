/*
 * Base class of every response type. Each subclass states its kind through getType, and every
 * response carries an optional tag string.
 */
package com.eldaren.email.imap.response;

import com.eldaren.email.codec.TextUtils2;

/**
 * IMAP命令响应的打包类。
 */
public abstract class ImapResponse {

    private String tag;

    public ImapResponse(String tag) {
        super();
        this.tag = tag;
    }

    public ImapResponse() {
        this(null);
    }

    /**
     * Passes the emptiness test to TextUtils2.isEmpty; the no-argument constructor leaves the tag
     * null.
     */
    public boolean hasTag() {
        return !TextUtils2.isEmpty(tag);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Returns false by default, and ConditionResponse overrides it.
     */
    public boolean isBye() {
        return false;
    }

    public abstract ResponseType getType();
}

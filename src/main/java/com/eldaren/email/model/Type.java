/*
 * Base for types bound to a PackedMessage, deciding which flags and attachments it accepts.
 */
package com.eldaren.email.model;

abstract class Type {
    protected PackedMessage message;
    public Type(PackedMessage message) {
        this.message = message;
    }

    /**
     * Default accepts every flag value, null included.
     */
    boolean acceptsFlags(Integer additionalFlags) {
        return true;
    }

    abstract boolean acceptsAttachment(Attachment attachment);

    abstract boolean isPlain();

    abstract boolean isSmime();
}

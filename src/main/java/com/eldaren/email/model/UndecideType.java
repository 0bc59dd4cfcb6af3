/*
 * Type that reports neither plain nor S/MIME, rejects all flags, and accepts only attachments
 * marked S/MIME-protected.
 */
package com.eldaren.email.model;

class UndecideType extends Type {
    private static final String TAG = UndecideType.class.getSimpleName();

    public UndecideType(PackedMessage message) {
        super(message);
    }

    @Override
    boolean isSmime() {
        return false;
    }

    @Override
    boolean isPlain() {
        return false;
    }

    @Override
    boolean acceptsFlags(Integer additionalFlags) {
        return false;
    }

    @Override
    boolean acceptsAttachment(Attachment att) {
        return att.isSmimeProtected();
    }
}

package com.eldaren.email.model;

/**
 * Marks a PackedMessage as plain and not S/MIME. It accepts only attachments that are S/MIME
 * signed data.
 */
class OpaqueSignedType extends Type {
    /**
     * Constructor.
     *
     * @param message the message which is of this type.
     */
    public OpaqueSignedType(PackedMessage message) {
        super(message);
    }

    @Override
    boolean isSmime() {
        return false;
    }

    @Override
    boolean isPlain() {
        return true;
    }

    @Override
    boolean acceptsFlags(Integer flags) {
        // delegate to super class.
        return super.acceptsFlags(flags);
    }

    @Override
    boolean acceptsAttachment(Attachment attachment) {
        return attachment.isSmimeSignedData();
    }
}

/*
 * Enumerates fetchable message attributes, each paired with an indexed flag and the name that
 * toString returns, so RFC822_SIZE prints as RFC822.SIZE.
 */
package com.eldaren.email.imap;

public enum FetchAttribute {
    INTERNALDATE(false, "INTERNALDATE"),
    RFC822_SIZE(false, "RFC822.SIZE"),
    MESSAGEID(true, "MESSAGE-ID");

    private boolean indexed;
    private String imapName;

    FetchAttribute(boolean indexed, String imapName) {
        this.indexed = indexed;
        this.imapName = imapName;
    }

    /**
     * Package-private, so only code in this package can read the indexed flag.
     */
    boolean isIndexed() {
        return indexed;
    }

    @Override
    public String toString() {
        return imapName;
    }
}

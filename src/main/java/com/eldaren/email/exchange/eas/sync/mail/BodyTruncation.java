package com.eldaren.email.exchange.eas.sync.mail;

/**
 * How much of a body the server sends with each item: an AirSync Truncation code for EAS 2.5,
 * which has no BodyPreference, and the matching TruncationSize for later versions.
 */
public enum BodyTruncation {
    /** Headers only, no body text. */
    TRUNCATE_ALL("0", 0),
    /** The first 0.5 KB of the body. */
    TRUNCATE_512B("1", 512),
    /** The whole body. */
    TRUNCATE_NONE("9", -1);

    private final String code;
    private final int size;

    BodyTruncation(String code, int size) {
        this.code = code;
        this.size = size;
    }

    public String getCode() {
        return code;
    }

    /**
     * The same limit as a TruncationSize in bytes for EAS 12.0 and later; -1 for no limit.
     */
    public int getSize() {
        return size;
    }
}

package com.eldaren.email.exchange.eas.sync.mail;

/**
 * The AirSync Truncation codes of EAS 2.5, which has no BodyPreference: how much of a body the
 * server sends with each item.
 */
public enum BodyTruncation {
    /** Headers only, no body text. */
    TRUNCATE_ALL("0"),
    /** The first 0.5 KB of the body. */
    TRUNCATE_512B("1");

    private final String code;

    BodyTruncation(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

package com.eldaren.email.protocol.mail;

/**
 * Message flags. The first six mirror the IMAP system flags.
 */
public enum Flag {
    DELETED,
    SEEN,
    ANSWERED,
    FLAGGED,
    DRAFT,
    RECENT,

    X_DESTROYED,
    X_SEND_FAILED,
    X_SEND_IN_PROGRESS,
    X_DOWNLOADED_FULL,
    X_DOWNLOADED_PARTIAL,
    /**
     * Available for implementations to use as they wish.
     */
    X_STORE_1,
    X_STORE_2
}

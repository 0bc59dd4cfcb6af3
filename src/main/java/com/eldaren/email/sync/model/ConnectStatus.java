/*
 * Enumerates the outcomes a connection attempt can report, as held in ProtocolState.status:
 * success, one of several failure kinds, or UNKNOWN.
 */
package com.eldaren.email.sync.model;

public enum ConnectStatus {
    SUCCESS,
    SERVER_DISABLED,
    WRONG_PASSWORD,
    RECV_ADDRESS_ERROR,
    SEND_ADDRESS_ERROR,
    CERTIFICATION_NOT_TRUSTED,
    CLIENT_CERTIFICATION_ERROR,
    WRONG_CERTIFICATION,
    AUTH_FAIL,
    OAUTH_FAIL,
    REFRESH_TOKEN_FAIL,
    OAUTH_NEEDED,
    IMAP_POP_DISABLED,
    UNKNOWN;
}

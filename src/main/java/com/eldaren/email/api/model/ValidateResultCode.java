package com.eldaren.email.api.model;

/**
 * Outcome of checking an account's server settings.
 */
public enum ValidateResultCode {
    SUCCESS,
    UNKNOWN,
    WRONG_PASSWORD,
    AUTH_FAIL,
    OAUTH_FAIL,
    OAUTH_NEEDED,
    SEND_ADDRESS_ERROR,
    RECV_ADDRESS_ERROR,
    SERVER_UNREACHABLE,
    SERVER_DISABLED,
    CERTIFICATION_NOT_TRUSTED,
    WRONG_CERTIFICATION
}

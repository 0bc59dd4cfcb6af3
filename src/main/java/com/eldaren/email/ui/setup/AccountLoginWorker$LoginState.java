package com.eldaren.email.ui.setup;

/**
 * Progress goes START, then CONFIG, then VALIDATE, SUCCESS or FAIL from the login callbacks.
 */
public enum AccountLoginWorker$LoginState {
    START,
    CONFIG,
    VALIDATE,
    SUCCESS,
    FAIL;
}

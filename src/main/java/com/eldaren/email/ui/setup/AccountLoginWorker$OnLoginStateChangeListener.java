/*
 * Receives each login state change as one LoginState value per call.
 */
package com.eldaren.email.ui.setup;

public interface AccountLoginWorker$OnLoginStateChangeListener {
    void onLoginStateChanged(AccountLoginWorker$LoginState state);
}

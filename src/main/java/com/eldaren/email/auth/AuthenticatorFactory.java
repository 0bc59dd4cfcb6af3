/*
 * Creates an Authenticator for an account configuration and a sender.
 */
package com.eldaren.email.auth;

import com.eldaren.email.send.AccountConfig;

public interface AuthenticatorFactory {
    Authenticator createAuthenticator(AccountConfig account, String sender);
}

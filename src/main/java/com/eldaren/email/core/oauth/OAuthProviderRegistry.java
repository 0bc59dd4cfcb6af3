package com.eldaren.email.core.oauth;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.registry.AccountLookup;

/**
 * Makes sure the OAuth providers are ready before a sign-in starts. Each provider starts its own
 * initialization in the background when it is registered; ensureOAuthEnabled finishes any that
 * has not succeeded yet on the calling thread, which must not be the UI thread.
 */
public class OAuthProviderRegistry {
    private static final OAuthProviderRegistry instance = new OAuthProviderRegistry();

    public static OAuthProviderRegistry getInstance() {
        return instance;
    }

    public void ensureOAuthEnabled() {
        for (OAuthAuthenticator authenticator : AccountLookup.getProviders()) {
            // initialize is synchronized and does its work only once, so a provider whose
            // background start is still running is waited for here.
            if (!authenticator.isInitialized()) {
                try {
                    authenticator.initialize();
                } catch (RuntimeException e) {
                    // The provider stays uninitialized, which its isInitialized() then reports.
                    Logger2.warn("OAuthProviderRegistry", "initialize failed: %s", e.getMessage());
                }
            }
        }
    }
}

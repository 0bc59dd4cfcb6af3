package com.eldaren.email.oauth;

import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.d.protocol.Protocol;

import java.util.Map;

public interface OAuthAuthenticator {
    /**
     * Prepares the session and registers its hosts. Implementations may block.
     */
    void initialize();

    boolean isInitialized();

    /**
     * Get the list of domains supported by this service.
     *
     * @return an array of domain names (e.g. "gmail.com")
     */
    String[] getSupportedDomains();

    /**
     * True when this service cannot be used without OAuth.
     */
    boolean isOAuthOnly();

    boolean allowsPasswordLogin();

    /**
     * Get the base authorization URL (without query parameters).
     *
     * @return the OAuth authorization endpoint URL
     */
    String getAuthUrl();

    /**
     * Check if the given URI is this OAuth service's redirect URI.
     *
     * @param url the URL to check against the registered redirect URI
     * @return true if the URL matches this service's redirect URI pattern
     */
    boolean isRedirectUri(String url);

    /**
     * Build the OAuth scopes string based on bitmask parameters.
     *
     * @param flags bitmask flags specifying which scopes to include
     * @return a space-separated string of OAuth scope tokens
     */
    String buildScopes(int flags, int customFlags);

    /**
     * Build the query parameters for the authorization URL.
     *
     * @param parameters varargs for additional parameters (e.g. email hint, state)
     * @return query parameters to append to the auth URL
     */
    Map<String, String> buildAuthParams(String... parameters);

    /**
     * Exchange the authorization code for tokens.
     *
     * @param parameters varargs for exchange parameters (e.g. authorization code)
     * @return the result containing access token and email, or null on failure
     */
    AuthResult exchangeCode(Object... parameters);

    /**
     * Refresh an OAuth access token using a refresh token.
     *
     * @param arguments varargs for refresh, typically [refreshToken]
     * @return the new OAuth result with access token, or null when no arguments are given
     * @throws StorageException if the refresh token is missing or rejected
     * @throws RemoteException2  if the remote server can't be reached
     */
    AuthResult refreshAccessToken(String... arguments) throws StorageException, RemoteException2;

    /**
     * Ordering value used to rank authenticators. How the value is compared is decided by callers.
     */
    int getPriority();

    /**
     * Get the OAuth session containing proxy and endpoint configuration.
     *
     * @return the OAuth session with server addresses and proxy configuration
     */
    OAuthSession getSession();

    /**
     * Check if the given server addresses correspond to this OAuth service.
     *
     * @param incomingServer    incoming server hostname
     * @param incomingPort      incoming server port
     * @param outgoingServer    outgoing server hostname
     * @param outgoingPort      outgoing server port
     * @return true if all provided server addresses match this service
     */
    boolean matchesServer(String incomingServer, int incomingPort, String outgoingServer, int outgoingPort);

    /**
     * Mail protocol this service's endpoints speak.
     */
    Protocol getProtocol();
}

/*
 * Holds the connection settings and credentials for one mail account, built in one of three ways:
 * directly with a password, from a ContactDetails record for its incoming or outgoing server, or
 * with OAuth tokens and a TokenProvider. Connections and sessions read host, port, SSL and
 * credentials from it, and AbstractConnection writes a default port back into it. Token accounts
 * swap in new tokens through refreshTokens.
 */
package com.eldaren.email.send;

import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.model.ValueUtils;
import com.eldaren.email.oauth.OAuthSession;
import com.eldaren.email.send.dto.ContactDetails;

public class AccountConfig {
    protected String host;
    /**
     * -1 means no port chosen; AbstractConnection replaces it with the protocol default when a
     * connection is built for this account.
     */
    protected int port = -1;
    protected String username;
    protected String password;
    private String authToken;
    protected boolean ssl;
    protected boolean tls;

    private boolean fromDatabase;
    private boolean loggedIn;
    private String accessToken;
    private String refreshToken;
    private String clientSecret;
    private OAuthSession capabilities;
    private TokenProvider tokenProvider;

    public AccountConfig(String host, int port, String name, String password,
            String authToken, boolean ssl, boolean tls) {
        this.host = host;
        this.port = port;
        this.username = name;
        this.password = password;
        this.authToken = authToken;
        this.ssl = ssl;
        this.tls = tls;
        fromDatabase = false;
    }

    /**
     * Given name, surname and note become user name, password and auth token in both directions.
     * Incoming takes middle name, category and postal-code flags 1 and 2 for host, port, SSL and
     * TLS; outgoing takes nickname, priority and flags 16 and 32.
     */
    public AccountConfig(ContactDetails details, boolean incoming) {
        this.username = details.getGivenName();
        this.password = details.getSurname();
        this.authToken = details.getNote();
        if (incoming) {
            this.host = details.getMiddleName();
            this.port = details.getCategory();
            this.ssl = ValueUtils.containsFlag(details.getPostalCode(), 1);
            this.tls = ValueUtils.containsFlag(details.getPostalCode(), 2);
        } else {
            this.host = details.getNickname();
            this.port = details.getPriority();
            this.ssl = ValueUtils.containsFlag(details.getPostalCode(), 16);
            this.tls = ValueUtils.containsFlag(details.getPostalCode(), 32);
        }
    }

    // Token based configuration; the account is marked as coming from the database.
    public AccountConfig(String host, int port, String username,
            boolean ssl, boolean tls,
            String accessToken, String refreshToken, String clientSecret, OAuthSession capabilities,
            TokenProvider tokenProvider) {
        // This form leaves password and auth token null, so AbstractSession.open checks the client
        // secret instead of the password.
        this.host = host;
        this.port = port;
        this.username = username;
        this.ssl = ssl;
        this.tls = tls;
        this.fromDatabase = true;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.clientSecret = clientSecret;
        this.capabilities = capabilities;
        this.tokenProvider = tokenProvider;
    }

    @Override
    public boolean equals(Object o){
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccountConfig that = (AccountConfig) o;

        return port == that.port && ssl == that.ssl &&
                tls == that.tls && (host != null ? host.equals(that.host) : that.host == null) &&
                (authToken != null ? authToken.equals(that.authToken) : that.authToken == null) &&
                (password != null ? password.equals(that.password) : that.password == null) &&
                (username != null ? username.equals(that.username) : that.username == null);
    }

    @Override
    public int hashCode() {
        int result = host != null ? host.hashCode() : 0;
        result = 31 * result + port;
        result = 31 * result + (ssl ? 1 : 0);
        result = 31 * result + (tls ? 1 : 0);
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (authToken != null ? authToken.hashCode() : 0);
        return result;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getAuthToken() {
        return authToken;
    }

    public boolean isSsl() {
        return ssl;
    }

    public boolean isTls() {
        return tls;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    /**
     * One-way; nothing here clears the flag.
     */
    public void markLoggedIn() {
        this.loggedIn = true;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * The user an OAuth (XOAUTH2) login names: the account's user name.
     */
    public String getOAuthUser() {
        return username;
    }

    /**
     * The bearer token an OAuth (XOAUTH2) login sends: the current access token.
     */
    public String getOAuthToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public boolean hasCapabilities() {
        // Needs a capabilities object whose usesProxy is true; null capabilities give false.
        return capabilities != null && capabilities.usesProxy();
    }

    public OAuthSession getCapabilities() {
        return capabilities;
    }

    /**
     * Does nothing without a provider or when it returns null; otherwise both tokens are replaced
     * from the result, even by null values. force becomes the provider's refresh argument.
     */
    public void refreshTokens(boolean force) throws StorageException, RemoteException2{
        if(tokenProvider != null){
            TokenProvider.Token token = tokenProvider.fetchToken(force);
            if(token != null) {
                this.accessToken = token.getAccessToken();
                this.refreshToken = token.getRefreshToken();
            }
        }
    }
}

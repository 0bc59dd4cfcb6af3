/*
 * Holds the settings for one network connection: port, user name, host, path, TLS options, and
 * either a password or an OAuth helper. It is filled from stored account data, choosing incoming
 * or outgoing values, or from explicit arguments. The domain field holds the password in the
 * password constructor. Instances compare by value, and the used mark is part of equals and
 * hashCode.
 */
package com.eldaren.email.protocol;

import com.eldaren.email.model.FlagChecker;
import com.eldaren.email.oauth.OAuthHelper;
import com.eldaren.email.protocol.data.HostAuthData;

/**
 * 网络连接参数的定义
 */
public class ConnectionInfo {
    /**
     * -1 means unset; BaseConnection swaps it for its default port.
     */
    protected int port = -1;
    protected String username;
    protected String domain;
    protected String host;
    protected String path;
    protected boolean secure;
    protected boolean startTlsEnabled;
    protected boolean oauth;
    protected OAuthHelper oauthHelper;
    /**
     * Starts false and is set only by markUsed; its value is also handed to the transport factory.
     */
    private boolean used;

    /**
     * Host, domain and path are taken from the stored data in both directions. The incoming flag
     * chooses the user name and port, and which flag bits mean secure and STARTTLS: 1 and 2 for
     * incoming, 16 and 32 for outgoing. oauth stays false here.
     */
    public ConnectionInfo(HostAuthData authData, boolean incoming) {
        host = authData.getHost();
        domain = authData.getDomain();
        path = authData.getPath();
        if (incoming) {
            username = authData.getIncomingUsername();
            port = authData.getIncomingPort();
            secure = FlagChecker.hasFlag(authData.getFlags(), 1);
            startTlsEnabled = FlagChecker.hasFlag(authData.getFlags(), 2);
        } else {
            username = authData.getOutgoingUsername();
            port = authData.getOutgoingPort();
            secure = FlagChecker.hasFlag(authData.getFlags(), 16);
            startTlsEnabled = FlagChecker.hasFlag(authData.getFlags(), 32);
        }
    }

    /**
     * Password login stores the password in domain, which is the field AbsNonExchangeClient.open
     * checks for emptiness.
     */
    public ConnectionInfo(String username, int port, String host, String password, String path, boolean secure, boolean tls) {
        this.username = username;
        this.port = port;
        this.host = host;
        this.domain = password;
        this.path = path;
        this.secure = secure;
        this.startTlsEnabled = tls;
        this.oauth = false;
    }

    /**
     * OAuth settings leave domain and path null.
     */
    public ConnectionInfo(String username, int port, String host, boolean secure, boolean startTlsEnabled, OAuthHelper helper) {
        this.username = username;
        this.port = port;
        this.host = host;
        this.secure = secure;
        this.startTlsEnabled = startTlsEnabled;
        this.oauth = true;
        oauthHelper = helper;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Requires the exact same class, so instances of different classes never compare equal.
        if (o == null || getClass() != o.getClass()) return false;

        final ConnectionInfo that = (ConnectionInfo) o;

        if (port != that.port) return false;
        if (secure != that.secure) return false;
        if (startTlsEnabled != that.startTlsEnabled) return false;
        if (username != null ? !username.equals(that.username) : that.username != null)
            return false;
        if (path != null ? !path.equals(that.path) : that.path != null)
            return false;
        if (domain != null ? !domain.equals(that.domain) : that.domain != null)
            return false;
        // oauth and oauthHelper take no part in equals or hashCode.
        if (used != that.used) {
            return false;
        } else if (host != null ? !host.equals(that.host) : that.host != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal instances hash alike. markUsed changes the
        // hash, so an instance held as a hash key should not be marked afterwards.
        int result = username != null ? username.hashCode() : 0;
        result = 31 * result + port;
        result = 31 * result + (secure ? 1 : 0);
        result = 31 * result + (startTlsEnabled ? 1 : 0);
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + (domain != null ? domain.hashCode() : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (used ? 1 : 0);
        return result;
    }

    public String getUsername() {
        return username;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isStartTlsEnabled() {
        return startTlsEnabled;
    }

    public boolean isOAuth() {
        return oauth;
    }

    public OAuthHelper getOAuthHelper() {
        return oauthHelper;
    }

    public void markUsed() {
        used = true;
    }

    public boolean isUsed() {
        return used;
    }
}

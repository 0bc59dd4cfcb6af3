/*
 * Supplies the mail server endpoints, TLS and port options, and HTTP proxy settings for an OAuth
 * account. GoogleAuthenticator calls prepare before reading any endpoint from it.
 */
package com.eldaren.email.oauth;

public interface OAuthSession {

    ProxyAddress getImapEndpoint();

    ProxyAddress getIncomingEndpoint();

    ProxyAddress getSmtpEndpoint();

    ProxyAddress getOutgoingEndpoint();

    boolean usesSsl();

    boolean usesStartTls();

    boolean hasCustomPort();

    boolean allowsInsecure();

    void prepare();

    /**
     * Reloads the endpoint and proxy settings; AccountLookup.startAll runs it off the main thread.
     */
    void refresh();

    boolean usesProxy();

    ProxyAddress getProxyAddress();

    /**
     * Immutable host and port pair, used both for server endpoints and for the proxy.
     */
    class ProxyAddress {
        private final String host;
        private final int port;

        public ProxyAddress(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }
}

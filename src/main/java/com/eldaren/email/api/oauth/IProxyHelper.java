package com.eldaren.email.api.oauth;

import java.io.Serializable;

/**
 * The servers and connection options an OAuth provider's accounts use, possibly through the
 * provider's proxy. The primary servers are the provider's own; the others are the ones to connect
 * to now.
 */
public interface IProxyHelper {
    ServerConfig getIncomingServer();

    ServerConfig getOutgoingServer();

    ServerConfig getPrimaryIncomingServer();

    ServerConfig getPrimaryOutgoingServer();

    ServerConfig getProxyConfig();

    boolean isEnabled();

    boolean isProxyEnabled();

    boolean isSslEnabled();

    boolean isTlsEnabled();

    boolean isCompressionEnabled();

    boolean isCertificateChecked();

    /**
     * Reloads the configuration.
     */
    void refresh();

    /**
     * A host and port.
     */
    class ServerConfig implements Serializable {
        private final String host;
        private final int port;

        public ServerConfig(String host, int port) {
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

/*
 * Contract for an OAuth login helper that obtains and clears tokens and reports account connection
 * settings: protocol, host, port, SSL and timeouts. authenticate and requestToken both take
 * variable string parameters and return an AuthResult. Only authenticate declares checked
 * exceptions, one for a failed authentication and one for an unreachable server.
 */
package com.eldaren.email.api.oauth;

import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.protocol.ProtocolType;

import java.io.Serializable;
import java.util.Map;

public interface IOAuthAuthenticator {

    void clearTokens();

    ProtocolType getProtocolType();

    /**
     * Takes a security type code and returns a port for it; the meaning of the codes is not
     * defined in this interface.
     */
    int getDefaultPort(int securityType);

    Map<String, String> parseUrlParams(String... params);

    String getErrorMessage(int type, int errorResponseCode);

    String getDefaultOAuthUrl();

    AuthResult requestToken(String... params);

    boolean isAuthenticated();

    AuthResult authenticate(String... params) throws OAuthAuthenticateException,
            ServerUnreachableException;

    String getEmailAddress();

    String getLoginName();

    int getPort();

    String getHost();

    boolean isSslEnabled();

    IProxyHelper getProxyHelper();

    boolean isAccountSupported(String email);

    int getConnectTimeout();

    int getReadTimeout();

    /**
     * Serializable token result whose token fields, expiresIn and domain are final and set once by
     * the constructor. guid and email are mutable and stay null until setGuid or setEmail is
     * called.
     */
    class AuthResult implements Serializable {

        public final String accessToken;
        public final String refreshToken;
        public final int expiresIn;
        public final String tokenType;
        public final String domain;
        public String guid;
        public String email;

        public AuthResult(String domain, String accessToken, String refreshToken, int expiresIn,
                String tokenType) {
            super();
            this.domain = domain;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresIn = expiresIn;
            this.tokenType = tokenType;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        /**
         * Lists all seven fields one per line, printing both tokens in full; a null guid or email
         * prints as the text null.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("AuthResult:\n");

            builder.append("access token >>> ").append(accessToken).append("\n");
            builder.append("refresh token >>> ").append(refreshToken).append("\n");
            builder.append("expires in seconds >>> ").append(expiresIn).append("\n");
            builder.append("token type >>> ").append(tokenType).append("\n");
            builder.append("email >>> ").append(email).append("\n");
            builder.append("guid >>> ").append(guid).append("\n");
            builder.append("domain >>> ").append(domain).append("\n");

            return builder.toString();
        }

    }
}

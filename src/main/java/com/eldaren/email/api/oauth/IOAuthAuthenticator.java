package com.eldaren.email.api.oauth;

import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.protocol.ProtocolType;

import java.util.Map;

/**
 * Contract for one OAuth login flow, also exposing the server settings needed to connect after
 * authentication.
 */
public interface IOAuthAuthenticator {

    void clearTokens();

    ProtocolType getProtocolType();

    int getDefaultPort(int securityType);

    Map<String, String> parseUrlParams(String... params);

    String getErrorMessage(int type, int errorResponseCode);

    String getDefaultOAuthUrl();

    IOAuthAuthenticator$AuthResult requestToken(String... params);

    boolean isAuthenticated();

    /**
     * Declares OAuthAuthenticateException and ServerUnreachableException; requestToken declares
     * neither.
     */
    IOAuthAuthenticator$AuthResult authenticate(String... params) throws OAuthAuthenticateException,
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

}

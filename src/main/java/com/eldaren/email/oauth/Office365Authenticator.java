/*
 * Signs a user in to a hosted mail account with the OAuth 2 authorization-code flow and renews the
 * resulting access tokens. buildAuthParams supplies the query for the sign-in page, and
 * isRedirectUri recognizes the callback URI. exchangeCode then posts the returned code to the
 * token endpoint and uses the access token to ask an account endpoint for the mailbox address.
 * refreshAccessToken posts a refresh token to the same token endpoint. Each call runs through
 * HttpRequest, where a TokenHandler or EmailHandler collects the parsed result, status and error
 * body from the callbacks; one shared instance is reached through getInstance().
 */
package com.eldaren.email.oauth;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.exception.RemoteException2;
import org.apache.commons.lang3.ArrayUtils;
import com.eldaren.email.log.Logger2;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Office365Authenticator implements OAuthAuthenticator {
    /**
     * Compared with lower-cased host names in matchesServer.
     */
    private static final String[] HOSTS = new String[]{
            "outlook.office365.com"
    };
    private static Office365Authenticator instance;

    private Office365Authenticator() {
    }

    /**
     * Being synchronized ensures that concurrent first calls create only one instance.
     */
    public static synchronized Office365Authenticator getInstance() {
        if(instance == null) {
            instance = new Office365Authenticator();
        }
        return instance;
    }

    @Override
    public void initialize() {
        // ignore
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String[] getSupportedDomains() {
        return null;
    }

    @Override
    public boolean matchesServer(String smtpAddress, int smtpPort, String imapAddress, int imapPort) {
        // Both the SMTP and IMAP settings must name a listed host, ignoring letter case, and both
        // ports must be 443; a listed host on port 993 returns false.
        return ArrayUtils.contains(HOSTS, smtpAddress.toLowerCase())
                && 443 == smtpPort
                && ArrayUtils.contains(HOSTS, imapAddress.toLowerCase())
                && 443 == imapPort;
    }

    @Override
    public boolean isOAuthOnly() {
        return true;
    }

    @Override
    public boolean allowsPasswordLogin() {
        return true;
    }

    @Override
    public String getAuthUrl() {
        return AbsOAuth2Provider.endpoint("https://login.microsoftonline.com/common/oauth2/authorize");
    }

    @Override
    public boolean isRedirectUri(String uri) {
        return uri != null && uri.startsWith("com.example.mailclient.oauth2redirect.office365://mailclient.example");
    }

    @Override
    public String buildScopes(int protocolHint, int portHint) {
        return null;
    }

    @Override
    public Map<String, String> buildAuthParams(String... args) {
        // Missing arguments fall back to defaults: buildAuthParams("user1") gives login_hint user1
        // and state auth, and a call with no arguments gives an empty login_hint.
        String username = args != null && args.length > 0 ? args[0] : "";
        String extraState = args != null && args.length > 1 ? args[1] : "auth";

        Map<String ,String> params = new HashMap<>();
        params.put("response_type", "code");
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("redirect_uri", "com.example.mailclient.oauth2redirect.office365://mailclient.example");
        // response_mode query puts the code in the redirect URI's query string, which is the URI
        // that isRedirectUri matches; prompt login asks the sign-in page to request credentials
        // again.
        params.put("response_mode", "query");
        params.put("resource", "https://outlook.office365.com/");
        params.put("login_hint", username);
        params.put("prompt", "login");
        params.put("msafed", "0");
        params.put("state", extraState);
        return params;
    }

    @Override
    public AuthResult exchangeCode(Object... params) {
        // Fewer than two arguments returns null; params[0] must be the authorization code as a
        // String, otherwise the cast throws ClassCastException.
        if(params == null || params.length < 2) {
            return null;
        }

        String authCode = (String)params[0];
        HttpRequest request = new HttpRequest();
        request.setUrl(AbsOAuth2Provider.endpoint("https://login.microsoftonline.com/common/oauth2/token"));
        request.setMethod(HttpRequest.HttpMethod.POST);
        request.setBodyFormat(HttpRequest.BodyFormat.URL_ENCODED);
        request.setConnectTimeout(30000);
        request.setReadTimeout(30000);
        // setMethod(POST) above must come before these calls, because addBodyParam throws
        // otherwise.
        request.addBodyParam("grant_type", "authorization_code")
                .addBodyParam("client_id", "YOUR_CLIENT_ID")
                .addBodyParam("redirect_uri", "com.example.mailclient.oauth2redirect.office365://mailclient.example")
                .addBodyParam("resource", "https://outlook.office365.com/")
                .addBodyParam("code", authCode);

        TokenHandler handler = new TokenHandler();
        request.setListener(handler);
        request.execute();
        // isSuccess() is true only when TokenHandler parsed a token, so result is non-null inside
        // this branch.
        if(request.isSuccess()) {
            AuthResult result = handler.getToken();
            String email = fetchEmailAddress(result.tokenType, result.accessToken);
            // A token for which no mailbox address could be read counts as a failed exchange, and
            // null is returned.
            if(!TextUtils2.isEmpty(email)) {
                result.setEmails(email);
                return result;
            }
        }

        return null;
    }

    /**
     * Returns the address, or null when the access token is empty, the request fails or the reply
     * has no address.
     */
    private String fetchEmailAddress(String tokenType, String accessToken) {
        String email = null;
        if(!TextUtils2.isEmpty(accessToken)) {
            HttpRequest emailRequest = new HttpRequest();
            emailRequest.setUrl(AbsOAuth2Provider.endpoint("https://outlook.office365.com/api/v2.0/me"));
            emailRequest.setMethod(HttpRequest.HttpMethod.GET);
            // The header joins token type and token with a space, so type Bearer and token abc
            // give "Bearer abc".
            emailRequest.addHeader("Authorization", tokenType + " " + accessToken);
            emailRequest.setConnectTimeout(30000);
            emailRequest.setReadTimeout(30000);
            EmailHandler emailHandler = new EmailHandler();
            emailRequest.setListener(emailHandler);
            emailRequest.execute();
            if(emailRequest.isSuccess()) {
                email = emailHandler.getEmail();
            }
        }
        return email;
    }

    @Override
    public AuthResult refreshAccessToken(String... args) throws StorageException, RemoteException2 {
        if(args == null || args.length < 1) {
            return null;
        }

        String refreshToken = args[0];
        // A null refresh token fails with StorageException before any request is sent.
        if(refreshToken == null) {
            throw new StorageException("OAuth refresh token failed - refresh token is null.");
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(AbsOAuth2Provider.endpoint("https://login.microsoftonline.com/common/oauth2/token"));
        request.setMethod(HttpRequest.HttpMethod.POST);
        request.setBodyFormat(HttpRequest.BodyFormat.URL_ENCODED);
        request.setConnectTimeout(30000);
        request.setReadTimeout(30000);
        request.addBodyParam("refresh_token", refreshToken)
            .addBodyParam("client_id", "YOUR_CLIENT_ID")
            .addBodyParam("redirect_uri", "com.example.mailclient.oauth2redirect.office365://mailclient.example")
            .addBodyParam("grant_type", "refresh_token")
            .addBodyParam("resource", "https://outlook.office365.com/");

        TokenHandler handler = new TokenHandler();
        request.setListener(handler);
        request.execute();
        if(request.isSuccess()) {
            return handler.getToken();
        } else {
            // A 400 reply becomes StorageException carrying the server's error body. Any other
            // failure gives RemoteException2: another status, a timeout or a network error, where
            // statusCode stays 0. A 2xx reply that could not be parsed also ends up here, with a
            // null cause because getException() is null in that case.
            if(handler.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new StorageException("OAuth refresh token failed: " + handler.getErrorBody());
            } else {
                throw new RemoteException2("Connect remote server failed", request.getException());
            }
        }
    }

    @Override
    public int getPriority() {
        return 256;
    }

    @Override
    public OAuthSession getSession() {
        return null;
    }

    @Override
    public Protocol getProtocol() {
        return Protocol.EAS;
    }

    /**
     * Holds one token response: the token on success, or statusCode and errorBody after a non-2xx
     * reply; statusCode remains 0 when onError never ran.
     */
    private class TokenHandler implements HttpRequest.ResponseHandler {
        private AuthResult token;
        int statusCode;
        String errorBody;

        AuthResult getToken() {
            return token;
        }

        int getStatusCode() {
            return statusCode;
        }

        String getErrorBody() {
            return errorBody;
        }

        @Override
        public boolean onResponse(HttpURLConnection connection) {
            try {
                // A read or JSON error is only logged at debug level and leaves token null, so the
                // request counts as failed.
                token = parseToken(connection.getInputStream());
                if(Logger2.DEBUG) {
                    Logger2.debug("Office365OauthAuthenticator", token == null ? "null" : token.toString());
                }
            } catch(Exception e) {
                Logger2.debug("Office365OauthAuthenticator", e, e.getMessage());
            }
            return token != null;
        }

        @Override
        public void onError(HttpRequest.HttpError e) {
            if(e != null) {
                statusCode = e.statusCode;
                if(e.errorStream != null) {
                    try {
                        // The error stream must be read here, because HttpRequest closes it as
                        // soon as onError returns; if reading fails, errorBody stays null.
                        errorBody = IOUtils.toString(e.errorStream);
                    } catch (Exception e1) {
                        Logger2.debug("Office365OauthAuthenticator", e1, e1.getMessage());
                    }
                }
                Logger2.error("Office365OauthAuthenticator", "oauth token request error : %d %s", statusCode, errorBody);
            }
        }

        private AuthResult parseToken(InputStream stream) throws IOException, JSONException {
            if(stream == null) {
                return null;
            }
            try {
                String json = IOUtils.toString(stream);
                JSONObject response = new JSONObject(json);
                // getString and getInt throw JSONException for a missing field, so a reply without
                // any one of the four fields yields no token.
                String token = response.getString("access_token");
                int expires = response.getInt("expires_in");
                String tokenType = response.getString("token_type");
                String refreshToken = response.getString("refresh_token");
                return new AuthResult(token, refreshToken, expires, tokenType);
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }
    }

    /**
     * Reads the mailbox address from a 2xx reply; onResponse reports success only for a non-empty
     * address.
     */
    private class EmailHandler implements HttpRequest.ResponseHandler {
        private String email;

        String getEmail() {
            return email;
        }

        @Override
        public boolean onResponse(HttpURLConnection connection) {
            boolean success = false;
            try {
                email = parseEmail(connection.getInputStream());
                if(!TextUtils2.isEmpty(email)) {
                    success = true;
                }
            } catch(Exception e) {
                Logger2.debug("Office365OauthAuthenticator", e, "Get email failed.");
            }
            return success;
        }

        @Override
        public void onError(HttpRequest.HttpError e) {
            if(e != null) {
                String errorBody = null;
                if(e.errorStream != null) {
                    try {
                        errorBody = IOUtils.toString(e.errorStream);
                    } catch (Exception e1) {
                        Logger2.debug("Office365OauthAuthenticator", e1, e1.getMessage());
                    }
                }
                // The error is only logged, so exchangeCode sees a failed address request as a
                // null email rather than an exception.
                Logger2.error("Office365OauthAuthenticator", "get email request error : %d %s", e.statusCode, errorBody);
            }
        }

        private String parseEmail(InputStream stream) throws IOException, JSONException {
            if(stream == null) {
                return null;
            }
            try {
                String json = IOUtils.toString(stream);
                JSONObject response = new JSONObject(json);
                // optString returns an empty string when EmailAddress is absent, which onResponse
                // and exchangeCode both treat as failure.
                return response.optString("EmailAddress");
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }
    }
}

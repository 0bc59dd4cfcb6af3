package com.eldaren.email.oauth;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.log.Logger2;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth 2.0 authorization-code login for IMAP and SMTP with XOAUTH2 on a provider's fixed
 * endpoints; subclasses give the endpoints and how the account's email is found.
 */
public abstract class AbsOAuth2Provider implements OAuthAuthenticator {
    protected static final String TAG = "OAuth2Provider";
    protected static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final int HTTP_TIMEOUT = 30000;
    private final String authUrl;
    private final String tokenUrl;
    private final String authScope;
    private final String tokenScope;
    private final Map<String, String> extraAuthParams;
    private final String redirectUri;
    private final String[] domains;
    private final String[] imapHosts;
    private final String[] smtpHosts;
    private final int priority;

    protected AbsOAuth2Provider(String authUrl, String tokenUrl, String authScope, String tokenScope,
            Map<String, String> extraAuthParams,
            String redirectUri, String[] domains, String[] imapHosts, String[] smtpHosts, int priority) {
        this.authUrl = authUrl;
        this.tokenUrl = tokenUrl;
        this.authScope = authScope;
        this.tokenScope = tokenScope;
        this.extraAuthParams = extraAuthParams;
        this.redirectUri = redirectUri;
        this.domains = domains;
        this.imapHosts = imapHosts;
        this.smtpHosts = smtpHosts;
        this.priority = priority;
    }

    @Override
    public void initialize() {
        // nothing to prepare: the endpoints are fixed
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String[] getSupportedDomains() {
        return domains;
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
        return endpoint(authUrl);
    }

    @Override
    public boolean isRedirectUri(String url) {
        return url != null && url.startsWith(redirectUri);
    }

    @Override
    public String buildScopes(int flags, int customFlags) {
        return null;
    }

    /**
     * args[0] is the login hint, defaulting to "". args[1] is the state, defaulting to "auth".
     */
    @Override
    public Map<String, String> buildAuthParams(String... args) {
        String username = args != null && args.length > 0 ? args[0] : "";
        String state = args != null && args.length > 1 ? args[1] : "auth";
        Map<String, String> params = new HashMap<>();
        params.put("response_type", "code");
        params.put("client_id", CLIENT_ID);
        params.put("redirect_uri", redirectUri);
        params.put("scope", authScope);
        params.putAll(extraAuthParams);
        params.put("login_hint", username);
        params.put("state", state);
        return params;
    }

    /**
     * params[0] is the authorization code, params[1] the email the user started with; a third
     * parameter, the account's extra, is not needed here. Returns null unless the token exchange
     * succeeds and an email is found for the token; it may differ from params[1], and the setup
     * screen then asks the user which address to use.
     */
    @Override
    public AuthResult exchangeCode(Object... params) {
        if (params == null || params.length < 2) {
            return null;
        }
        String authCode = (String) params[0];
        HttpRequest request = newTokenRequest();
        request.addBodyParam("grant_type", "authorization_code")
                .addBodyParam("client_id", CLIENT_ID)
                .addBodyParam("redirect_uri", redirectUri)
                .addBodyParam("code", authCode);
        TokenHandler handler = new TokenHandler();
        request.setListener(handler);
        request.execute();
        if (request.isSuccess()) {
            AuthResult result = handler.getToken();
            String email = resolveEmail(result, handler.idToken);
            if (!TextUtils2.isEmpty(email)) {
                result.setEmails(email);
                return result;
            }
        }
        return null;
    }

    /**
     * Returns null for missing args and throws StorageException for a null token or a token the
     * server rejects (400 or 401); other failures become RemoteException2.
     */
    @Override
    public AuthResult refreshAccessToken(String... args) throws StorageException, RemoteException2 {
        if (args == null || args.length < 1) {
            return null;
        }
        String refreshToken = args[0];
        if (refreshToken == null) {
            throw new StorageException("OAuth refresh token failed - refresh token is null.");
        }
        HttpRequest request = newTokenRequest();
        request.addBodyParam("grant_type", "refresh_token")
                .addBodyParam("client_id", CLIENT_ID)
                .addBodyParam("redirect_uri", redirectUri)
                .addBodyParam("refresh_token", refreshToken);
        TokenHandler handler = new TokenHandler();
        request.setListener(handler);
        request.execute();
        if (request.isSuccess()) {
            return handler.getToken();
        } else if (handler.statusCode == HttpURLConnection.HTTP_BAD_REQUEST
                || handler.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new StorageException("OAuth refresh token failed: " + handler.errorBody);
        } else {
            throw new RemoteException2("Connect remote server failed", request.getException());
        }
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public OAuthSession getSession() {
        return null;
    }

    /**
     * Host names are compared ignoring case; IMAP must be on 993 and SMTP on 465 or 587.
     */
    @Override
    public boolean matchesServer(String incomingServer, int incomingPort, String outgoingServer, int outgoingPort) {
        return incomingServer != null && outgoingServer != null
                && ArrayUtils.contains(imapHosts, incomingServer.toLowerCase())
                && incomingPort == 993
                && ArrayUtils.contains(smtpHosts, outgoingServer.toLowerCase())
                && (outgoingPort == 465 || outgoingPort == 587);
    }

    @Override
    public Protocol getProtocol() {
        return Protocol.IMAP;
    }

    /**
     * The url on the host that the "oauthServer" setting names (scheme, host and port replaced,
     * path and query kept), or the url itself when the setting is unset.
     */
    static String endpoint(String url) {
        return rebase(Preferences.getInstance().getOAuthServer(), url);
    }

    /** The url with its scheme, host and port replaced by the server base URL, when one is set. */
    public static String rebase(String server, String url) {
        if (TextUtils2.isEmpty(server)) {
            return url;
        }
        URI uri = URI.create(url);
        return server + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
    }

    protected static HttpRequest newRequest(String url, HttpRequest.HttpMethod method) {
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod(method);
        request.setConnectTimeout(HTTP_TIMEOUT);
        request.setReadTimeout(HTTP_TIMEOUT);
        return request;
    }

    private HttpRequest newTokenRequest() {
        HttpRequest request = newRequest(endpoint(tokenUrl), HttpRequest.HttpMethod.POST);
        request.setBodyFormat(HttpRequest.BodyFormat.URL_ENCODED);
        if (tokenScope != null) {
            request.addBodyParam("scope", tokenScope);
        }
        return request;
    }

    /**
     * The email of the account that the new token belongs to, or null. idToken is the token
     * response's id_token, when it has one.
     */
    protected abstract String resolveEmail(AuthResult result, String idToken);

    protected static String readError(HttpRequest.HttpError e) {
        if (e.errorStream != null) {
            try {
                return IOUtils.toString(e.errorStream);
            } catch (Exception e1) {
                Logger2.debug(TAG, e1, e1.getMessage());
            }
        }
        return null;
    }

    private class TokenHandler implements HttpRequest.ResponseHandler {
        private AuthResult token;
        String idToken;
        int statusCode;
        String errorBody;

        AuthResult getToken() {
            return token;
        }

        @Override
        public boolean onResponse(HttpURLConnection connection) {
            try {
                token = parseToken(connection.getInputStream());
            } catch (Exception e) {
                Logger2.debug(TAG, e, e.getMessage());
            }
            return token != null;
        }

        @Override
        public void onError(HttpRequest.HttpError e) {
            if (e != null) {
                statusCode = e.statusCode;
                errorBody = readError(e);
                Logger2.error(TAG, "oauth token request error : %d %s", statusCode, errorBody);
            }
        }

        /**
         * access_token, expires_in and token_type are required; refresh_token becomes "" when
         * absent.
         */
        private AuthResult parseToken(InputStream stream) throws IOException, JSONException {
            if (stream == null) {
                return null;
            }
            try {
                JSONObject response = new JSONObject(IOUtils.toString(stream));
                idToken = response.optString("id_token");
                return new AuthResult(response.getString("access_token"),
                        response.optString("refresh_token"),
                        response.getInt("expires_in"),
                        response.getString("token_type"));
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }
    }
}

package com.eldaren.email.oauth;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.log.Logger2;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth 2.0 authorization-code login for Outlook.com accounts (IMAP and SMTP with XOAUTH2), on
 * the Microsoft identity platform. The email address comes from the id_token that the openid and
 * email scopes add to the token response.
 */
public class OutlookOAuthProvider implements OAuthAuthenticator {
    private static final String TAG = "OutlookOAuthProvider";
    private static final String AUTH_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize";
    private static final String TOKEN_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/token";
    private static final String SCOPE = "openid email offline_access https://outlook.office.com/IMAP.AccessAsUser.All https://outlook.office.com/SMTP.Send";
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String REDIRECT_URI = "com.example.mailclient.oauth2redirect.outlook://mailclient.example";
    private static final String[] DOMAINS = new String[]{"outlook.com", "hotmail.com", "live.com", "msn.com"};
    private static final String[] IMAP_HOSTS = new String[]{"imap-mail.outlook.com", "outlook.office365.com"};
    private static final String[] SMTP_HOSTS = new String[]{"smtp-mail.outlook.com", "smtp.office365.com"};
    private static final int HTTP_TIMEOUT = 30000;
    private static final int PRIORITY = 128;
    private static OutlookOAuthProvider instance;

    private OutlookOAuthProvider() {
    }

    public static synchronized OutlookOAuthProvider getInstance() {
        if (instance == null) {
            instance = new OutlookOAuthProvider();
        }
        return instance;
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
        return DOMAINS;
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
        return AUTH_URL;
    }

    @Override
    public boolean isRedirectUri(String url) {
        return url != null && url.startsWith(REDIRECT_URI);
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
        params.put("redirect_uri", REDIRECT_URI);
        params.put("scope", SCOPE);
        params.put("response_mode", "query");
        params.put("login_hint", username);
        params.put("state", state);
        return params;
    }

    /**
     * params[0] is the authorization code, params[1] the email the user started with; a third
     * parameter, the account's extra, is not needed here. Returns null unless the token exchange
     * succeeds and its id_token names the email.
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
                .addBodyParam("redirect_uri", REDIRECT_URI)
                .addBodyParam("scope", SCOPE)
                .addBodyParam("code", authCode);
        TokenHandler handler = new TokenHandler();
        request.setListener(handler);
        request.execute();
        if (request.isSuccess()) {
            AuthResult result = handler.getToken();
            String email = emailFromIdToken(handler.idToken);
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
                .addBodyParam("redirect_uri", REDIRECT_URI)
                .addBodyParam("scope", SCOPE)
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
        return PRIORITY;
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
                && ArrayUtils.contains(IMAP_HOSTS, incomingServer.toLowerCase())
                && incomingPort == 993
                && ArrayUtils.contains(SMTP_HOSTS, outgoingServer.toLowerCase())
                && (outgoingPort == 465 || outgoingPort == 587);
    }

    @Override
    public Protocol getProtocol() {
        return Protocol.IMAP;
    }

    private HttpRequest newTokenRequest() {
        HttpRequest request = new HttpRequest();
        request.setUrl(TOKEN_URL);
        request.setMethod(HttpRequest.HttpMethod.POST);
        request.setBodyFormat(HttpRequest.BodyFormat.URL_ENCODED);
        request.setConnectTimeout(HTTP_TIMEOUT);
        request.setReadTimeout(HTTP_TIMEOUT);
        return request;
    }

    /**
     * The email, or else the preferred user name, from the payload of the JWT id_token.
     */
    private static String emailFromIdToken(String idToken) {
        if (TextUtils2.isEmpty(idToken)) {
            return null;
        }
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            byte[] payload = android.util.Base64.decode(parts[1],
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(payload, "UTF-8"));
            String email = claims.optString("email");
            return TextUtils2.isEmpty(email) ? claims.optString("preferred_username") : email;
        } catch (Exception e) {
            Logger2.debug(TAG, e, "Read id_token failed.");
            return null;
        }
    }

    private static String readError(HttpRequest.HttpError e) {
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

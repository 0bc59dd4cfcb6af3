/*
 * Signs Yahoo Mail accounts in through the shared OAuth 2.0 flow of the base class and works out
 * the account's address with one extra call. The constructor hands the base class the authorize
 * and token endpoints, the scope, the redirect URI and the mail domains and IMAP and SMTP hosts.
 * After a token is obtained, resolveEmail sends a GET to the OpenID userinfo endpoint with that
 * token, and EmailHandler reads the "email" claim from the reply and keeps it for resolveEmail to
 * return.
 */
package com.eldaren.email.oauth;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;

import org.json.JSONObject;

/**
 * OAuth 2.0 authorization-code login for Yahoo Mail (IMAP and SMTP with XOAUTH2). The email
 * address comes from the OpenID userinfo of the new token.
 */
public class YahooOAuthProvider extends AbsOAuth2Provider {
    private static final String USERINFO_URL = "https://api.login.yahoo.com/openid/v1/userinfo";
    private static YahooOAuthProvider instance;

    private YahooOAuthProvider() {
        super("https://api.login.yahoo.com/oauth2/request_auth", "https://api.login.yahoo.com/oauth2/get_token",
                "openid mail-w", null, Collections.<String, String>emptyMap(),
                "com.example.mailclient.oauth2redirect.yahoo://mailclient.example",
                new String[]{"yahoo.com", "ymail.com", "rocketmail.com"},
                new String[]{"imap.mail.yahoo.com"}, new String[]{"smtp.mail.yahoo.com"}, 64);
    }

    /**
     * Built lazily on first call; the class lock keeps two threads from each building one.
     */
    public static synchronized YahooOAuthProvider getInstance() {
        if (instance == null) {
            instance = new YahooOAuthProvider();
        }
        return instance;
    }

    /**
     * The id_token is not read here; the address comes from a userinfo request signed with the new
     * access token, and null means it could not be found.
     */
    @Override
    protected String resolveEmail(AuthResult result, String idToken) {
        String tokenType = result.tokenType;
        String accessToken = result.accessToken;
        if (TextUtils2.isEmpty(accessToken)) {
            return null;
        }
        HttpRequest request = newRequest(endpoint(USERINFO_URL), HttpRequest.HttpMethod.GET);
        // The header is the token type and token joined by a space, for example "Bearer abc123".
        request.addHeader("Authorization", tokenType + " " + accessToken);
        EmailHandler handler = new EmailHandler();
        request.setListener(handler);
        request.execute();
        // handler.email is read only when the request reports success, otherwise null is returned.
        return request.isSuccess() ? handler.email : null;
    }

    private class EmailHandler implements HttpRequest.ResponseHandler {
        private String email;

        @Override
        public boolean onResponse(HttpURLConnection connection) {
            InputStream stream = null;
            try {
                stream = connection.getInputStream();
                // optString gives an empty string, not null, when the reply has no "email".
                email = new JSONObject(IOUtils.toString(stream)).optString("email");
            } catch (Exception e) {
                Logger2.debug(TAG, e, "Get email failed.");
            } finally {
                IOUtils.closeQuietly(stream);
            }
            // A reply without an address counts as a failed response.
            return !TextUtils2.isEmpty(email);
        }

        @Override
        public void onError(HttpRequest.HttpError e) {
            if (e != null) {
                Logger2.error(TAG, "get email request error : %d %s", e.statusCode, readError(e));
            }
        }
    }
}

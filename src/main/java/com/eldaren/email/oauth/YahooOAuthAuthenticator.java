/*
 * Handles Yahoo OAuth sign-in and token refresh for mail accounts. A lazily created singleton
 * reads the client id, secret and endpoint URIs from a bundled JSON asset into YahooOAuthConfig.
 * It uses them to build the login intent and authorization parameters, to exchange an
 * authorization code for tokens, and to trade a refresh token for a new access token. Both token
 * calls POST form-encoded data with a Basic header to the token URI, and YahooOAuthResponseHandle
 * either parses the JSON reply into an AuthResult or records the error status and body. Methods
 * other than authenticate read config without loading it, so clearTokens must run first.
 */
package com.eldaren.email.oauth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.oauth.IOAuthAuthenticator;
import com.eldaren.email.api.oauth.IProxyHelper;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.http.HttpRequestException;
import com.eldaren.email.http.JadeHttpRequest;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.TrackingHelper;
import com.eldaren.email.ui.setup.OAuthLoginActivity;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ByteBufferPool;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class YahooOAuthAuthenticator implements IAndroidOAuthAuthenticator {
    /**
     * Log tag used by the response handler when it logs a parsed result.
     */
    static final String tag = YahooOAuthAuthenticator.class.getSimpleName();
    private static YahooOAuthAuthenticator instance;
    /**
     * Thirty seconds in milliseconds (30000), applied to both token requests; readTimeout below
     * has the same value.
     */
    private static final int connectTimeout = (int) TimeUnit.SECONDS.toMillis(30);
    private static final int readTimeout = (int) TimeUnit.SECONDS.toMillis(30);

    /**
     * Synchronized, so concurrent first calls still share a single lazily created object.
     */
    public static synchronized YahooOAuthAuthenticator getInstance() {
        if (null == instance) {
            instance = new YahooOAuthAuthenticator();
        }

        return instance;
    }

    /**
     * Set only once the config asset has loaded completely; isAuthenticated reports this flag and
     * nothing else.
     */
    private boolean initialized = false;
    /**
     * Null until clearTokens first runs; isAccountSupported, getHost, parseUrlParams and both
     * token requests dereference it.
     */
    private YahooOAuthConfig config;

    @Override
    public synchronized void clearTokens() {
        // Loads the config successfully at most once. After a failed load, the next call replaces
        // the partly filled object with a fresh one, and after a success later calls do nothing.
        if (!initialized) {
            config = new YahooOAuthConfig();
            if (config.load()) {
                initialized = true;
            }
        }
    }

    // resource id
    @Override
    public int getReadTimeout() {
        return 2131297150;
    }

    // resource id
    @Override
    public int getConnectTimeout() {
        return 2131297151;
    }

    @Override
    public String getClientId() {
        return "yahoo_login";
    }

    @Override
    public String getClientSecret() {
        return "yahoo_reauth";
    }

    /**
     * Holds the endpoint URIs and client credentials read from the asset; each field stays null
     * until load sets it.
     */
    class YahooOAuthConfig {
        String tokenUri;
        String authUri;
        String profileUri;
        String clientId;
        String clientSecret;
        String redirectUri;

        /**
         * Returns false if the asset is missing or any of the six keys is absent, since getString
         * throws; fields read before the failure keep their values. The stream is closed in every
         * case.
         */
        final boolean load() {
            InputStream in = null;
            try {
                in = UIEnvironmentUtils.getContext().getAssets().open("oauth/oauth_yahoo_config.json");
                String config = IOUtils.toString(in);
                JSONObject jsonConfig = new JSONObject(config);
                this.authUri = jsonConfig.getString("auth_uri");
                this.tokenUri = jsonConfig.getString("token_uri");
                this.profileUri = jsonConfig.getString("profile_uri");
                this.clientId = jsonConfig.getString("client_id");
                this.clientSecret = jsonConfig.getString("client_secret");
                this.redirectUri = jsonConfig.getString("redirect_uri");
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
    }

    @Override
    public boolean isAuthenticated() {
        return initialized;
    }

    @Override
    public Intent createLoginIntent(Context context, String... params) {
        // The activity track extra is always added. The email and domain extras are added only
        // when a first param is given, and the domain is the fixed value from getEmailAddress, not
        // derived from that email.
        Intent intent = new Intent(context, OAuthLoginActivity.class);
        intent.putExtra("activityTrack", TrackingHelper.getActivityTrack(context));
        if (params != null && params.length > 0) {
            intent.putExtra(OAuthLoginActivity.EXTRA_EMAIL, params[0]);
            intent.putExtra(OAuthLoginActivity.EXTRA_DOMAIN, getEmailAddress());
        }
        return intent;
    }

    @Override
    public boolean isAccountSupported(String host) {
        // Matches on a prefix of the configured redirect URI, so a redirect that carries a query
        // string still matches; null gives false.
        return host != null && host.startsWith(config.redirectUri);
    }

    @Override
    public String getEmailAddress() {
        return "yahoo.com";
    }

    public AbsProxyHelper getAbsProxyHelper() {
        return null;
    }

    @Override
    public IProxyHelper getProxyHelper() {
        return getAbsProxyHelper();
    }

    @Override
    public String getHost() {
        return config.authUri;
    }

    @Override
    public int getPort() {
        return 8;
    }

    @Override
    public boolean isSslEnabled() {
        return false;
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.IMAP;
    }

    @Override
    public int getDefaultPort(int protocol) {
        return 0;
    }

    @Override
    public Map<String, String> parseUrlParams(String... params) {
        // With no params, login_hint is sent as an empty string rather than left out.
        String email = (params != null && params.length > 0) ? params[0] : "";

        Map<String, String> params1 = new HashMap<>();
        params1.put("response_type", "code");
        params1.put("client_id", config.clientId);
        params1.put("redirect_uri", config.redirectUri);
        params1.put("state", "auth");
        params1.put("login_hint", email);
        // Only the language part of the current locale is sent, e.g. en for English (US).
        params1.put("language", UIEnvironmentUtils.getLocale().getLanguage());
        return params1;
    }

    private String getBasicAuthHeader() {
        // Base64 of clientId:clientSecret with NO_WRAP, so the header stays on one line; for id a
        // and secret b, the string a:b encodes to YTpi, giving Basic YTpi.
        return String.format("Basic %s", Base64.encodeToString(String.format("%s:%s", config.clientId, config.clientSecret).getBytes(), Base64.NO_WRAP));
    }

    @Override
    public IOAuthAuthenticator.AuthResult requestToken(String... params) {
        // params[0] is the authorization code and params[1] the account email. Fewer than two
        // params, or a failed request, returns null. Unlike authenticate, this method does not
        // call clearTokens first.
        if (params != null && params.length >= 2) {
            JadeHttpRequest request = new JadeHttpRequest();
            request.setConnectTimeout(connectTimeout);
            request.setReadTimeout(readTimeout);
            request.setUrl(config.tokenUri);
            request.addHeader("Authorization", getBasicAuthHeader());
            request.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.POST);
            request.setPostParamType(JadeHttpRequest.POST_PARAM_TYPE.URL_ENCODED);
            request.addParam("code", params[0]).addParam("redirect_uri", config.redirectUri).addParam("grant_type", "authorization_code");

            YahooOAuthResponseHandle responseHandle = new YahooOAuthResponseHandle();
            request.setResponseHandler(responseHandle);
            request.execute();
            if (request.isSucceeded()) {
                // The parsed result carries the domain from getEmailAddress as its email, so it is
                // replaced here with the real address.
                responseHandle.getResult().setEmail(params[1]);
                return responseHandle.getResult();
            }
        }
        return null;
    }

    @Override
    public String getErrorMessage(int error, int subError) {
        return null;
    }

    @Override
    public IOAuthAuthenticator.AuthResult authenticate(String... authSpec)
            throws OAuthAuthenticateException, ServerUnreachableException {
        String refreshToken;
        // A missing spec returns null, while a present but empty refresh token throws.
        if (null == authSpec || authSpec.length < 1) {
            return null;
        } else {
            refreshToken = authSpec[0];
        }
        if (TextUtils.isEmpty(refreshToken)) {
            throw new OAuthAuthenticateException("OAuth refresh token failed - refresh token is null.");
        }

        // Makes sure the config is loaded before its URIs and credentials are read below.
        clearTokens();

        JadeHttpRequest request = new JadeHttpRequest();
        request.setConnectTimeout(connectTimeout);
        request.setReadTimeout(readTimeout);
        request.setUrl(config.tokenUri);
        request.addHeader("Authorization", getBasicAuthHeader());
        request.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.POST);
        request.setPostParamType(JadeHttpRequest.POST_PARAM_TYPE.URL_ENCODED);
        request.addParam("refresh_token", refreshToken).addParam("redirect_uri", config.redirectUri).addParam("grant_type", "refresh_token");

        YahooOAuthResponseHandle responseHandle = new YahooOAuthResponseHandle();
        request.setResponseHandler(responseHandle);
        request.execute();
        if (request.isSucceeded()) {
            return responseHandle.getResult();
        } else {
            // A 400 is reported as a rejected token, with the server's error body in the message.
            // Any other failure, including a status of 0 when onError never ran, is reported as
            // the server being unreachable.
            if (responseHandle.getStatusCode() == 400) {
                throw new OAuthAuthenticateException("OAuth refresh token failed: " + responseHandle.getErrorMessage());
            }
            throw new ServerUnreachableException("Connect remote server failed");
        }
    }

    /**
     * Collects either the parsed token result from onResponse or the status code and error body
     * from onError; each request gets its own instance.
     */
    class YahooOAuthResponseHandle implements JadeHttpRequest.HttpResponseHandler {
        protected IOAuthAuthenticator.AuthResult result;
        int statusCode;
        String errorMessage;

        IOAuthAuthenticator.AuthResult getResult() {
            return result;
        }

        int getStatusCode() {
            return this.statusCode;
        }

        String getErrorMessage() {
            return this.errorMessage;
        }

        @Override
        public boolean onResponse(HttpURLConnection connection) {
            try {
                this.result = parseResult(connection.getInputStream());
                if (LogUtils.I) {
                    LogUtils.info(tag, result == null ? "null" : result.toString());
                }
            } catch (Exception e) {
                // a response that cannot be parsed leaves the result empty
            }
            // True only when parsing produced a result; a reply that is missing a required key
            // returns false.
            return result != null;
        }

        @Override
        public void onProgress(long bytesLoaded, long bytesTotal) {
        }

        @Override
        public void onError(HttpRequestException exception) {
            if (null != exception) {
                // statusCode stays 0 if onError receives null.
                this.statusCode = exception.statusCode;
                if (null != exception.errorStream) {
                    try {
                        this.errorMessage = IOUtils.toString(exception.errorStream);
                    } catch (Exception e) {
                        // the error body is optional
                    }
                }
            }
        }

        private IOAuthAuthenticator.AuthResult parseResult(InputStream in) throws IOException, JSONException {
            if (null == in) {
                return null;
            }

            final StringBuilder jsonStr = new StringBuilder();

            // The pooled buffer is returned and the stream closed in finally, even when a read
            // throws.
            byte[] buffer = ByteBufferPool.acquire();
            try {
                int len;
                while ((len = in.read(buffer)) != -1) {
                    jsonStr.append(new String(buffer, 0, len));
                }
            } finally {
                ByteBufferPool.release(buffer);
                IOUtils.closeQuietly(in);
            }

            JSONObject jsonObject = new JSONObject(jsonStr.toString());
            // All four keys are required: a missing one throws JSONException, which onResponse
            // catches, leaving the result null.
            String accessToken = jsonObject.getString("access_token");
            int expiresIn = jsonObject.getInt("expires_in");
            String refreshToken = jsonObject.getString("refresh_token");
            String guid = jsonObject.getString("xoauth_yahoo_guid");

            // The email slot gets the domain string and the token type is fixed to Bearer; the
            // guid is set separately.
            IOAuthAuthenticator.AuthResult result = new IOAuthAuthenticator.AuthResult(getEmailAddress(), accessToken, refreshToken, expiresIn, "Bearer");
            result.setGuid(guid);
            return result;
        }
    }
}

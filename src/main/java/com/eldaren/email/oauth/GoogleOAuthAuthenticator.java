/*
 * Runs the Gmail OAuth flow for the mail app through one shared instance, whose one-time setup
 * reads OAuth endpoint and client settings from a bundled JSON asset, loads the proxy setup
 * through GoogleProxyHelper, and then trusts the proxy, IMAP and SMTP hosts. preloadLoginPage
 * warms an off-screen WebView with the authorization URL built from getHost and parseUrlParams.
 * requestToken exchanges an authorization code for tokens, and its handler then fetches the
 * account's e-mail address with the new access token. authenticate trades a stored refresh token
 * for a fresh access token, turning an HTTP 400 into OAuthAuthenticateException and any other
 * failure into ServerUnreachableException. Both token requests share configureRequest for timeouts
 * and proxy, and clearTokens must have run before any method that reads config or proxyHelper.
 */
package com.eldaren.email.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.oauth.IOAuthAuthenticator.AuthResult;
import com.eldaren.email.api.oauth.IProxyHelper;
import com.eldaren.email.api.oauth.IProxyHelper.ServerConfig;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.http.HttpRequestException;
import com.eldaren.email.http.JadeHttpRequest;
import com.eldaren.email.http.JadeHttpRequest.HttpResponseHandler;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.ui.TrackingHelper;
import com.eldaren.email.ui.setup.OAuthLoginActivity;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.Utility;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single shared instance from getInstance; clearTokens performs the setup and isAuthenticated
 * reports whether it has succeeded.
 */
public class GoogleOAuthAuthenticator implements IAndroidOAuthAuthenticator {
    static final String TAG = GoogleOAuthAuthenticator.class.getSimpleName();
    /**
     * Five minutes, 300000 ms: a pre-load that has not finished blocks new ones only within this
     * window.
     */
    private static final long PRELOAD_INTERVAL_MS = (int) TimeUnit.MINUTES.toMillis(5);
    /**
     * Both timeouts are 60 seconds, 60000 ms, and apply to the token requests and the e-mail
     * lookup.
     */
    static final int CONNECT_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(60);
    static final int READ_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(60);
    private static GoogleOAuthAuthenticator instance;
    private GoogleProxyHelper proxyHelper;

    GoogleOAuthConfig config;
    /**
     * Written only inside the synchronized clearTokens and read without a lock by isAuthenticated,
     * so volatile makes a finished setup visible to other threads; nothing here sets it back to
     * false.
     */
    private volatile boolean initialized = false;
    /**
     * True while a pre-load WebView is waiting for its page, cleared in onPageFinished.
     */
    AtomicBoolean preloading = new AtomicBoolean();
    /**
     * Wall-clock time of the last pre-load start, 0 until the first one.
     */
    private long lastPreloadTime;

    @Override
    public IProxyHelper getProxyHelper() {
        // Returns null until clearTokens has run, because proxyHelper is created only there.
        return getGoogleProxyHelper();
    }

    /**
     * Synchronized so that concurrent first calls create just one instance. The placeholder
     * registered for the lowercased domain is removed by clearTokens once the hosts are trusted.
     */
    public static synchronized GoogleOAuthAuthenticator getInstance() {
        if (instance == null) {
            instance = new GoogleOAuthAuthenticator();
            AppKeyStoreManager.addPlaceholder(instance.getEmailAddress().toLowerCase());
        }
        return instance;
    }

    /**
     * Runs the setup on a new thread so reading the asset and loading the proxy configuration do
     * not block the caller; callers must check isAuthenticated before relying on config.
     */
    public void initializeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                clearTokens();
            }
        }).start();
    }

    @Override
    public synchronized void clearTokens() {
        if (!initialized) {
            config = new GoogleOAuthConfig();
            proxyHelper = new GoogleProxyHelper();
            proxyHelper.initialize();
            // Both loads must succeed; the && skips loadConfig when the OAuth asset cannot be
            // read, leaving initialized false.
            if (config.load() && proxyHelper.loadConfig()) {
                initialized = true;

                // The hosts come from the proxy helper's getters, which give the default IMAP and
                // SMTP servers and a null proxy host when no proxy is configured.
                String loweredEmailAddress = getEmailAddress().toLowerCase();
                AppKeyStoreManager.getInstance().trustHost(proxyHelper.getProxyConfig().getHost(), loweredEmailAddress);
                AppKeyStoreManager.getInstance().trustHost(proxyHelper.getImapConfig().getHost(), loweredEmailAddress);
                AppKeyStoreManager.getInstance().trustHost(proxyHelper.getSmtpConfig().getHost(), loweredEmailAddress);
                // The placeholder from getInstance is removed only after all three hosts are
                // trusted.
                AppKeyStoreManager.getInstance().removePlaceholder(loweredEmailAddress);

                UnitedAccount.getInstance().setOnline(true);
                if (LogUtils.LOG_ENABLED) {
                    LogUtils.info(TAG, "Initialize GoogleOAuthAuthenticator success.");
                }
            } else {
                if (LogUtils.LOG_ENABLED) {
                    LogUtils.info(TAG, "Initialize GoogleOAuthAuthenticator failure.");
                }
            }
        }
    }

    @Override
    public boolean isAuthenticated() {
        return initialized;
    }

    /**
     * Loads the login page in an off-screen WebView so that a later login opens faster.
     * Skipped while a recent pre-load is still in progress.
     */
    public void preloadLoginPage(final Activity activity) {
        // Does nothing until setup has succeeded, since the URL needs config and the proxy
        // settings.
        if (isAuthenticated()) {
            long interval = System.currentTimeMillis() - lastPreloadTime;
            // Example: a load started 2 minutes ago that is still running makes this return, while
            // one started 6 minutes ago, or one whose page has finished, is replaced.
            if (interval < PRELOAD_INTERVAL_MS && preloading.get()) {
                return;
            }
            // Clears a stale flag before the new load; it is set again only after loadUrl returns
            // without an exception.
            preloading.set(false);
            try {
                WebView webview = new WebView(activity);
                webview.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false lets the WebView follow the login redirects itself
                        // instead of handing them to another app.
                        return false;
                    }

                    @Override
                    public void onPageFinished(final WebView view, String url) {
                        super.onPageFinished(view, url);
                        preloading.set(false);
                        // Swapping the client detaches this callback, and destroy is posted so
                        // that it runs after onPageFinished has returned rather than inside it.
                        view.setWebViewClient(new WebViewClient());
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.destroy();
                            }
                        });
                        if (LogUtils.LOG_ENABLED) {
                            LogUtils.debug(TAG, "Pre-load url success.");
                        }
                    }

                });
                // Sends the pre-load through the same proxy the token requests use, when one is
                // enabled.
                if (proxyHelper.isProxyEnabled()) {
                    ProxyUtils.setProxy(webview, proxyHelper.getProxyConfig().getHost(), proxyHelper.getProxyConfig().getPort());
                }

                // Same authorization URL as a real login, but with an empty login hint and the
                // configured scope, since parseUrlParams gets no arguments.
                String url = Utility.buildUri(GoogleOAuthAuthenticator.this.getHost(),
                        GoogleOAuthAuthenticator.this.parseUrlParams()).toString();

                webview.loadUrl(url);
                // Time and flag are recorded after loadUrl, so a throwing call leaves preloading
                // false and the next call tries again.
                lastPreloadTime = System.currentTimeMillis();
                preloading.set(true);
            } catch (Exception e) {
                LogUtils.error(TAG, "Pre-load url failed %s", e.getMessage());
            }
        }
    }


    @Override
    public String getEmailAddress() {
        // Returns the mail domain, which serves as the lowercased key-store key and as the
        // provisional e-mail in each AuthResult.
        return "gmail.com";
    }

    @Override
    public int getPort() {
        return 4;
    }

    public AbsProxyHelper getGoogleProxyHelper() {
        return proxyHelper;
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.IMAP;
    }

    @Override
    public Intent createLoginIntent(Context context, String... params) {
        Intent intent = new Intent(context, OAuthLoginActivity.class);
        intent.putExtra("activityTrack", TrackingHelper.getContextTag(context));

        // params[0] is the user's address, and the domain is added with it.
        if (params != null && params.length > 0) {
            intent.putExtra(OAuthLoginActivity.EXTRA_EMAIL_ADDRESS, params[0]);
            intent.putExtra(OAuthLoginActivity.EXTRA_EMAIL_DOMAIN, getEmailAddress());
        }
        // params[1] must be a decimal integer, or Integer.valueOf throws NumberFormatException.
        if (params != null && params.length > 1) {
            int reason = Integer.valueOf(params[1]);
            intent.putExtra(OAuthLoginActivity.EXTRA_LOGIN_REASON, reason);
        }
        return intent;
    }

    @Override
    public String getHost() {
        // config is set only in clearTokens, so this and the other methods that read it throw
        // NullPointerException if called earlier.
        return config.authUri;
    }

    @Override
    public Map<String, String> parseUrlParams(String... params) {
        String userEmail = "";
        if (params != null && params.length > 0) {
            userEmail = params[0];
        }
        String scope = config.scope;
        if (params != null && params.length > 1) {
            scope = params[1];
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("hl", UIEnvironmentUtils.getLanguage());
        paramsMap.put("response_type", "code");
        paramsMap.put("client_id", config.clientId);
        paramsMap.put("redirect_uri", config.redirectUri);
        paramsMap.put("scope", scope);
        paramsMap.put("state", "auth");
        paramsMap.put("login_hint", userEmail);

        return paramsMap;
    }

    /**
     * Exchanges the authorization code in params[0] for tokens. Returns null when no code is given
     * or the request does not succeed; on success the result also carries the address found by
     * GoogleLoginHttpResponseHandler.
     */
    @Override
    public AuthResult requestToken(String... params) {
        AuthResult result = null;
        if (params != null && params.length >= 1) {
            JadeHttpRequest request = new JadeHttpRequest();
            request.setUrl(config.tokenUri);
            request.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.POST);
            request.setPostParamType(JadeHttpRequest.POST_PARAM_TYPE.URL_ENCODED);
            this.configureRequest(request);
            request.addParam("code", params[0]).addParam("client_id", config.clientId)
                    .addParam("redirect_uri", config.redirectUri)
                    .addParam("grant_type", "authorization_code");
            final GoogleLoginHttpResponseHandler handler = new GoogleLoginHttpResponseHandler(this);
            request.setResponseHandler(handler);
            request.execute();
            if (request.isSucceeded()) {
                result = handler.getAuthResult();
            }
        }
        return result;
    }

    /**
     * Builds an OAuth scope string: the base scope plus at most one contact scope, with
     * defaultFlags -1 meaning no defaults. Example: flags 1 with defaultFlags 2 gives 3, bit 2 is
     * set, so only the write scope is added; flags 1 with -1 adds the read scope; flags 0 with -1
     * gives the base scope alone.
     */
    @Override
    public String getErrorMessage(int flags, int defaultFlags) {
        StringBuilder scopeBuilder = new StringBuilder(config.baseScope);
        if (defaultFlags != -1) {
            flags |= defaultFlags;
        }

        // Flag 2 adds the contact write scope, otherwise flag 1 adds the contact read scope.
        if ((flags & 2) != 0) {
            scopeBuilder.append(" ").append(config.contactWriteScope);
        } else if ((flags & 1) != 0) {
            scopeBuilder.append(" ").append(config.contactReadScope);
        }

        return scopeBuilder.toString();
    }

    /**
     * Trades the refresh token in params[0] for a new access token; returns null when no params
     * are given.
     */
    @Override
    public AuthResult authenticate(String... params)
            throws OAuthAuthenticateException, ServerUnreachableException {
        AuthResult result = null;

        if (params != null && params.length >= 1) {
            String refreshToken = params[0];
            // A null or empty token fails here, before any network call.
            if (TextUtils.isEmpty(refreshToken)) {
                throw new OAuthAuthenticateException(
                        "OAuth refresh token failed - refresh token is null.");
            }
            // Ensures config and proxyHelper exist before the request; after a successful setup
            // this returns at once.
            clearTokens();

            JadeHttpRequest request = new JadeHttpRequest();
            request.setUrl(config.tokenUri);
            request.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.POST);
            request.setPostParamType(JadeHttpRequest.POST_PARAM_TYPE.URL_ENCODED);
            this.configureRequest(request);
            request.addParam("refresh_token", refreshToken)
                    .addParam("client_id", config.clientId)
                    .addParam("redirect_uri", config.redirectUri)
                    .addParam("grant_type", "refresh_token");
            GoogleOAuthResponseHandle handle = new GoogleOAuthResponseHandle(this);
            request.setResponseHandler(handle);
            request.execute();
            // A 400 from the token endpoint becomes OAuthAuthenticateException carrying the
            // response body. Any other failure, including one where onError never ran and
            // errorCode is still 0, is reported as an unreachable server.
            if (!request.isSucceeded()) {
                if (handle.getErrorCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    throw new OAuthAuthenticateException("OAuth refresh token failed: "
                            + handle.getErrorMessage());
                } else {
                    throw new ServerUnreachableException("Connect remote server failed");
                }
            }
            result = handle.getAuthResult();
        }

        return result;
    }

    /**
     * True when the URL begins with the configured redirect URI; null gives false.
     */
    @Override
    public boolean isAccountSupported(String url) {
        return url != null && url.startsWith(config.redirectUri);
    }

    @Override
    public boolean isSslEnabled() {
        return true;
    }

    @Override
    public int getConnectTimeout() {
        return 2131296697;
    }

    @Override
    public int getDefaultPort(int protocolType) {
        return 2131296696;
    }

    @Override
    public int getReadTimeout() {
        return 2131296703;
    }

    @Override
    public String getClientId() {
        return "gmail_login";
    }

    @Override
    public String getClientSecret() {
        return "gmail_reauth";
    }

    /**
     * Matches the path only, ignoring case, host and query. A null url, or a URI whose path is
     * null, throws inside the try and gives false.
     */
    public boolean isSetSidUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String pathPrefix = uri.getPath().toLowerCase();
            if (pathPrefix.equals("/accounts/setsid")) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Shared by requestToken and authenticate: sets the 60-second timeouts and, only when a proxy
     * is enabled, its host and port.
     */
    private void configureRequest(JadeHttpRequest request) {
        request.setConnectTimeout(CONNECT_TIMEOUT_MS);
        request.setReadTimeout(READ_TIMEOUT_MS);
        if (proxyHelper.isProxyEnabled()) {
            ServerConfig proxy = proxyHelper.getProxyConfig();
            request.setProxy(proxy.getHost(), proxy.getPort());
            if (LogUtils.DEBUG) {
                LogUtils.debug(TAG, "Set http proxy : %s", proxy);
            }
        }
    }

    /**
     * Endpoint and client settings from the bundled asset. All fields are null before load, and a
     * failed load can leave some of them set.
     */
    class GoogleOAuthConfig {
        String authUri;
        String emailUri;
        String tokenUri;
        String clientId;
        String redirectUri;
        String scope;
        String baseScope;
        String contactReadScope;
        String contactWriteScope;

        /**
         * All nine keys are required, because getString throws JSONException for a missing key and
         * the catch turns that into false. The stream is closed in finally on both paths, and
         * closeQuietly accepts the null left when open fails.
         */
        final boolean load() {
            InputStream configFileStream = null;
            try {
                Context context = UIEnvironmentUtils.getContext();
                configFileStream = context.getAssets().open("oauth/oauth_gmail_config.json");
                String configFileContent = IOUtils.toString(configFileStream);
                JSONObject json = new JSONObject(configFileContent);
                authUri = json.getString("auth_uri");
                emailUri = json.getString("email_uri");
                tokenUri = json.getString("token_uri");
                clientId = json.getString("client_id");
                redirectUri = json.getString("redirect_uri");
                scope = json.getString("scope");
                baseScope = json.getString("base_scope");
                contactReadScope = json.getString("contact_read_scope");
                contactWriteScope = json.getString("contact_write_scope");
                return true;
            } catch (Exception e) {
            } finally {
                IOUtils.closeQuietly(configFileStream);
            }
            return false;
        }

    }

    /**
     * Collects either an AuthResult from a successful token response or the status code and body
     * of a failed one; the caller reads whichever applies after execute.
     */
    class GoogleOAuthResponseHandle implements HttpResponseHandler {
        protected AuthResult authResult;
        int errorCode;
        String errorMessage;

        final GoogleOAuthAuthenticator authenticator;

        GoogleOAuthResponseHandle(GoogleOAuthAuthenticator authenticator) {
            this.authenticator = authenticator;
        }

        AuthResult getAuthResult() {
            return authResult;
        }

        int getErrorCode() {
            return errorCode;
        }

        String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public void onProgress(long read, long total) {
        }

        /**
         * Returns true only when the body parses into an AuthResult; any read or parse exception
         * is swallowed and gives false.
         */
        @Override
        public boolean onResponse(HttpURLConnection httpUrlConnection) {
            try {
                InputStream contentData = httpUrlConnection.getInputStream();
                authResult = parseAuthResult(contentData);
                if (LogUtils.LOG_ENABLED) {
                    LogUtils.info(TAG, authResult == null ? "null" : authResult.toString());
                }
            } catch (Exception e) {
            }
            return authResult != null;
        }

        @Override
        public void onError(HttpRequestException exception) {
            // Keeps the status code for authenticate's 400 check and the error body for its
            // message; if reading the body fails, errorMessage stays null.
            if (exception != null) {
                this.errorCode = exception.statusCode;
                if (exception.errorStream != null) {
                    try {
                        this.errorMessage = IOUtils.toString(exception.errorStream);
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * access_token, expires_in and token_type are required and throw JSONException when
         * absent. refresh_token is optional, and optString gives an empty string when it is
         * missing. The e-mail starts as the domain from getEmailAddress.
         */
        private AuthResult parseAuthResult(InputStream contentData) throws IOException,
                JSONException {
            if (contentData == null) {
                return null;
            }

            try {
                String data = IOUtils.toString(contentData);

                JSONObject json = new JSONObject(data);

                String accessToken = json.getString("access_token");
                int expireInSec = json.getInt("expires_in");
                String tokenType = json.getString("token_type");
                String refreshToken = json.optString("refresh_token");

                return new AuthResult(
                        authenticator.getEmailAddress(), accessToken,
                        refreshToken, expireInSec, tokenType);
            } finally {
                IOUtils.closeQuietly(contentData);
            }
        }
    }

    /**
     * Used for the code exchange: once the token is parsed, it makes a second request for the
     * account's address and stores the answer in the result.
     */
    class GoogleLoginHttpResponseHandler extends GoogleOAuthResponseHandle {
        final GoogleOAuthAuthenticator authenticator;

        GoogleLoginHttpResponseHandler(GoogleOAuthAuthenticator authenticator) {
            super(authenticator);
            this.authenticator = authenticator;
        }

        @Override
        public boolean onResponse(HttpURLConnection httpUrlConnection) {
            // Without a token there is no lookup, and the failure is passed on unchanged.
            if (!super.onResponse(httpUrlConnection)) {
                return false;
            }

            // Looks up the account's e-mail address with the new access token.
            try {
                String emailUrl = buildEmailUrl(authResult.accessToken);
                if (emailUrl != null) {
                    JadeHttpRequest request = new JadeHttpRequest();
                    request.setUrl(emailUrl);
                    request.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.GET);
                    request.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    request.setReadTimeout(READ_TIMEOUT_MS);

                    GoogleGetEmailResponseHandler handler =
                            new GoogleGetEmailResponseHandler(authenticator);
                    request.setResponseHandler(handler);
                    request.execute();
                    if (request.isSucceeded()) {
                        authResult.setEmail(handler.getEmail());
                    }
                }
            } catch (Exception e) {
            }

            // Returns true even when the lookup fails, so the token is kept and the result keeps
            // the domain as its e-mail.
            return true;
        }

        /**
         * Adds the token as an access_token query parameter to config.emailUri, or returns null
         * for an empty token so no lookup is made. The log prints only the base URI, so the token
         * is not written to it.
         */
        private String buildEmailUrl(String accessToken) {
            if (TextUtils.isEmpty(accessToken)) {
                return null;
            }
            Uri.Builder builder = Uri.parse(authenticator.config.emailUri).buildUpon();
            builder.appendQueryParameter("access_token", accessToken);
            Uri emailUri = builder.build();

            if (LogUtils.LOG_ENABLED) {
                LogUtils.info(TAG, "Get google email url: %s", authenticator.config.emailUri);
            }

            return emailUri.toString();
        }
    }

    /**
     * Reads the account address from the lookup response; errors are ignored and leave email null.
     */
    class GoogleGetEmailResponseHandler implements HttpResponseHandler {
        private String email;

        final GoogleOAuthAuthenticator authenticator;

        GoogleGetEmailResponseHandler(GoogleOAuthAuthenticator authenticator) {
            this.authenticator = authenticator;
        }

        String getEmail() {
            return email;
        }

        @Override
        public void onProgress(long read, long total) {
        }

        @Override
        public boolean onResponse(HttpURLConnection httpUrlConnection) {
            try {
                InputStream contentData = httpUrlConnection.getInputStream();
                this.email = parseEmail(contentData);
                // Success needs a non-empty address, so an empty emails array or a blank value
                // gives false.
                return !TextUtils.isEmpty(email);
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        public void onError(HttpRequestException exception) {
        }

        private String parseEmail(InputStream contentData) throws IOException, JSONException {
            if (contentData != null) {
                try {
                    String data = IOUtils.toString(contentData);
                    JSONObject json = new JSONObject(data);
                    JSONArray emails = json.getJSONArray("emails");
                    if (emails != null && emails.length() > 0) {
                        JSONObject firstEmail = emails.getJSONObject(0);
                        if (firstEmail != null) {
                            return firstEmail.getString("value");
                        }
                    }
                } finally {
                    IOUtils.closeQuietly(contentData);
                }
            }
            return null;
        }
    }

}

/*
 * Runs OAuth sign-in and token refresh for the Gmail domain as a lazily created singleton.
 * initialize runs directly or on a thread started by initializeAsync. It prepares the platform's
 * OAuthSession, maps that session's proxy, IMAP and SMTP hosts to the domain, commits the domain
 * and enables mail sync. Until then session is null, so requests use no proxy and matchesServer
 * returns false. exchangeCode and refreshAccessToken post form requests set up by
 * configureConnection and read the JSON reply with TokenFetcher. exchangeCode then asks the
 * profile endpoint, through EmailFetcher, which address owns the new token.
 */
package com.eldaren.email.oauth;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.service.PlatformServices;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuthenticator implements OAuthAuthenticator {
    private static final String TAG = "GoogleOAuthAuthenticator";
    /**
     * Base scope for any nonzero flags: mail access plus reading the account's email address.
     */
    private static final String SCOPE_EMAIL_ONLY_LOCAL = "https://mail.google.com/ https://www.googleapis.com/auth/userinfo.email";
    private static final String SCOPE_CONTACTS_READONLY = "https://www.googleapis.com/auth/contacts.readonly";
    private static final String SCOPE_CONTACTS_EXT = "https://www.google.com/m8/feeds";
    /**
     * Returned unchanged when buildScopes gets flags of 0: the base scope plus the contacts feed.
     */
    private static final String SCOPE_ALL = "https://mail.google.com/ https://www.googleapis.com/auth/userinfo.email https://www.google.com/m8/feeds";
    private static final String AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    private static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    /**
     * isRedirectUri tests for this prefix. The same value is sent as redirect_uri in the auth
     * parameters, the code exchange and the refresh request.
     */
    private static final String REDIRECT_URI = "com.googleusercontent.apps.YOUR_GOOGLE_CLIENT_ID" + ":" + "/oauth2redirect";
    private static final String EXCHANGE_CODE_URL = "https://www.googleapis.com/oauth2/v4/token";
    private static final String TOKEN_REFRESH_URL = "https://www.googleapis.com/oauth2/v4/token";
    /**
     * resolveEmail appends the access token straight onto this URL as the query value.
     */
    private static final String GET_EMAIL_URL = "https://www.googleapis.com/plus/v1/people/me?access_token=";
    /**
     * Used as both the connect and the read timeout on every request built here.
     */
    private static final int HTTP_TIMEOUT = 60000;
    private static final int PRIORITY = 4;
    private static final String GMAIL_DOMAIN = "gmail.com";
    /**
     * Assigned once, under the class lock in getInstance.
     */
    private static GoogleAuthenticator instance;
    /**
     * Null until initialize has run prepare. It is volatile so that matchesServer and
     * configureConnection, which read it without the lock, see the prepared session.
     */
    private volatile OAuthSession session;
    private volatile boolean initialized = false;

    private GoogleAuthenticator() {
    }

    /**
     * Synchronized so two first callers can't build two instances. The Gmail domain is registered
     * with the platform only on that first creation.
     */
    public static synchronized GoogleAuthenticator getInstance() {
        if (instance == null) {
            instance = new GoogleAuthenticator();
            PlatformServices.getInstance().registerDomain(GMAIL_DOMAIN);
        }
        return instance;
    }

    /**
     * Returns at once. A direct initialize call made at the same time waits on the instance lock
     * and then finds the flag set, so setup still runs once.
     */
    public void initializeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                initialize();
            }
        }).start();
    }

    @Override
    public synchronized void initialize() {
        if(!initialized) {
            OAuthSession preparedSession = PlatformServices.getInstance().getOAuthSession();
            preparedSession.prepare();
            session = preparedSession;
            PlatformServices.getInstance().addDomainHost(session.getProxyAddress().getHost(), GMAIL_DOMAIN);
            PlatformServices.getInstance().addDomainHost(session.getImapEndpoint().getHost(), GMAIL_DOMAIN);
            PlatformServices.getInstance().addDomainHost(session.getSmtpEndpoint().getHost(), GMAIL_DOMAIN);

            PlatformServices.getInstance().commitDomain(GMAIL_DOMAIN);
            MailStore.getInstance().setSyncEnabled(true);
            if (Logger2.DEBUG) Logger2.debug(TAG, "Initialize GoogleOAuthAuthenticator success.");
            initialized = true;
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public String[] getSupportedDomains() {
        return new String[]{GMAIL_DOMAIN};
    }

    @Override
    public boolean matchesServer(String incomingServer, int incomingPort, String outgoingServer, int outgoingPort) {
        if (session != null) {
            OAuthSession.ProxyAddress incomingAddress = session.getIncomingEndpoint();
            OAuthSession.ProxyAddress outgoingAddress = session.getOutgoingEndpoint();
            boolean match =
                    incomingServer.equalsIgnoreCase(incomingAddress.getHost())
                            && incomingPort == incomingAddress.getPort()
                            && outgoingServer.equalsIgnoreCase(outgoingAddress.getHost())
                            && outgoingPort == outgoingAddress.getPort();
            return match;
        } else {
            return false;
        }
    }

    @Override
    public boolean isOAuthOnly() {
        return true;
    }

    @Override
    public boolean allowsPasswordLogin() {
        return false;
    }

    @Override
    public String getAuthUrl() {
        return AbsOAuth2Provider.endpoint(AUTH_URL);
    }

    @Override
    public boolean isRedirectUri(String uri) {
        return uri != null
                && uri.startsWith(REDIRECT_URI);
    }

    @Override
    public String buildScopes(int flags, int subscription) {
        // Flags of 0 yield the full scope set, and subscription is then ignored.
        if(flags == 0) {
            return SCOPE_ALL;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(SCOPE_EMAIL_ONLY_LOCAL);

        // Unless subscription is -1, it is OR'd in before the contact bits are read. For example,
        // flags 1 with subscription 2 gives 3, which adds the contacts feed but not the read-only
        // scope, because bit 2 is tested first.
        if(subscription != -1) {
            flags |= subscription;
        }
        // bit 2 asks for the contacts feed, bit 1 for read-only contacts
        if ((flags & 2) != 0) {
            sb.append(" ").append(SCOPE_CONTACTS_EXT);
        } else if ((flags & 1) != 0) {
            sb.append(" ").append(SCOPE_CONTACTS_READONLY);
        }
        return sb.toString();
    }

    @Override
    public Map<String, String> buildAuthParams(String... parameters) {
        // Only the first two entries are read. A missing first entry sends an empty login hint,
        // and a missing second entry makes the state "auth".
        String email = parameters != null && parameters.length > 0
                ? parameters[0] : "";
        String state = parameters != null && parameters.length > 1
                ? parameters[1] : "auth";
        HashMap<String, String> params = new HashMap<>();
        params.put("response_type", "code");
        params.put("client_id", CLIENT_ID);
        params.put("redirect_uri", REDIRECT_URI);
        params.put("login_hint", email);
        params.put("state", state);
        return params;
    }

    @Override
    public AuthResult exchangeCode(Object... parameters) {
        // Needs at least four String arguments, in the order: code, the caller's email, the PKCE
        // code verifier, then the scope. Fewer gives null, and a non-String in any of these slots
        // throws ClassCastException.
        if (parameters == null || parameters.length < 4) {
            return null;
        }
        String code = (String) parameters[0];
        String email = (String) parameters[1];
        String codeVerifier = (String) parameters[2];
        String scope = (String) parameters[3];
        final HttpRequest request = new HttpRequest();
        request.setUrl(AbsOAuth2Provider.endpoint(EXCHANGE_CODE_URL));
        request.setMethod(HttpRequest.HttpMethod.POST);
        request.setBodyFormat(HttpRequest.BodyFormat.URL_ENCODED);
        // Sets the timeouts and, when the session asks for one, the proxy, before the body
        // parameters are added.
        configureConnection(request);
        request.addBodyParam("grant_type", "authorization_code")
                .addBodyParam("client_id", CLIENT_ID)
                .addBodyParam("redirect_uri", REDIRECT_URI)
                .addBodyParam("code", code)
                .addBodyParam("code_verifier", codeVerifier)
                .addBodyParam("scope", scope);
        // A new handler per call holds the parsed token for this request only.
        TokenFetcher tokenFetcher = new TokenFetcher();
        request.setListener(tokenFetcher);
        request.execute();
        AuthResult result;
        // Null covers both a failed token request and a token whose owner address can't be
        // resolved; no exception reaches the caller.
        if (request.isSuccess()) {
            result = tokenFetcher.getResult();
            // The address that resolveEmail returns replaces whatever address the caller passed
            // in.
            String resolvedEmail = resolveEmail(result.accessToken, email);
            if (!TextUtils2.isEmpty(resolvedEmail)) {
                result.setEmails(resolvedEmail);
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Returns the caller's address only if the profile lists it exactly, since the list's contains
     * is case-sensitive; otherwise it returns the first listed address. For example, hint A with a
     * profile listing B and C returns B. Returns null when the access token is empty or the
     * request fails.
     */
    private String resolveEmail(String accessToken, String email) {
        if (TextUtils2.isEmpty(accessToken)) {
            return null;
        }
        String requestUrl = AbsOAuth2Provider.endpoint(GET_EMAIL_URL + accessToken);
        if (Logger2.DEBUG) Logger2.debug(TAG, "Get google email url: " + GET_EMAIL_URL);
        HttpRequest request = new HttpRequest();
        request.setUrl(requestUrl);
        request.setMethod(HttpRequest.HttpMethod.GET);
        request.setConnectTimeout(HTTP_TIMEOUT);
        request.setReadTimeout(HTTP_TIMEOUT);
        EmailFetcher emailFetcher = new EmailFetcher();
        request.setListener(emailFetcher);
        request.execute();
        if (request.isSuccess()) {
            List<String> emails = emailFetcher.getEmails();
            if (!emails.contains(email)) {
                email = emails.get(0);
            }
            return email;
        } else {
            return null;
        }
    }

    @Override
    public AuthResult refreshAccessToken(String... arguments) throws StorageException, RemoteException2 {
        // No arguments gives null, but a null first argument throws StorageException.
        if (arguments == null || arguments.length < 1) {
            return null;
        }
        String refreshToken = arguments[0];
        if (refreshToken == null) {
            throw new StorageException("OAuth refresh token failed - refresh token is null.");
        }
        HttpRequest request = new HttpRequest();
        request.setUrl(AbsOAuth2Provider.endpoint(TOKEN_REFRESH_URL));
        request.setMethod(HttpRequest.HttpMethod.POST);
        request.setBodyFormat(HttpRequest.BodyFormat.URL_ENCODED);
        configureConnection(request);
        request.addBodyParam("refresh_token", refreshToken)
                .addBodyParam("client_id", CLIENT_ID)
                .addBodyParam("redirect_uri", REDIRECT_URI)
                .addBodyParam("grant_type", "refresh_token");
        // The refreshed result carries no emails, and its refresh token may come back empty when
        // the reply omits one.
        AuthResult result = null;
        TokenFetcher tokenFetcher = new TokenFetcher();
        request.setListener(tokenFetcher);
        request.execute();
        if (request.isSuccess()) {
            result = tokenFetcher.getResult();
        } else if (tokenFetcher.getStatusCode() == 400
                || tokenFetcher.getStatusCode() == 401) {
            throw new StorageException("OAuth refresh token failed: " + tokenFetcher.getErrorMessage());
        } else {
            throw new RemoteException2("Connect remote server failed", request.getException());
        }
        return result;
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public OAuthSession getSession() {
        return session;
    }

    @Override
    public Protocol getProtocol() {
        return Protocol.IMAP;
    }

    /**
     * Always sets both timeouts. The proxy is applied only when a session exists and uses one, so
     * requests made before initialize connect directly.
     */
    private void configureConnection(HttpRequest request) {
        request.setConnectTimeout(HTTP_TIMEOUT);
        request.setReadTimeout(HTTP_TIMEOUT);
        if (session != null && session.usesProxy()) {
            OAuthSession.ProxyAddress proxy = session.getProxyAddress();
            request.setProxy(proxy.getHost(), proxy.getPort());
            if (Logger2.VERBOSE) Logger2.verbose(TAG, "Set http proxy : %s", proxy);
        }
    }

    /**
     * Handler for token replies. onResponse stores the parsed AuthResult and reports success only
     * when parsing produced one. onError keeps the HTTP status and error body so
     * refreshAccessToken can choose which exception to throw.
     */
    private class TokenFetcher implements HttpRequest.ResponseHandler {
        int statusCode;
        String errorMessage;
        private AuthResult result;

        AuthResult getResult() {
            return result;
        }

        int getStatusCode() {
            return statusCode;
        }

        String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public boolean onResponse(HttpURLConnection connect) {
            // Parse errors, including a missing required field, are logged and swallowed. result
            // then stays null and the method returns false.
            try {
                result = parseResult(connect.getInputStream());
                if (Logger2.DEBUG) Logger2.debug(TAG, result == null ? "null" : "AuthResult received, expires in seconds >>> " + result.expiresIn);
            } catch (Exception e) {
                Logger2.error(TAG, e, e.getMessage());
            }
            return result != null;
        }

        @Override
        public void onError(HttpRequest.HttpError e) {
            // Reading the error body can fail on its own; errorMessage then stays null, but the
            // status code is still kept.
            if (e != null) {
                statusCode = e.statusCode;
                if (e.errorStream != null) {
                    try {
                        errorMessage = IOUtils.toString(e.errorStream);
                    } catch (Exception e1) {
                        Logger2.error(TAG, e1, e1.getMessage());
                    }
                }
                Logger2.warn(TAG, "oauth token request error : %d %s", statusCode, errorMessage);
            }
        }

        /**
         * access_token, expires_in and token_type are required, and getString or getInt throws
         * JSONException when one is absent. refresh_token is optional. The stream is closed on
         * every path, and close errors are ignored.
         */
        private AuthResult parseResult(InputStream inputStream) throws IOException, JSONException {
            if (inputStream == null) {
                return null;
            }
            try {
                String response = IOUtils.toString(inputStream);
                JSONObject jsonObject = new JSONObject(response);
                String accessToken = jsonObject.getString("access_token");
                int expiresIn = jsonObject.getInt("expires_in");
                String tokenType = jsonObject.getString("token_type");
                String refreshToken = jsonObject.optString("refresh_token");
                return new AuthResult(accessToken, refreshToken, expiresIn, tokenType);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                    }
                }
            }
        }
    }

    /**
     * Handler for the profile request. It reports success only when at least one non-empty address
     * was parsed.
     */
    private class EmailFetcher implements HttpRequest.ResponseHandler {
        private List<String> emails;

        List<String> getEmails() {
            return emails;
        }

        @Override
        public boolean onResponse(HttpURLConnection connect) {
            try {
                emails = parseEmails(connect.getInputStream());
                return emails != null && emails.size() > 0;
            } catch (Exception e) {
                Logger2.error(TAG, e, "Get email failed.");
            }
            return false;
        }

        @Override
        public void onError(HttpRequest.HttpError e) {
            if (e != null) {
                String error = null;
                if (e.errorStream != null) {
                    try {
                        error = IOUtils.toString(e.errorStream);
                    } catch (Exception e1) {
                        Logger2.error(TAG, e1, e1.getMessage());
                    }
                }
                Logger2.warn(TAG, "get email request error : %d %s", e.statusCode, error);
            }
        }

        /**
         * Reads the value field of each object in the emails array and skips entries whose value
         * is missing or empty. A reply without an emails array throws JSONException, which
         * onResponse logs and turns into false.
         */
        private List<String> parseEmails(InputStream inputStream) throws IOException, JSONException {
            if (inputStream == null) {
                return null;
            }
            try {
                String response = IOUtils.toString(inputStream);
                JSONObject jsonObject = new JSONObject(response);
                JSONArray emailArray = jsonObject.getJSONArray("emails");
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < emailArray.length(); i++) {
                    String emailValue = emailArray.getJSONObject(i).optString("value");
                    if (!TextUtils2.isEmpty(emailValue)) {
                        list.add(emailValue);
                    }
                }
                return list;
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }
    }
}

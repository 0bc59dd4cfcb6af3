/*
 * Builds the browser authorization URI for each supported OAuth provider and turns the values that
 * come back into a token exchange. There is one nested subclass per provider, and each shares a
 * client id, a provider singleton and a random state token. Every subclass starts from the
 * provider's auth URL, appends the provider's own parameter map and then its own extra parameters,
 * and logs the finished URI when logging is on. The state token created at construction is what
 * validateState later compares with the redirect's state. saveState and restoreState carry that
 * token, and for Google also the code verifier, across a Bundle, so that a recreated request can
 * still match its response.
 */
package com.eldaren.email.ui.setup.oauth;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.account.Account2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.oauth.AuthResult;
import com.eldaren.email.oauth.GoogleAuthenticator;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.oauth.OAuthSession;
import com.eldaren.email.oauth.Office365Authenticator;
import com.eldaren.email.oauth.OutlookOAuthProvider;
import com.eldaren.email.oauth.YahooOAuthProvider;

import java.security.SecureRandom;
import java.util.Map;

 /**
  * The constructor is private, so only the provider classes nested in this type can extend it.
  */
 abstract class AuthorizationRequest {
     protected String clientId;
     protected OAuthAuthenticator provider;
     /**
      * Random per-request value that is sent in the auth URI and expected back unchanged in the
      * redirect; only restoreState replaces it after construction.
      */
     protected String stateToken;

     private AuthorizationRequest(String clientId, OAuthAuthenticator provider){
         this.clientId = clientId;
         this.provider = provider;
         // Generated once here, so repeated buildAuthUri calls reuse the same value until
         // restoreState replaces it.
         this.stateToken = generateState();
     }

     String getProviderId() {
         return OAuthLoginActivity.getLoginTag(provider);
     }

     int getRequestCode(){
         return OAuthLoginActivity.getAuthenticateErrorMessage(provider);
     }

     OAuthSession getConfig(){
         return provider.getSession();
     }

     String getClientId() {
        return clientId;
     }

     String getStateToken() {
         return stateToken;
     }

     abstract Uri buildAuthUri();
     /**
      * Every subclass returns null unless it is given at least two strings; the first two are
      * passed to the provider's exchangeCode in that order.
      */
     abstract AuthResult createTokenRequest(String ... requests);

     /**
      * A null state from the response returns false, since String.equals(null) is false. A
      * mismatch also returns false, including the case where restoreState had to generate a fresh
      * token.
      */
     boolean validateState(String state) {
        return stateToken != null && stateToken.equals(state);
     }

    private static String STATE_KEY = "state";

    /**
     * Writes the token under "state" so that restoreState can read it back from the same Bundle.
     */
    void saveState(Bundle out) {
        if (stateToken != null) {
            out.putString(STATE_KEY, stateToken);
        }
    }

    /**
     * Expects the Bundle that saveState filled. If it holds no token, a new one is made, so a
     * response issued for an earlier URI will then fail validateState.
     */
    void restoreState(Bundle in) {
        stateToken = in.getString(STATE_KEY);
        if (stateToken == null) {
            stateToken = generateState();
        }
    }

    /**
     * Null values are skipped, so absent parameters are left out of the URI instead of appearing
     * as the text "null".
     */
    private static void appendParam(Uri.Builder uri, String key, Object value) {
        if (value != null && value.toString() != null) {
            uri.appendQueryParameter(key, value.toString());
        }
    }


    /**
     * Encodes 16 random bytes as URL-safe Base64 with no padding or line breaks. The result is a
     * 22-character token (five full 3-byte groups give 20 characters, and the last byte gives 2
     * more) that can sit in a query string unchanged.
     */
    private static String generateState() {
        final SecureRandom sr = new SecureRandom();
        byte[] buf = new byte[16];
        sr.nextBytes(buf);

        return Base64.encodeToString(buf, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }


    static class OutlookAuthRequest extends AuthorizationRequest {

        /**
         * Optional account whose token is passed as the third argument to exchangeCode; with no
         * account, null is passed instead.
         */
        private Account2 session;

        OutlookAuthRequest(String clientId, Account2 session) {
            super(clientId, OutlookOAuthProvider.getInstance());
            this.session = session;
        }

        @Override
        public Uri buildAuthUri() {
            // buildUpon keeps any query already present in the provider's auth URL, and the
            // parameters below are appended after it.
            Uri.Builder uri = Uri.parse(provider.getAuthUrl()).buildUpon();
            final Map<String, String> authParams = provider.buildAuthParams(clientId, stateToken);
            if (authParams != null) {
                for (final Map.Entry<String, String> entry : authParams.entrySet()) {
                    appendParam(uri, entry.getKey(), entry.getValue());
                }
            }
            // The Outlook request adds a display value and the current locale after the provider's
            // map, so these follow any same-named entries from the map.
            appendParam(uri, "display", "touch");
            appendParam(uri, "locale", AppRuntime.getLocale().toString());
            final Uri authUri = uri.build();
            if (Logger2.LOGGING_ENABLED) {
                Logger2.log("AuthorizationRequest", "outlook auth uri = %s", authUri.toString());
            }
            return authUri;
        }

        @Override
        AuthResult createTokenRequest(String... requests) {
            AuthResult result = null;
            if (requests !=null && requests.length >= 2) {
                Object extra = null;
                if (session != null) {
                    extra = session.getToken();
                }
                result = provider.exchangeCode(requests[0], requests[1], extra);
            }
            return result;
        }
    }

    static class YahooAuthRequest extends AuthorizationRequest {

        YahooAuthRequest(String clientId) {
            super(clientId, YahooOAuthProvider.getInstance());
        }

        @Override
        public Uri buildAuthUri() {
            Uri.Builder uri = Uri.parse(provider.getAuthUrl()).buildUpon();
            final Map<String, String> authParams = provider.buildAuthParams(clientId, stateToken);
            if (authParams != null) {
                for (final Map.Entry<String, String> entry : authParams.entrySet()) {
                    appendParam(uri, entry.getKey(), entry.getValue());
                }
            }
            // The Yahoo request adds only a language code after the provider's parameter map.
            appendParam(uri, "language", AppRuntime.getLanguageCode());
            final Uri authUri = uri.build();
            if (Logger2.LOGGING_ENABLED) {
                Logger2.log("AuthorizationRequest", "yahoo auth uri = %s", authUri.toString());
            }
            return authUri;
        }

        @Override
        AuthResult createTokenRequest(String... requests) {
            AuthResult result = null;
            if (requests !=null && requests.length >= 2) {
                result = provider.exchangeCode(requests[0], requests[1]);
            }
            return result;
        }
    }

    static class GoogleAuthRequest extends AuthorizationRequest {

        /**
         * Computed once from the masks and reused in both the auth URI and the token exchange, so
         * the two always name the same scopes.
         */
        private String scope;
        /**
         * Kept for the token exchange and saved across recreation. When it is null, no code
         * challenge is sent and exchangeCode receives null.
         */
        private String codeVerifier;


        private String codeChallenge;
        private String codeChallengeMethod;

        GoogleAuthRequest(String clientId, int protocolMask, int statusMask) {
            super(clientId, GoogleAuthenticator.getInstance());
            scope = provider.buildScopes(protocolMask, statusMask);

            final String verifier = RootManager.generateCodeVerifier();
            if (verifier != null) {
                try {
                    // checkCodeVerifier runs before any field is assigned, so a rejected verifier
                    // leaves all three challenge fields null.
                    RootManager.checkCodeVerifier(verifier);
                    codeVerifier = verifier;
                    codeChallenge = RootManager.deriveCodeChallenge(verifier);
                    codeChallengeMethod = RootManager.getCodeChallengeMethod();
                } catch (IllegalArgumentException e) {
                    // invalid verifier: the request goes without a code challenge
                }
            } else {
                codeChallenge = null;
                codeVerifier = null;
                codeChallengeMethod = null;
            }
        }

        @Override
        public Uri buildAuthUri() {
            Uri.Builder uri = Uri.parse(provider.getAuthUrl()).buildUpon();
            final Map<String, String> authParams = provider.buildAuthParams(clientId, stateToken);
            if (authParams != null) {
                for (final Map.Entry<String, String> entry : authParams.entrySet()) {
                    appendParam(uri, entry.getKey(), entry.getValue());
                }
            }
            // The Google request adds the language code and the scope computed in the constructor
            // after the provider's map.
            appendParam(uri, "hl", AppRuntime.getLanguageCode());
            appendParam(uri, "scope", scope);
            // The challenge pair is added only when a verifier exists. That matches
            // createTokenRequest: a request sent without a challenge also exchanges without a
            // verifier.
            if (codeVerifier != null) {
                appendParam(uri, "code_challenge", codeChallenge);
                appendParam(uri, "code_challenge_method", codeChallengeMethod);
            }
            final Uri authUri = uri.build();
            if (Logger2.LOGGING_ENABLED) {
                Logger2.log("AuthorizationRequest", "google auth uri = %s", authUri.toString());
            }
            return authUri;
        }

        @Override
        AuthResult createTokenRequest(String... requests) {
            AuthResult result = null;
            if (requests !=null && requests.length >= 2) {
                // Passes the verifier, possibly null, and the same scope that went into the auth
                // URI.
                result = provider.exchangeCode(requests[0], requests[1], codeVerifier, scope);
            }
            return result;
        }

        private static String CODE_VERIFIER_KEY = "code_verifier";

        @Override
        void saveState(Bundle out) {
            // Calls super first so that the state token is saved alongside the verifier.
            super.saveState(out);
            if (codeVerifier != null) {
                out.putString(CODE_VERIFIER_KEY, codeVerifier);
            }
        }

        @Override
        void restoreState(Bundle in) {
            super.restoreState(in);
            // Takes the verifier from the Bundle when one was saved; otherwise it generates and
            // checks a new one exactly as the constructor does.
            codeVerifier = in.getString(CODE_VERIFIER_KEY);
            if (codeVerifier == null) {
                final String verifier = RootManager.generateCodeVerifier();
                if (verifier != null) {
                    try {
                        RootManager.checkCodeVerifier(verifier);
                        codeVerifier = verifier;
                        codeChallenge = RootManager.deriveCodeChallenge(verifier);
                        codeChallengeMethod = RootManager.getCodeChallengeMethod();
                    } catch (IllegalArgumentException e) {
                        // invalid verifier: the request goes without a code challenge
                    }
                } else {
                    codeChallenge = null;
                    codeVerifier = null;
                    codeChallengeMethod = null;
                }
            }
        }
    }

    static class Office365AuthRequest extends AuthorizationRequest {


        Office365AuthRequest(String clientId) {
            super(clientId, Office365Authenticator.getInstance());
        }

        @Override
        public Uri buildAuthUri() {
            final Uri.Builder uri = Uri.parse(provider.getAuthUrl()).buildUpon();
            // The Office 365 request sends only what the provider's own parameter map supplies.
            final Map<String, String> authParams = provider.buildAuthParams(clientId, stateToken);
            if (authParams != null) {
                for (final Map.Entry<String, String> entry : authParams.entrySet()) {
                    appendParam(uri, entry.getKey(), entry.getValue());
                }
            }
            final Uri authUri = uri.build();
            if (Logger2.LOGGING_ENABLED) {
                Logger2.log("AuthorizationRequest", "office365 auth uri = %s", authUri.toString());
            }
            return authUri;
        }

        @Override
        AuthResult createTokenRequest(String... requests) {
            AuthResult result = null;
            if (requests != null && requests.length >= 2) {
                result = provider.exchangeCode(requests[0], requests[1]);
            }
            return result;
        }
    }
}

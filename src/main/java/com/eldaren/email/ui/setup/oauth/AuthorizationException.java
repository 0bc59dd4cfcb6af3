/*
 * Carries an OAuth authorization error between components. fromUri reads the three parameters off
 * the redirect; toIntent writes them into one JSON string extra, and fromIntent builds a new
 * instance from that extra. Any of the three fields may be null.
 */
package com.eldaren.email.ui.setup.oauth;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error of an OAuth redirect (the error, error_description and error_uri parameters of RFC 6749
 * section 4.1.2.1), passed between components as one JSON string extra like
 * AuthorizationResponse.
 */
class AuthorizationException extends Exception {
    /**
     * Each field may be null, because getQueryParameter returns null for a parameter that is
     * absent.
     */
    private final String error;
    private final String errorDescription;
    private final String errorUri;

    /**
     * Errors found on this side, not sent by the provider.
     */
    static final class Reasons {
        static final AuthorizationException STATE_MISMATCH =
                new AuthorizationException("state_mismatch", "Response state param did not match request state", null);

        private Reasons() {
        }
    }

    AuthorizationException(final String error, final String errorDescription, final String errorUri) {
        // Example: "access_denied" with description "User denied" gives the message
        // "access_denied: User denied"; without a description the message is just "access_denied".
        super(errorDescription != null ? error + ": " + errorDescription : error);
        this.error = error;
        this.errorDescription = errorDescription;
        this.errorUri = errorUri;
    }

    static AuthorizationException fromUri(final Uri redirectUri) {
        return new AuthorizationException(redirectUri.getQueryParameter("error"),
                redirectUri.getQueryParameter("error_description"),
                redirectUri.getQueryParameter("error_uri"));
    }

    /**
     * Returns null when the intent carries no exception.
     */
    static AuthorizationException fromIntent(final Intent data) {
        AuthorizationException exception = null;
        // Without the extra the result is null; a present but malformed extra throws
        // IllegalArgumentException instead.
        if (data != null && data.hasExtra(EXCEPTION_EXTRA)) {
            try {
                final JSONObject json = new JSONObject(data.getStringExtra(EXCEPTION_EXTRA));
                // Passing null as the fallback keeps keys that toIntent left out as null fields.
                exception = new AuthorizationException(json.optString("error", null),
                        json.optString("error_description", null), json.optString("error_uri", null));
            } catch (JSONException e) {
                throw new IllegalArgumentException("Intent contains malformed auth exception", e);
            }
        }
        return exception;
    }

    Intent toIntent() {
        final Intent intent = new Intent();
        final JSONObject json = new JSONObject();
        try {
            // Null fields are left out of the JSON.
            if (error != null) {
                json.put("error", error);
            }
            if (errorDescription != null) {
                json.put("error_description", errorDescription);
            }
            if (errorUri != null) {
                json.put("error_uri", errorUri);
            }
        } catch (JSONException e) {
        }
        // Even with all three fields null, "{}" is written, so fromIntent then returns an instance
        // with null fields rather than null.
        intent.putExtra(EXCEPTION_EXTRA, json.toString());
        return intent;
    }

    private static final String EXCEPTION_EXTRA = "com.eldaren.email.ui.setup.oauth.AuthorizationException";
}

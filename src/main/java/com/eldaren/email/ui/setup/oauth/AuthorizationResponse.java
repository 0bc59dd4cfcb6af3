/*
 * Carries the state and code from an OAuth redirect URI between components by packing them as a
 * JSON string inside an Intent extra. toIntent and fromIntent are the two ends of that round trip.
 */
package com.eldaren.email.ui.setup.oauth;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

class AuthorizationResponse {
    private final String state;
    private final String code;

    /**
     * A query parameter missing from the redirect leaves its field null.
     */
    AuthorizationResponse(final Uri authUri) {
        state = authUri.getQueryParameter("state");
        code = authUri.getQueryParameter("code");
    }

    private AuthorizationResponse(final String state, final String code) {
        this.state = state;
        this.code = code;
    }

    String getState() {
        return state;
    }

    String getCode() {
        return code;
    }

    Intent toIntent() {
        final Intent intent = new Intent();
        intent.putExtra(RESPONSE_EXTRA, toJson().toString());
        return intent;
    }

    /**
     * Returns null when the Intent lacks the extra, and throws IllegalArgumentException when the
     * stored JSON cannot be parsed.
     */
    static AuthorizationResponse fromIntent(final Intent data) {
        AuthorizationResponse response = null;
        if (data.hasExtra(RESPONSE_EXTRA)) {
            try {
                final JSONObject json = new JSONObject(data.getStringExtra(RESPONSE_EXTRA));
                response = fromJson(json);
            } catch (JSONException e) {
                throw new IllegalArgumentException("Intent contains malformed auth response", e);
            }
        }
        return response;
    }

    /**
     * Null fields are omitted from the JSON rather than written as JSON null.
     */
    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (state != null) {
                json.put("state", state);
            }
            if (code != null) {
                json.put("code", code);
            }
        } catch (JSONException e) {
        }
        return json;
    }

    private static AuthorizationResponse fromJson(final JSONObject json) {
        // optString yields an empty string for a missing key. So a field that was null before
        // toIntent comes back as "" rather than null.
        final String state = json.optString("state");
        final String code = json.optString("code");
        return new AuthorizationResponse(state, code);
    }

    private static final String RESPONSE_EXTRA = "com.eldaren.email.ui.setup.oauth.AuthorizationResponse";
}

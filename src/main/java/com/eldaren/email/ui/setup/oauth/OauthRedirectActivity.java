/*
 * Receives the OAuth redirect URI, hands it to OAuthLoginActivity through createRedirectIntent,
 * and finishes at once with no transition, so the login activity simply resumes with the redirect
 * data.
 */
package com.eldaren.email.ui.setup.oauth;

import android.app.Activity;
import android.os.Bundle;

import com.eldaren.email.log.Logger2;

public class OauthRedirectActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger2.DEBUG) {
            Logger2.debug("OauthRedirectActivity", "google redirect uri = %s", getIntent().getData());
        }
        startActivity(OAuthLoginActivity.createRedirectIntent(this, getIntent().getData()));
        finish();
        overridePendingTransition(0, 0);
    }
}

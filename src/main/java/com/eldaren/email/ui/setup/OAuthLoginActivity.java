/*
 * Runs a web OAuth login for a Yahoo or Google mail account and returns the resulting token to the
 * calling activity. The email, provider domain and scope come from the starting intent
 * (handleIntent) or from saved state (restoreState). The domain is matched against each provider's
 * domain to pick the provider object and the analytics page name. The WebLoginFragment reads these
 * values back through getOAuthProvider, getOAuthScope and getEmail. When it reports back through
 * onAuthResult, the activity sets an OK or CANCELED result and finishes. Start, success, failure
 * and cancel events are logged under the provider's name.
 */
package com.eldaren.email.ui.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.eldaren.himail.R;

import com.eldaren.email.model.oauth.OAuthProvider;
import com.eldaren.email.oauth.GoogleOAuth;
import com.eldaren.email.oauth.YahooOAuth;
import com.eldaren.email.ui.Analytics;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.util.view.ViewUtil;

public class OAuthLoginActivity extends BaseActivity implements WebLoginFragment.Callback {

    public static String EXTRA_EMAIL = "email";
    public static String EXTRA_DOMAIN = "domain";
    public static String EXTRA_OAUTH_SCOPE = "oAuthScope";
    public static String EXTRA_AUTH_TOKEN = "authToken";

    private WebLoginFragment webLoginFragment;

    private String userEmail;
    private OAuthProvider account;
    private int scope;

    private String trackName;

    public OAuthLoginActivity() {
        super();
        activityTag = "OAU";
    }

    @Override
    public OAuthProvider getOAuthProvider() {
        return account;
    }

    @Override
    public int getOAuthScope() {
        return scope;
    }

    @Override
    protected void restoreState(Bundle extras) {
        // Mirrors handleIntent. A domain that matches neither provider leaves account and
        // trackName unset, so the analytics calls guarded by account are skipped.
        this.userEmail = extras.getString(EXTRA_EMAIL,  null);
        String domain = extras.getString(EXTRA_DOMAIN);
        if (YahooOAuth.getInstance().getDomain().equals(domain)) {
            this.account = YahooOAuth.getInstance();
            trackName = "YahooLogin";
        } else if (GoogleOAuth.getInstance().getDomain().equals(domain)) {
            this.account = GoogleOAuth.getInstance();
            trackName = "GoogleLogin";
        }
        // -1 is the value used when no scope was supplied, the same default handleIntent uses.
        this.scope = extras.getInt(EXTRA_OAUTH_SCOPE, -1);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof WebLoginFragment) {
            // Keeps the fragment reference in step with the fragment actually attached, including
            // one the framework attaches itself rather than the one created in setupViews.
            this.webLoginFragment = (WebLoginFragment) fragment;
        }
        super.onAttachFragment(fragment);
    }

    @Override
    public void onAuthResult(OAuthProvider.Token auth) {
        // A non-null token means success: it goes back with RESULT_OK. A null token shows a
        // provider-specific toast and returns RESULT_CANCELED. Both paths attach the activity
        // track and finish.
        if (auth != null) {
            Intent result = new Intent();
            result.putExtra(EXTRA_AUTH_TOKEN, auth);
            result.putExtra("activityTrack", getActivityTrack());
            setResult(Activity.RESULT_OK, result);
            if (this.account != null) {
                Analytics.onEvent(this, this.account.getName(), "login_success");
            }
        } else {
            if (this.account instanceof GoogleOAuth) {
                ToastManager.showToast(R.string.gmail_authenticate_error_message);
            } else if (this.account instanceof YahooOAuth) {
                ToastManager.showToast(R.string.yahoo_authenticate_error_message);
            }
            Intent result = new Intent();
            result.putExtra("activityTrack", getActivityTrack());
            setResult(Activity.RESULT_CANCELED, result);
            if (this.account != null) {
                Analytics.onEvent(this, this.account.getName(), "login_failure");
            }
        }
        finish();
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putString(EXTRA_EMAIL, this.userEmail);
        // Only the domain is saved, not the provider object, because restoreState resolves the
        // provider again from the domain.
        outState.putString(EXTRA_DOMAIN, this.account != null ? this.account.getDomain() : null);
        outState.putInt(EXTRA_OAUTH_SCOPE, this.scope);
    }

    @Override
    protected void handleIntent(Intent startingIntent) {
        this.userEmail = startingIntent.getStringExtra(EXTRA_EMAIL);
        this.scope = startingIntent.getIntExtra(EXTRA_OAUTH_SCOPE, -1);
        String domain = startingIntent.getStringExtra(EXTRA_DOMAIN);

        if (YahooOAuth.getInstance().getDomain().equals(domain)) {
            this.account = YahooOAuth.getInstance();
            trackName = "YahooLogin";
        } else if (GoogleOAuth.getInstance().getDomain().equals(domain)) {
            this.account = GoogleOAuth.getInstance();
            trackName = "GoogleLogin";
        }
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.activity_web_login);
        ViewUtil.setStatusBarColor(this, -1);
    }

    @Override
    protected void setupViews() {
        webLoginFragment = new WebLoginFragment();
        // The fragment is created here and its header is applied to the activity once it has been
        // added.
        addFragment(R.id.fragment_placeholder, webLoginFragment, null, false);
        applyHeader(webLoginFragment.getHeader());

        if (account != null) {
            Analytics.onEvent(this, account.getName(), "login_web_start");
        }
    }

    @Override
    protected void onSetupFinished() {
    }

    @Override
    public String getEmail() {
        // Callers get an empty string rather than null when no email was supplied.
        if (this.userEmail == null) {
            return "";
        }
        return this.userEmail;
    }

    @Override
    public void onBackPressed() {
        // Stops any in-progress page load in the web fragment before the default back handling
        // closes the activity, then records the cancel.
        webLoginFragment.stopLoading();
        if (account != null) {
            Analytics.onEvent(this, account.getName(), "login_cancel");
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Page timing is paired with onResume and uses the trackName chosen from the domain.
        Analytics.onPageEnd(this, trackName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onPageStart(this, trackName);
    }
}

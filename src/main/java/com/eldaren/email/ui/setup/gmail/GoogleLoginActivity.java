/*
 * Hosts the Google sign-in fragment and turns its outcome into this activity's result. The email
 * from the launching intent is kept across recreation through saveState and restoreState, and the
 * fragment reads it through getEmail. onLoginResult returns the auth result under EXTRA_AUTH_TOKEN
 * with RESULT_OK, or shows a toast and returns RESULT_CANCELED when it is null, then finishes.
 * Page visibility, success, failure and back presses are reported to the statistics helper.
 */
package com.eldaren.email.ui.setup.gmail;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.eldaren.email.R;
import com.eldaren.email.oauth.IOAuthAuthenticator;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.utils.common.ToastManager;

public class GoogleLoginActivity extends BaseActivity implements GoogleLoginFragment.GoogleLoginDelegate {
    public static String EXTRA_EMAIL = "email";
    public static String EXTRA_AUTH_TOKEN = "authToken";
    private String email;
    private GoogleLoginFragment loginFragment;

    @Override
    protected void initView() {
        setContentView(R.layout.gmail_login_layout);
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        email = intent.getStringExtra(EXTRA_EMAIL);
    }

    @Override
    protected void initFragment() {
        loginFragment = new GoogleLoginFragment();
        addFragment(R.id.google_login_fragment, loginFragment, null, false);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof GoogleLoginFragment) {
            // Keeps loginFragment pointing at the instance actually attached, not only the one
            // made in initFragment, so onBackPressed reaches the live fragment.
            loginFragment = ((GoogleLoginFragment) fragment);
        }
        super.onAttachFragment(fragment);
    }

    @Override
    protected void onSetupComplete() {
    }

    @Override
    protected void restoreState(Bundle instanceState) {
        email = instanceState.getString(EXTRA_EMAIL, null);
    }

    @Override
    protected void saveState(Bundle state) {
        state.putString(EXTRA_EMAIL, email);
    }

    @Override
    public void onLoginResult(IOAuthAuthenticator.AuthResult authResult) {
        // A null result covers both an error redirect and a redirect without a code; either way
        // the activity closes.
        if (authResult != null) {
            Intent result = new Intent();
            result.putExtra(GoogleLoginActivity.EXTRA_AUTH_TOKEN, authResult);
            setResult(RESULT_OK, result);
            UmengStatistics.onEvent(this, "gmail_login_success");
        } else {
            ToastManager.show(R.string.google_login_failed);
            setResult(RESULT_CANCELED);
            UmengStatistics.onEvent(this, "gmail_login_failure");
        }
        finish();
    }

    @Override
    public String getEmail() {
        // Returns an empty string rather than null, so the fragment always has a string to put
        // into the authorization URI.
        return email == null ? "" : email;
    }

    @Override
    public void onBackPressed() {
        // The fragment clears its WebView proxy before the default back handling finishes the
        // activity; its boolean return is ignored here.
        loginFragment.onBackPressed();
        UmengStatistics.onEvent(this, "gmail_login_cancel");
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengStatistics.onPageEnd("GoogleLogin");
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmengStatistics.onPageStart("GoogleLogin");
    }
}

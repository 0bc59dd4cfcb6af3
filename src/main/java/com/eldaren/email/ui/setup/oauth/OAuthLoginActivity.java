/*
 * Runs an OAuth sign-in for one of four providers and hands the result back to SetupActivity.
 * readState takes the email, provider class, scope, config and browser-launched flag from the
 * launch extras or saved state, and builds the provider's AuthorizationRequest. Yahoo always uses
 * the embedded OAuthWebFragment path; for the other providers, loadData switches to that path when
 * no preferred Custom Tabs browser is found. Otherwise onResume opens the authorization URI in the
 * browser once. The redirect returns through OauthRedirectActivity as a new intent, and
 * handleRedirect checks the state token and exchanges the code on a background task. Results go
 * through onAuthResult or finishAndExit, which finish this activity and start SetupActivity with a
 * token or with null.
 */
package com.eldaren.email.ui.setup.oauth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;

import cn.eldaren.himail.R;

import com.eldaren.email.account.Account2;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.registry.AccountLookup;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.oauth.AuthResult;
import com.eldaren.email.oauth.GoogleAuthenticator;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.oauth.Office365Authenticator;
import com.eldaren.email.oauth.OutlookOAuthProvider;
import com.eldaren.email.oauth.YahooOAuthProvider;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.dialog.ProgressDialog;
import com.eldaren.email.ui.setup.SetupActivity;
import com.eldaren.email.accountsetup.AccountHelper;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.ActivityTask;
import com.eldaren.email.helper.ToastManager;

import java.io.Serializable;

public class OAuthLoginActivity extends BaseActivity implements OAuthWebFragment.OAuthHost {
    private String email;
    private Class<? extends OAuthAuthenticator> authenticatorClass;
    private int oAuthScope;
    /**
     * Makes sure a redirect is posted to handleRedirect only once, even if onResume runs again
     * while the intent still carries the data.
     */
    private boolean redirectPosted = false;
    /**
     * When true, the embedded web fragment drives the login and both loadData and onResume skip
     * the browser flow.
     */
    private boolean directLogin;
    private OAuthWebFragment webLoginFragment;

    private SignedPackageInfo customTabsInfo;
    /**
     * Kept across recreation by saveState, so the browser is not opened a second time. Once it is
     * true, a resume without redirect data ends the login.
     */
    private boolean authorizationStarted = false;
    private Account2 config;
    /**
     * Built in readState for the chosen provider. It supplies the authorization URI, the state
     * token, the token exchange and the provider id.
     */
    private AuthorizationRequest authenticator;
    private String loginTag;

    public OAuthLoginActivity(){
        className = "OAU";
    }

    /**
     * The provider is passed as a Class, which is Serializable. readState compares it against the
     * four known classes, and any other class leaves authenticator null.
     */
    public static Intent createLoginIntent(Context context, String email,
            Class<? extends OAuthAuthenticator> authenticatorClass, int oAuthScope, Account2 config) {
        Intent intent = new Intent(context, OAuthLoginActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("authenticatorClass", authenticatorClass);
        intent.putExtra("oAuthScope", oAuthScope);
        intent.putExtra("config", config);
        intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        return intent;
    }

    /**
     * SINGLE_TOP together with CLEAR_TOP brings the running login instance to the front and
     * delivers the redirect to onNewIntent. That instance still holds its request and state token,
     * which a fresh instance would lack.
     */
    public static Intent createRedirectIntent(Context context, Uri data) {
        Intent intent = new Intent(context, OAuthLoginActivity.class);
        intent.setData(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Pre-connects to the preferred browser's Custom Tabs service. Any Throwable is logged and
     * swallowed, so warming up never fails the caller.
     */
    public static void warmUpCustomTabs(Context context) {
        try {
            SignedPackageInfo customTabInfo = BrowserLookup.findPreferredBrowser(context);
            if (customTabInfo != null && customTabInfo.preferred) {
                CustomTabsClient.connectAndInitialize(context, customTabInfo.packageName);
            }
        } catch (Throwable ex) {
            Logger2.error(Logger2.LogCategory.LOGIN, ex, ex.getMessage());
        }
    }

    /**
     * Returns a provider-specific string resource id, or 0 when the authenticator is none of the
     * four; null also gives 0, since instanceof on null is false.
     */
    public static int getAuthenticateErrorMessage(OAuthAuthenticator authenticator) {
        if (authenticator instanceof GoogleAuthenticator) {
            return R.string.gmail_authenticate_error_message;
        }

        if (authenticator instanceof YahooOAuthProvider) {
            return R.string.yahoo_authenticate_error_message;
        }

        if (authenticator instanceof OutlookOAuthProvider) {
            return R.string.outlook_authenticate_error_message;
        }

        if (authenticator instanceof Office365Authenticator) {
            return R.string.office365_authenticate_error_message;
        }
        return 0;
    }

    public static int getOauthRequiredMessage(OAuthAuthenticator authenticator) {
        if (authenticator instanceof GoogleAuthenticator) {
            return R.string.gmail_authenticate_error_message_oauth_required;
        }

        if (authenticator instanceof YahooOAuthProvider) {
            return R.string.yahoo_authenticate_error_message_oauth_required;
        }

        if (authenticator instanceof OutlookOAuthProvider) {
            return R.string.outlook_authenticate_error_message_oauth_required;
        }

        if (authenticator instanceof Office365Authenticator) {
            return R.string.office365_authenticate_error_message_oauth_required;
        }
        return 0;
    }

    /**
     * Only Google has this message; the scope argument does not affect the result.
     */
    public static int getIncAuthRequiredMessage(OAuthAuthenticator authenticator, int scope) {
        if (authenticator instanceof GoogleAuthenticator) {
            return R.string.gmail_authenticate_error_message_incAuth_required;
        } else {
            return 0;
        }
    }

    public static int getAuthenticateTerm(OAuthAuthenticator authenticator) {
        if (authenticator instanceof GoogleAuthenticator) {
            return R.string.gmail_authenticate_term;
        }

        if (authenticator instanceof YahooOAuthProvider) {
            return R.string.yahoo_authenticate_term;
        }

        if (authenticator instanceof OutlookOAuthProvider) {
            return R.string.outlook_authenticate_term;
        }

        if (authenticator instanceof Office365Authenticator) {
            return R.string.office365_authenticate_term;
        }
        return 0;
    }

    /**
     * Returns null for any authenticator other than the four known ones.
     */
    public static String getReauthTag(OAuthAuthenticator authenticator) {
        if (authenticator instanceof GoogleAuthenticator) {
            return "gmail_reauth";
        }

        if (authenticator instanceof YahooOAuthProvider) {
            return "yahoo_reauth";
        }

        if (authenticator instanceof OutlookOAuthProvider) {
            return "outlook_reauth";
        }

        if (authenticator instanceof Office365Authenticator) {
            return "office365_reauth";
        }
        return null;
    }

    public static String getLoginTag(OAuthAuthenticator authenticator) {
        if (authenticator instanceof GoogleAuthenticator) {
            return "gmail_login";
        }

        if (authenticator instanceof YahooOAuthProvider) {
            return "yahoo_login";
        }

        if (authenticator instanceof OutlookOAuthProvider) {
            return "outlook_login";
        }

        if (authenticator instanceof Office365Authenticator) {
            return "office365_login";
        }
        return null;
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_web_login);
    }

    /**
     * Replacing the intent matters because onResume and handleRedirect read getIntent().getData().
     * Without it they would see the original launch intent, which has no redirect URI.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        readState(extras);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        readState(savedInstanceState);
    }

    /**
     * A missing Bundle means nothing to log in with, so the login is reported as a failure right
     * away.
     */
    private void readState(Bundle extras) {
        if (extras == null) {
            onAuthResult(null);
            return;
        }

        email = extras.getString("email");
        // -1 when the launch did not specify a scope.
        oAuthScope = extras.getInt("oAuthScope", -1);

        Serializable authenticatorSerial = extras.getSerializable("authenticatorClass");
        if (authenticatorSerial instanceof Class) {
            authenticatorClass = (Class<OAuthAuthenticator>) authenticatorSerial;
        }

        Serializable configSerial = extras.getSerializable("config");
        if (configSerial instanceof Account2) {
            config = (Account2) configSerial;
        }

        // false when absent, as on a first launch from createLoginIntent.
        authorizationStarted = extras.getBoolean("authorizationStarted");
        if (YahooOAuthProvider.class.equals(authenticatorClass)) {
            authenticator = new AuthorizationRequest.YahooAuthRequest(email);
            authenticator.restoreState(extras);
            loginTag = "YahooLogin";
            directLogin = true;
        } else if(GoogleAuthenticator.class.equals(authenticatorClass)) {
            // Looks up the scopes already granted to this Google account. If the lookup throws
            // EntityException or reports none, scopes stays -1 and is set to 0 before being passed
            // along with the requested oAuthScope.
            Folder inbox = null;
            int scopes = -1;
            try {
                inbox = MailStore.getInstance().findAccount(email);
                scopes = AccountHelper.getAccountScopes(AppRuntime.getContext(), inbox.getRemoteId());
            } catch (EntityException ex) {
                // ignore
            }

            if (scopes == -1) {
                scopes = 0;
            }
            authenticator = new AuthorizationRequest.GoogleAuthRequest(email, scopes, oAuthScope);
            authenticator.restoreState(extras);

            loginTag = "GoogleLogin";
            directLogin = false;
        } else if(OutlookOAuthProvider.class.equals(authenticatorClass)) {
            authenticator = new AuthorizationRequest.OutlookAuthRequest(email, config);
            authenticator.restoreState(extras);
            loginTag = "OutlookLogin";
            directLogin = false;
        } else if (Office365Authenticator.class.equals(authenticatorClass)){
            authenticator = new AuthorizationRequest.Office365AuthRequest(email);
            authenticator.restoreState(extras);
            loginTag = "Office365Login";
            directLogin = false;
        }
    }

    /**
     * Writes the same keys readState reads, so restoreState can rebuild the same provider request;
     * the request then saves its own state on top.
     */
    @Override
    protected void saveState(final Bundle outState) {
        outState.putString("email", email);
        outState.putSerializable("authenticatorClass", authenticatorClass);
        outState.putInt("oAuthScope", oAuthScope);
        outState.putSerializable("config", config);
        outState.putBoolean("authorizationStarted", authorizationStarted);
        if (authenticator != null) {
            authenticator.saveState(outState);
        }
    }

    @Override
    protected void initFragment() {
        // The embedded fragment is created only when directLogin is already true at this point,
        // which the Yahoo branch of readState guarantees.
        if (directLogin) {
            webLoginFragment = new OAuthWebFragment();
            commitFragment(R.id.fragment_placeholder, webLoginFragment, null, false);
            pushTrack(webLoginFragment.getClassName());
        }
    }

    /**
     * Picks up a fragment the framework restored after recreation, so back presses still reach it.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof OAuthWebFragment) {
            webLoginFragment = (OAuthWebFragment)fragment;
        }
    }

    /**
     * If the browser lookup fails, the login ends as a failure. If no preferred Custom Tabs
     * browser is found, the embedded path is used. Otherwise the browser's Custom Tabs service is
     * connected ahead of the launch in onResume.
     */
    @Override
    protected void loadData() {
        if (directLogin) {
            return;
        }

        try {
            customTabsInfo = BrowserLookup.findPreferredBrowser(this);
        } catch (Throwable ex) {
            Logger2.error(Logger2.LogCategory.LOGIN, ex, ex.getMessage());
            onAuthResult(null);
            return;
        }

        if (customTabsInfo == null || !customTabsInfo.preferred) {
            directLogin = true;
        } else {
            CustomTabsClient.connectAndInitialize(this, customTabsInfo.packageName);
        }
    }

    /**
     * A null result means failure: if a request exists, a toast is shown for its request code, the
     * failure is recorded, and SetupActivity is started with null. On success, the domain of each
     * returned address is recorded against the provider before the token goes to SetupActivity.
     * Both branches then finish without a transition animation.
     */
    @Override
    public void onAuthResult(AuthResult authResult) {
        if (authResult == null) {
            if (authenticator != null) {
                ToastManager.show(authenticator.getRequestCode());
                AnalyticsTracker.trackEvent(this, authenticator.getProviderId(), "login_failure");
            }
            finishWithFailure();
        } else {
            AnalyticsTracker.trackEvent(this, authenticator.getProviderId(), "login_success");
            if (authResult.emails != null) {
                for (String email : authResult.emails) {
                    String domain = EmailAddress.getDomain(email);
                    if (!TextUtils2.isEmpty(domain)) {
                        AccountLookup.recordEmail(domain, authenticator.provider);
                    }
                }
            }
            returnToSetup(authResult);
        }
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public AuthorizationRequest getOAuthConfig() {
        return authenticator;
    }

    /**
     * Lets the web fragment react first, then records the cancel and ends the login through
     * finishAndExit, which reports null to SetupActivity.
     */
    @Override
    public void onBackPressed() {
        if (webLoginFragment != null) {
            webLoginFragment.handleBackPressed();
        }
        AnalyticsTracker.trackEvent(this, authenticator.getProviderId(), "login_cancel");
        finishAndExit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(this, loginTag);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTracker.onPageStart(this, loginTag);
        if (directLogin) {
            return;
        }

        // On the first resume, the browser is launched. The flag is set before startActivity, so
        // the resume that follows the user's return is not treated as a new launch.
        if (!authorizationStarted) {
            Intent intent = buildCustomTabIntent();
            if (intent == null) {
                onAuthResult(null);
            } else {
                authorizationStarted = true;
                startActivity(intent);
            }
        } else if (getIntent().getData() != null) {
            if (!redirectPosted) {
                redirectPosted = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleRedirect();
                    }
                });
            }
        } else {
            // Resumed after the browser launch but without redirect data: the user came back
            // without finishing, so the login ends with a null result.
            finishAndExit();
        }
    }

    private void returnToSetup(AuthResult authResult) {
        SetupActivity.startWithOAuthToken(this, authResult);
    }

    private void finishWithFailure() {
        SetupActivity.startWithOAuthToken(this, (AuthResult) null);
    }

    /**
     * Returns null when the embedded path is active, when there is no request, or when no browser
     * was found; onResume treats null as a failure. A preferred browser gets a Custom Tabs intent
     * with slide animations, any other gets a plain VIEW intent, and both are pinned to the found
     * package.
     */
    private Intent buildCustomTabIntent() {
        if (directLogin || this.authenticator == null || customTabsInfo == null) {
            return null;
        }

        Uri authUri = authenticator.buildAuthUri();
        Intent intent;
        if (customTabsInfo.preferred) {
            intent = new CustomTabsIntent.Builder()
                    .enableUrlBarHiding()
                    .setStartAnimations(this, R.anim.activity_slide_in_right, R.anim.activity_slide_out_left)
                    .setExitAnimations(this, R.anim.activity_slide_in_left, R.anim.activity_slide_out_right)
                    .build().intent;
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
        }
        intent.setPackage(customTabsInfo.packageName);
        intent.setData(authUri);
        intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0);
        return intent;
    }

    private void handleRedirect() {
        // The redirect URI is first turned into either a response intent or an error intent, and
        // the two fromIntent calls then tell the cases apart.
        final Intent intent = buildResultIntent(getIntent().getData());
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        if (response != null) {
            String tempCode = response.getCode();
            // A successful response without a code cannot be exchanged, so it ends as a failure.
            if (tempCode == null) {
                Logger2.error(Logger2.LogCategory.LOGIN, "authorization code = null");
                onAuthResult(null);
                return;
            }

            final ProgressDialog progressDialog = new ProgressDialog();
            new ActivityTask<String, Void, AuthResult>() {
                @Override
                protected void onActivityPreExecute() {
                    progressDialog.showInActivity(OAuthLoginActivity.this);
                }

                @Override
                protected AuthResult doInBackground(String... params) {
                    return exchangeToken(params);
                }

                protected AuthResult exchangeToken(String... params) {
                    AuthResult authResult = null;
                    // Expects the code and the email passed to execute, in that order. Fewer than
                    // two parameters give a null result, which onAuthResult reports as a failure.
                    if (null != params && params.length >= 2) {
                        authResult = authenticator.createTokenRequest(params[0], params[1]);
                        if (Logger2.DEBUG) {
                            Logger2.debug(Logger2.LogCategory.LOGIN, authResult == null ? "null" : authResult.toString());
                        }
                    }
                    return authResult;
                }

                @Override
                protected void onActivityPostExecute(AuthResult authResult) {
                    // If the activity is already finishing, for example because the user backed
                    // out during the exchange, the result is dropped instead of being reported.
                    if (OAuthLoginActivity.this.isFinishing()) {
                        return;
                    }

                    progressDialog.dismiss();
                    onAuthResult(authResult);
                }
            }.execute(this, tempCode, email);
        } else {
            AuthorizationException exception = AuthorizationException.fromIntent(intent);
            if (exception != null) {
                Logger2.error(Logger2.LogCategory.LOGIN, "authorization exception. ex= %s", exception.toString());
            }
            onAuthResult(null);
        }
    }

    /**
     * Finishes this activity, then starts SetupActivity with a null result.
     */
    private void finishAndExit() {
        finish();
        finishWithFailure();
    }

    /**
     * An error query parameter produces an exception intent. Otherwise the state check fails when
     * the request has no token but the response has one, or when the request's token differs from
     * the response's, ignoring case. For example, "abc" matches "ABC", a missing response state
     * fails against a set token, and two missing tokens pass.
     */
    private Intent buildResultIntent(Uri redirectUri) {
        Intent intent = null;
        if (redirectUri.getQueryParameterNames().contains("error")) {
            AuthorizationException exception = AuthorizationException.fromUri(redirectUri);
            intent = exception.toIntent();
        } else {
            AuthorizationResponse response = new AuthorizationResponse(redirectUri);
            if ((authenticator.getStateToken() == null && response.getState() != null)
                    || (authenticator.getStateToken() != null && !authenticator.getStateToken()
                            .equalsIgnoreCase(response.getState()))) {
                intent = AuthorizationException.Reasons.STATE_MISMATCH.toIntent();
            } else {
                intent = response.toIntent();
            }
        }
        return intent;
    }
}

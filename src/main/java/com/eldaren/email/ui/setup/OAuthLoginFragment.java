/*
 * Runs an OAuth sign-in in a WebView against the host's authenticator and hands the outcome back
 * to the host. onActivityCreated clears cookies, installs the two client classes, optionally
 * routes the WebView through the authenticator's proxy, and loads the authorization URL.
 * OAuthWebViewClient inspects each navigation: a set-SID page is skipped to its "continue" target,
 * and a callback URL either produces a null result or starts an OAuthTask that exchanges the code
 * for a token in the background. The proxyApplied flag lets back press, view destruction and
 * result delivery share one proxy reset.
 */
package com.eldaren.email.ui.setup;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.eldaren.email.R;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.oauth.IOAuthAuthenticator;
import com.eldaren.email.api.oauth.IOAuthAuthenticator.AuthResult;
import com.eldaren.email.api.oauth.IProxyHelper;
import com.eldaren.email.oauth.GoogleOAuthAuthenticator;
import com.eldaren.email.oauth.ProxyUtils;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.utils.android.SystemAccountUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.Utility;
import com.eldaren.email.utils.concurrent.JUIAsyncTask;
import com.eldaren.email.utils.email.UiUtilities;

public class OAuthLoginFragment extends BaseFragment<OAuthLoginFragment.OAuthLoginDelegate> {
    WebView webView;
    ProgressBar progressBar;
    /**
     * True from ProxyUtils.setProxy until the first reset path clears it, so the proxy is reset at
     * most once and never when it was not set.
     */
    boolean proxyApplied;

    public OAuthLoginFragment() {
        this.simpleName = "OAU";
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.start_web_view, container, false);
        webView = UiUtilities.findView(fragmentView, R.id.web);
        progressBar = UiUtilities.findView(fragmentView, R.id.progress);
        Toolbar toolbar = UiUtilities.findView(fragmentView, R.id.toolbar);
        toolbar.setTitle(activity.getTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        return fragmentView;
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cookies are wiped before anything loads, so the sign-in page starts without a session
        // left from an earlier login.
        CookieSyncManager.createInstance(this.getActivity());
        CookieManager.getInstance().removeAllCookie();
        this.webView.setWebViewClient(new OAuthLoginFragment.OAuthWebViewClient());
        this.webView.setWebChromeClient(new OAuthLoginFragment.OAuthWebViewChromeClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        IProxyHelper proxy = this.host.getAuthenticator().getProxyHelper();
        // The proxy is applied only when the helper exists and reports itself enabled; the flag
        // then tells the reset paths there is something to undo.
        if(null != proxy && proxy.isEnabled()) {
            ProxyUtils.setProxy(this.webView, proxy.getProxyConfig().getHost(), proxy.getProxyConfig().getPort());
            this.proxyApplied = true;
        }

        Uri uri;
        // An id of -1 builds the URL from the username alone; a known account also passes an error
        // message derived from its sync-state scopes as a second parameter.
        if(this.host.getAccountId() == -1) {
            uri = Utility.buildUri(this.host.getAuthenticator().getHost(), this.host.getAuthenticator().parseUrlParams(new String[]{this.host.getUsername()}));
            this.webView.loadUrl(uri.toString());
        } else {
            try {
                IAccount account = UnitedAccount.getInstance().getAccountByEmail(this.host.getUsername());
                int scope = SystemAccountUtils.getOAuthScopes(UIEnvironmentUtils.getContext(), account.getSyncState());
                String errorMessage = this.host.getAuthenticator().getErrorMessage(scope, this.host.getAccountId());
                uri = Utility.buildUri(this.host.getAuthenticator().getHost(), this.host.getAuthenticator().parseUrlParams(new String[]{this.host.getUsername(), errorMessage}));
                this.webView.loadUrl(uri.toString());
            } catch (EntityNotFoundException e) {
                uri = Utility.buildUri(this.host.getAuthenticator().getHost(), this.host.getAuthenticator().parseUrlParams(new String[]{this.host.getUsername()}));
                this.webView.loadUrl(uri.toString());
            }
        }
    }

    public boolean handleBackPressed() {
        // The proxy is reset before the base back handling runs.
        if(this.proxyApplied) {
            ProxyUtils.resetProxy(this.webView);
            this.proxyApplied = false;
        }

        return super.handleBackPressed();
    }

    public void onDestroyView() {
        super.onDestroyView();
        if(this.proxyApplied) {
            ProxyUtils.resetProxy(this.webView);
            this.proxyApplied = false;
        }

    }

    /**
     * Returns "" when Uri throws UnsupportedOperationException, which it does for non-hierarchical
     * URIs, but null when a hierarchical URI lacks the key. So an opaque callback URL yields ""
     * for "error" and takes the error branch below.
     */
    private String getQueryParam(Uri uri, String key) {
        String value = "";

        try {
            value = uri.getQueryParameter(key);
        } catch (UnsupportedOperationException e) {
        }

        return value;
    }

    interface OAuthLoginDelegate {
        String getUsername();

        IOAuthAuthenticator getAuthenticator();

        int getAccountId();

        void onAuthResult(AuthResult result);
    }

    class OAuthWebViewClient extends WebViewClient {
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only the GoogleOAuthAuthenticator case is tracked, with the WebView error code as
            // the event label.
            if (host != null && host.getAuthenticator() instanceof GoogleOAuthAuthenticator) {
                UmengStatistics.trackEvent(getActivity(), "gmail_webview_error", String.valueOf(errorCode));
            }
        }

        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The SSL error is cancelled, so the page never loads over a connection that failed
            // verification.
            if (null != handler) {
                handler.cancel();
            }
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Without a host the WebView simply loads the URL itself.
            if (null == host) {
                return false;
            }

            // 登录页面处理
            if (host.getAuthenticator() instanceof GoogleOAuthAuthenticator &&
                    ((GoogleOAuthAuthenticator) OAuthLoginFragment.this.host.getAuthenticator()).isSetSidUrl(url)) {
                // Instead of the set-SID page, the URL in its "continue" parameter is loaded;
                // returning true stops the original from loading.
                Uri continueUri = Uri.parse(url);
                String queryParameter = getQueryParam(continueUri, "continue");
                webView.loadUrl(queryParameter);
                return true;
            }

            // 回调地址: 解析授权码或错误
            if (null != url && host.getAuthenticator().isAccountSupported(url)) {
                Uri uri = Uri.parse(url);
                String error = getQueryParam(uri, "error");
                // Any "error" value, even an empty one, ends the flow with a null result.
                if (error != null) {
                    host.onAuthResult(null);
                } else {
                    String retCode = getQueryParam(uri, "code");
                    // For "?code=abc" the task gets {"abc", username}; for "?code=" or no code the
                    // host gets null.
                    if (!TextUtils.isEmpty(retCode)) {
                        (new OAuthLoginFragment.OAuthTask()).executeWithActivity(activity,
                                new String[]{retCode, host.getUsername()});
                    } else {
                        host.onAuthResult(null);
                    }
                }

                return true;
            }
            return false;
        }
    }

    class OAuthWebViewChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar drops back to 0, so a finished page shows no progress.
            if (newProgress < 100) {
                progressBar.setProgress(newProgress);
            } else {
                progressBar.setProgress(0);
            }

            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Requests the token from the code and username in the background, runs a timed progress
     * ticker when progress is published, then completes the bar, resets the proxy and passes the
     * result to the host.
     */
    class OAuthTask extends JUIAsyncTask {
        /**
         * Shared by the ticker runs and showInitialProgress; it only ever grows, in steps of 10.
         */
        int progress = 0;

        OAuthTask() {
        }

        protected AuthResult requestAuthResult(String... params) {
            onCancelledUi(new Void[0]);
            return host.getAuthenticator().requestToken(params);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestAuthResult((String[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            showInitialProgress((Void[]) progress);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((AuthResult) result);
        }

        // Advances the bar by 10 every 500 ms up to 90 while the fragment is resumed
        final void isActivityRunning() {
            // Each run reschedules itself, so from 0 the bar reads 10, 20, … 90 over about 4.5
            // seconds and then stops; it also stops as soon as the fragment is not resumed.
            progressBar.postDelayed(new Runnable() {
                public void run() {
                    if (progress < 90 && isFragmentResumed()) {
                        progress += 10;
                        progressBar.setProgress(progress);
                        isActivityRunning();
                    }
                }
            }, 500L);
        }

        /**
         * Shows the current value first, then starts the ticker from it.
         */
        protected void showInitialProgress(Void... progress) {
            progressBar.setProgress(this.progress);
            this.isActivityRunning();
        }

        protected void deliverResult(AuthResult result) {
            // The bar is set to 100 whatever the result, even null.
            progressBar.setProgress(100);
            if (OAuthLoginFragment.this.proxyApplied) {
                ProxyUtils.resetProxy(webView);
                OAuthLoginFragment.this.proxyApplied = false;
            }

            host.onAuthResult(result);
        }
    }
}

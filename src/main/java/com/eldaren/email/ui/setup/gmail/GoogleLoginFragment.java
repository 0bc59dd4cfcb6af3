/*
 * Runs the Google OAuth authorization page in a WebView and catches the redirect that carries its
 * result. On activity creation it clears cookies, installs the two clients, applies the
 * authenticator's proxy when enabled, and loads the authorization URI built from the delegate's
 * email. GoogleWebViewClient follows continue URLs itself and, on a redirect with a code, starts
 * OAuthTask, which exchanges the code for an AuthResult off the UI thread while stepping the
 * progress bar, then reports to the delegate. proxyActive records whether the proxy must still be
 * cleared, which back, view destruction or task completion each do at most once.
 */
package com.eldaren.email.ui.setup.gmail;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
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
import com.eldaren.email.oauth.AbsProxyHelper;
import com.eldaren.email.oauth.GoogleOAuthAuthenticator;
import com.eldaren.email.oauth.IOAuthAuthenticator;
import com.eldaren.email.oauth.ProxyUtils;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.utils.concurrent.JUIAsyncTask;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.LoadingView;

public class GoogleLoginFragment extends BaseFragment {

    /**
     * The host activity must implement this, since callback is cast to it wherever a result is
     * reported or the email is read.
     */
    interface GoogleLoginDelegate {
        void onLoginResult(IOAuthAuthenticator.AuthResult authResult);

        String getEmail();
    }

    WebView webView;
    ProgressBar progressBar;
    View loadingContainer;
    LoadingView loadingView;
    /**
     * True from setting the WebView proxy until it is cleared, so clearProxy runs once whichever
     * of back, onDestroyView or deliverResult comes first.
     */
    boolean proxyActive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gmail_login_fragment, container, false);
        webView = UiUtilities.getView(view, R.id.google_login_web_view);
        progressBar = UiUtilities.getView(view, R.id.gmail_oauth_progress_bar);
        loadingContainer = UiUtilities.getView(view, R.id.gmail_oauth_pb_container);
        loadingView = UiUtilities.getView(loadingContainer, R.id.gmail_oauth_pb);
        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CookieSyncManager.createInstance(getActivity());
        // Removing every cookie means each sign-in starts without an earlier Google session in the
        // WebView.
        CookieManager.getInstance().removeAllCookie();
        webView.setWebViewClient(new GoogleWebViewClient(this));
        webView.setWebChromeClient(new GoogleWebViewChromeClient(this));
        webView.getSettings().setJavaScriptEnabled(true);

        AbsProxyHelper proxy = GoogleOAuthAuthenticator.getInstance().getProxyHelper();
        if (proxy.isProxyEnabled()) {
            ProxyUtils.setProxy(webView, proxy.getProxyConfig().getHost(), proxy.getProxyConfig().getPort());
            proxyActive = true;
        }

        // The delegate's email goes in as a one-element array; it is an empty string when the
        // activity got none.
        Uri uri = GoogleOAuthAuthenticator.getInstance().buildAuthorizationUri(
                new String[]{((GoogleLoginDelegate) callback).getEmail()});
        webView.loadUrl(uri.toString());
        // The loading overlay stays visible until the chrome client reports progress 100.
        loadingView.setLoading(true);
        loadingContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onBackPressed() {
        if (proxyActive) {
            ProxyUtils.clearProxy(webView);
            proxyActive = false;
        }
        return super.onBackPressed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (proxyActive) {
            ProxyUtils.clearProxy(webView);
            proxyActive = false;
        }
    }

    /**
     * getQueryParameter gives null for an absent parameter, while a non-hierarchical URI throws
     * and leaves "" instead. So for an opaque redirect URI the "error" lookup yields "", which is
     * non-null and is treated as a failure.
     */
    private String getQueryParam(Uri uri, String param) {
        String value = "";
        try {
            value = uri.getQueryParameter(param);
        } catch (UnsupportedOperationException e) {
            // Thrown for non-hierarchical URIs.
        }
        return value;
    }

    private static class GoogleWebViewChromeClient extends WebChromeClient {
        final GoogleLoginFragment fragment;

        GoogleWebViewChromeClient(GoogleLoginFragment loginFragment) {
            fragment = loginFragment;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Below 100 the bar shows the page progress and the overlay is shown; at 100 the bar
            // resets to 0 and the overlay is hidden.
            if (newProgress < 100) {
                fragment.progressBar.setProgress(newProgress);
                if (!fragment.loadingView.isLoading()) {
                    fragment.loadingView.setLoading(true);
                }
                fragment.loadingContainer.setVisibility(View.VISIBLE);
            } else {
                fragment.progressBar.setProgress(0);
                fragment.loadingView.setLoading(false);
                fragment.loadingContainer.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    private static class GoogleWebViewClient extends WebViewClient {
        final GoogleLoginFragment fragment;

        GoogleWebViewClient(GoogleLoginFragment loginFragment) {
            fragment = loginFragment;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load instead of proceeding.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            // For a continue URL the target named in its "continue" parameter is loaded in the
            // same WebView instead of the original URL.
            if (GoogleOAuthAuthenticator.getInstance().isContinueUrl(url)) {
                Uri uri = Uri.parse(url);
                String auth = fragment.getQueryParam(uri, "continue");
                fragment.webView.loadUrl(auth);
                handled = true;
            } else if (url != null && GoogleOAuthAuthenticator.getInstance().isRedirectUrl(url)) {
                Uri uri = Uri.parse(url);
                String error = fragment.getQueryParam(uri, "error");
                // Any error parameter, even an empty one, ends the login as a failure before the
                // code is looked at.
                if (error != null) {
                    ((GoogleLoginDelegate) fragment.callback).onLoginResult(null);
                } else {
                    String code = fragment.getQueryParam(uri, "code");
                    if (!TextUtils.isEmpty(code)) {
                        // The code is exchanged on the fragment's executor so the network call
                        // stays off the UI thread.
                        new OAuthTask(fragment).executeOnExecutor(fragment.executor, new String[]{code});
                    } else {
                        ((GoogleLoginDelegate) fragment.callback).onLoginResult(null);
                    }
                }
                // Returning true keeps the WebView from loading the redirect URL itself.
                handled = true;
            }
            return handled;
        }
    }

    private static class OAuthTask extends JUIAsyncTask<String, Void, IOAuthAuthenticator.AuthResult> {
        final GoogleLoginFragment fragment;
        /**
         * Shared by the chain of progress ticks; it only grows, in steps of 10.
         */
        int progress = 0;

        OAuthTask(GoogleLoginFragment loginFragment) {
            fragment = loginFragment;
        }

        @Override
        protected IOAuthAuthenticator.AuthResult requestToken(String... code) {
            // Publishing before the token request makes updateProgress start the ticking while the
            // request runs.
            publishProgress(new Void[0]);
            return GoogleOAuthAuthenticator.getInstance().fetchAuthResult(new String[]{code[0]});
        }

        // Advances the progress bar in steps while the token request is running.
        void postProgressTick() {
            fragment.progressBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each tick waits 500 ms and adds 10 until 90: from 0 that is nine ticks,
                    // about 4.5 s, after which the bar holds at 90 until the result arrives.
                    // Ticking also stops once the fragment is no longer active.
                    if (progress < 90 && fragment.isActive()) {
                        progress += 10;
                        fragment.progressBar.setProgress(progress);
                        postProgressTick();
                    }
                }
            }, 500);
        }

        @Override
        protected void updateProgress(Void... values) {
            fragment.progressBar.setProgress(progress);
            postProgressTick();
        }

        @Override
        protected void deliverResult(IOAuthAuthenticator.AuthResult authResult) {
            fragment.progressBar.setProgress(100);
            // The proxy is cleared before the delegate hears the result, since the activity
            // finishes in onLoginResult.
            if (fragment.proxyActive) {
                ProxyUtils.clearProxy(fragment.webView);
                fragment.proxyActive = false;
            }
            ((GoogleLoginDelegate) fragment.callback).onLoginResult(authResult);
        }
    }
}

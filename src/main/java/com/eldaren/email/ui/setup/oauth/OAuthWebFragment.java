/*
 * Runs an OAuth sign-in inside a WebView and turns the provider's redirect into an AuthResult for
 * the host. onActivityCreated clears cookies, installs the two clients, rewrites the user agent,
 * optionally routes the WebView through the session's proxy, and then loads the host's
 * authorization URI. OAuthWebViewClient checks each navigation. A redirect whose state validates
 * is consumed and either reports null to the host or starts TokenFetchTask with the code, which
 * reports the token result when it completes. The cookiesInjected flag records that a proxy was
 * set, so that whichever of back, view destruction or the token result comes first resets it.
 */
package com.eldaren.email.ui.setup.oauth;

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

import cn.eldaren.himail.R;

import com.google.common.base.Joiner;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.oauth.AuthResult;
import com.eldaren.email.oauth.OAuthSession;
import com.eldaren.email.oauth.ProxyUtils;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.async.ActivityTask;
import com.eldaren.email.attachment.ViewUtils;

import java.util.concurrent.TimeUnit;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class OAuthWebFragment extends BaseFragment<OAuthWebFragment.OAuthHost> implements OnRefreshListener {
    /**
     * getOAuthConfig supplies the request used to build the URI, validate state and fetch the
     * token. onAuthResult receives null for an error or a missing code, and otherwise the fetched
     * result.
     */
    interface OAuthHost {
        AuthorizationRequest getOAuthConfig();
        void onAuthResult(AuthResult authResult);
    }

    private WebView webView;
    private ProgressBar progressBar;
    private PullToRefreshLayout pullToRefreshLayout;
    /**
     * True only between setting a proxy and resetting it; every reset path clears it, so one setup
     * leads to at most one reset.
     */
    private boolean cookiesInjected;

    /**
     * A 1000 ms cooldown after a pull refresh before the gesture is enabled again.
     */
    private static final long reloadDelayMs = TimeUnit.SECONDS.toMillis(1);

    public OAuthWebFragment() {
        className = "OAU";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_webview, container, false);
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar_view);
        toolbar.setTitle(activity.getTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        pullToRefreshLayout = (PullToRefreshLayout) ViewUtils.findChildView(root, R.id.pull_to_refresh_container);
        webView = (WebView)ViewUtils.findChildView(root, R.id.webView);
        progressBar = (ProgressBar)ViewUtils.findChildView(root, R.id.progress);

        // Only the WebView starts the pull gesture; scrollDistance 0.2f is the fraction of the
        // view's height that the pull must cover.
        ActionBarPullToRefresh.from(activity).theseChildrenArePullable(new int[]{R.id.webView})
                .options(new Options.Builder().scrollDistance(0.2f).build()).listener(this).setup(pullToRefreshLayout);
        return root;
    }


    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The sync manager is created before CookieManager is used, and all cookies are removed so
        // the sign-in page starts with no session left over from an earlier login.
        CookieSyncManager.createInstance(getActivity());

        CookieManager.getInstance().removeAllCookie();
        webView.setWebViewClient(new OAuthWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);

        // The user agent is rewritten before any load, so the provider sees the adjusted string
        // from the first request.
        String userAgent = onSubmit(webView.getSettings().getUserAgentString());
        webView.getSettings().setUserAgentString(userAgent);

        OAuthSession session = host.getOAuthConfig().getConfig();
        // With a proxying session, the proxy is applied before loadUrl so the authorization page
        // itself goes through it; cookiesInjected then marks that a reset is owed.
        if(session != null && session.usesProxy()) {
            ProxyUtils.setProxy(webView, session.getProxyAddress().getHost(), session.getProxyAddress().getPort());
            cookiesInjected = true;
        }

        Uri uri = host.getOAuthConfig().buildAuthUri();
        webView.loadUrl(uri.toString());
    }


    // Removes the WebView marker and reports Chrome versions below 43 as a newer one.
    private String onSubmit(final String userAgent) {
        // A null or empty agent is returned unchanged.
        String replaced = userAgent;
        if(!TextUtils.isEmpty(replaced)) {
            replaced = replaced.replace("wv", "");
            String ua = replaced.toLowerCase();
            // With no Chrome token, only the wv removal applies.
            if(!ua.contains("chrome/")) {
                return replaced;
            }
            // Tokens are split on single spaces and rejoined only when one of them changed, so the
            // string otherwise stays as the wv removal left it.
            String[] parts = replaced.split(" ");
            boolean modified = false;
            for(int i = 0 ; i < parts.length ; ++i) {
                if (TextUtils.isEmpty(parts[i])) {
                    continue;
                }
                String _ua = parts[i].trim().toLowerCase();
                int index = _ua.indexOf("chrome/");
                if(index < 0) {
                    continue;
                }

                final int start = index + "chrome/".length();
                if(start >= _ua.length()) {
                    continue;
                }

                try {
                    // Example: the token Chrome/42.0.2311.138 gives t = 42, which is below 43, so
                    // the whole token becomes Chrome/55.0.2883.91; Chrome/60.0.1 gives 60 and is
                    // left alone.
                    String t = _ua.substring(start).trim();
                    index = t.indexOf(".");
                    if(index > 0) {
                        t  = t.substring(0, index);
                    }
                    if(TextUtils.isEmpty(t)) {
                        continue;
                    }

                    float version = Float.valueOf(t);
                    if(version < 43) {
                        parts[i] = "Chrome/" + "55.0.2883.91";
                        modified = true;
                    }
                } catch (Exception e) {
                    Logger2.error(Logger2.Module.LOGIN, e);
                }
            }

            if(modified) {
                replaced = Joiner.on(" ").join(parts);
            }
        }

        return replaced;
    }

    @Override
    public boolean handleBackPressed() {
        // The proxy is reset before the base class handles the press.
        if(cookiesInjected) {
            ProxyUtils.resetProxy(webView);
            cookiesInjected = false;
        }
        return super.handleBackPressed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting on view destruction covers leaving without pressing back or getting a token
        // result.
        if(cookiesInjected) {
            ProxyUtils.resetProxy(webView);
            cookiesInjected = false;
        }
    }

    /**
     * Returns null when the key is absent, as Uri.getQueryParameter does, and an empty string for
     * an opaque URI, where that call throws.
     */
    private String getQueryParam(Uri uri, String key) {
        String q = "";
        try {
            q = uri.getQueryParameter(key);
        } catch (UnsupportedOperationException e) {
            // opaque URIs have no query parameters
        }
        return q;
    }

    private class OAuthWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load, so no page with a bad certificate is shown.
            if (handler != null) {
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true consumes the redirect so the WebView does not load it. Only URLs whose
            // state parameter passes validateState are consumed.
            boolean result = false;
            if (host == null) {
                // not attached to a host; let the WebView load the URL
            } else if (url != null && host.getOAuthConfig().validateState(getQueryParam(Uri.parse(url), "state"))) {
                Uri uri = Uri.parse(url);
                String error = getQueryParam(uri, "error");
                // Any error value, even an empty one, ends the flow with a null result. An opaque
                // URI that reaches this point yields an empty string and so also lands here.
                if (error != null) {
                    host.onAuthResult(null);
                } else {
                    String code = getQueryParam(uri, "code");
                    if(TextUtils.isEmpty(code)) {
                        host.onAuthResult(null);
                    } else {
                        // The host hears nothing until the background token request finishes.
                        new TokenFetchTask().execute(activity, code, host.getOAuthConfig().getClientId());
                    }
                }
                result = true;
            }
            return result;
        }
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is set back to 0 instead of being left full.
            if (newProgress < 100) {
                progressBar.setProgress(newProgress);
            } else {
                progressBar.setProgress(0);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    private class TokenFetchTask extends ActivityTask<String, Void, AuthResult> {
        /**
         * Starts at 0 and is advanced only by the ticker in isActivityAlive.
         */
        private int progress;

        @Override
        protected AuthResult doInBackground(String... params) {
            // Publishing before the blocking request starts the ticker through
            // onActivityProgressUpdate while the token call runs; the string arguments go
            // unchanged to createTokenRequest.
            publishProgress();
            return host.getOAuthConfig().createTokenRequest(params);
        }

        /**
         * Adds 10 every 500 ms while progress is below 90 and isAdded() is true. From 0 it reaches 90
         * after 4.5 s and stops; only the result sets 100.
         */
        private void isActivityAlive() {
            progressBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(progress < 90 && isAdded()) {
                        progress += 10;
                        progressBar.setProgress(progress);
                        isActivityAlive();
                    }
                }
            }, 500);
        }

        @Override
        protected void onActivityProgressUpdate(Void... values) {
            progressBar.setProgress(progress);
            isActivityAlive();
        }

        @Override
        protected void onActivityPostExecute(AuthResult result) {
            // The result sets the bar to 100, the proxy is reset if it is still set, and only then
            // is the host told.
            progressBar.setProgress(100);
            if(cookiesInjected) {
                ProxyUtils.resetProxy(webView);
                cookiesInjected = false;
            }
            host.onAuthResult(result);
        }
    }

    /**
     * Reloads and keeps the pull gesture disabled for reloadDelayMs. It is re-enabled only if isAdded()
     * is true when the delay ends.
     */
    @Override
    public void onRefreshStarted(View view) {
        webView.reload();
        pullToRefreshLayout.setEnabled(false);
        pullToRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isAdded()) {
                    pullToRefreshLayout.setRefreshComplete();
                    pullToRefreshLayout.setEnabled(true);
                }
            }
        }, reloadDelayMs);
    }

    public void ao() {
    }

    public void ap() {
    }
}

/*
 * Shows a QQ login help page in a WebView with pull-to-refresh and analytics. onActivityCreated
 * configures the WebView. A background task then asks ServerUrlSelector for a reachable base URL
 * and, back on the activity, loads the help page under it if the fragment is still added. The
 * options menu makes the action bar visible with the help title. Resume, pause, refresh and back
 * each report to AnalyticsTracker.
 */
package com.eldaren.email.ui.setup.qq;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.async.ActivityTask;
import com.eldaren.email.helper.ServerUrlSelector;
import com.eldaren.email.attachment.ViewUtils;

import java.util.concurrent.TimeUnit;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class QQLoginHelpFragment extends BaseFragment<Object> implements OnRefreshListener {

    private WebView webView;
    private ProgressBar progressBar;
    private PullToRefreshLayout pullToRefreshLayout;
    private static final long reloadDelayMs = TimeUnit.SECONDS.toMillis(1);

    public QQLoginHelpFragment() {
        className = "QLH";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.qq_login_help_fragment, container, false);
        pullToRefreshLayout = (PullToRefreshLayout) ViewUtils.findChildView(root, R.id.pull_to_refresh_container);
        webView = (WebView)ViewUtils.findChildView(root, R.id.webView);
        progressBar = (ProgressBar)ViewUtils.findChildView(root, R.id.progress);
        ActionBarPullToRefresh.from(activity).theseChildrenArePullable(new int[]{R.id.webView})
                .options(new Options.Builder().scrollDistance(0.2f).build()).listener(this).setup(pullToRefreshLayout);
        webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Fires once: the first change in the view's bottom after a real layout removes
                // the listener and requests a fresh layout 1000 ms later. For example, 0 to 1200
                // is ignored as the first layout, and 1200 to 800 triggers it.
                if(oldBottom != 0 && bottom != oldBottom) {
                    webView.removeOnLayoutChangeListener(this);
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.requestLayout();
                        }
                    }, 1000);
                }
            }
        });
        return root;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // A wide viewport with overview mode zooms out to fit the page width; pinch zoom is on
        // while the on-screen zoom buttons stay hidden.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is set back to 0 rather than left full.
                if (newProgress < 100) {
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setProgress(0);
                }
            }
        });

        new ActivityTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void[] params) {
                return resolveBaseUrl(params);
            }

            @Override
            protected void onActivityPostExecute(String result) {
                loadHelpPage(result);
            }

            protected String resolveBaseUrl(Void... params) {
                // Runs off the UI thread; the returned string is used directly as the prefix
                // before the page path.
                return ServerUrlSelector.getInstance().checkReachability();
            }

            protected void loadHelpPage(String baseUrl) {
                // The load is skipped when isAdded() is false by the time the check finishes.
                if(isAdded()) {
                    webView.loadUrl(baseUrl + "/qqhelp_v2_mobile.html");
                }
            }
        }.execute(activity, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The action bar is shown when the menu is built and reset against the menu before the
        // title is set; the title is skipped when there is no support action bar.
        ViewUtils.setActionBarVisible(activity, true);
        ActionBar actionBar = activity.getSupportActionBar();
        ViewUtils.resetActionBar(actionBar, menu);
        if(actionBar != null) {
            actionBar.setTitle(R.string.account_setup_qq_login_help_title);
        }
    }

    /**
     * Tracks the reload, then keeps the pull gesture disabled for reloadDelayMs. It is re-enabled
     * only if isAdded() is true when the delay ends.
     */
    @Override
    public void onRefreshStarted(View view) {
        AnalyticsTracker.trackEvent(activity, "qq_setup", "help_reload");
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

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart(getActivity(), "QQHelp");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "QQHelp");
    }

    public void ao() {

    }

    public void ap() {

    }

    @Override
    public boolean handleBackPressed() {
        // Back is tracked before the base class handles it.
        AnalyticsTracker.trackEvent(activity, "qq_setup", "help_press_back");
        return super.handleBackPressed();
    }
}

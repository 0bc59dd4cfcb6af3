/*
 * Shows the web view of a QqWebVerifier supplied by the host inside a pull-to-refresh layout, and
 * mirrors the verifier's callbacks in the UI and in analytics events. onActivityCreated attaches
 * the view and then either starts login on a blank page or calls enterMain. After that, the
 * verifier drives the progress bar, the hint text, the action button and whether pulling is
 * enabled, all through its listener calls. When the verifier submits an auth code or reports a
 * final state, the fragment clears the callbacks, detaches the view and hands control back to the
 * host. Back presses go through an exit dialog instead of closing the page directly.
 */
package com.eldaren.email.ui.setup.qq;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.help.UserHelpActivity;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.StatusBarHelper;

import java.util.concurrent.TimeUnit;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class QQWebFragment extends BaseFragment<QQWebFragment.QQWebHost> implements
        QqWebVerifier.VerifyListener, OnRefreshListener {
    /**
     * Delay of one second after a pull-triggered reload before the layout accepts another pull.
     */
    private static final long REFRESH_DELAY_MS = TimeUnit.SECONDS.toMillis(1);

    private PullToRefreshLayout refreshLayout;

    private QqWebVerifier webController;
    private ProgressBar progressBar;
    private TextView hintView;
    private Button actionButton;

    /**
     * Flow type set by the host through setType. It is saved with the instance state, so after
     * recreation the title still matches; it defaults to 0 when never set.
     */
    private int type;
    /**
     * JavaScript that the action button runs in the page, provided by onHintButtonChanged.
     */
    private String pendingScript;
    /**
     * Previously tracked page state, used to name transition events. States that return early in
     * onStateEntered are never stored here.
     */
    private QqWebVerifier.VerifyState loginState;

    public interface QQWebHost {
        void onLogin(String email, String authCode);

        QqWebVerifier getWebController();

        String getEmail();

        void onLoginSuccess();

        void onExit();
    }

    public QQWebFragment() {
        className = "QWB";
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.qq_web_fragment, container, false);

        // The status bar colour is reapplied every time the view is created.
        int primaryColorDark = ContextCompat.getColor(activity, R.color.primary_dark);
        StatusBarHelper.setStatusBarColor(activity, primaryColorDark);

        actionButton = (Button) ViewUtils.findChildView(contentView, R.id.button);
        hintView = (TextView) ViewUtils.findChildView(contentView, R.id.hint);
        progressBar = (ProgressBar) ViewUtils.findChildView(contentView, R.id.progress);
        refreshLayout = (PullToRefreshLayout) ViewUtils.findChildView(contentView, R.id.pull_to_refresh_container);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String email = host.getEmail();

        webController = host.getWebController();

        // After recreation, the saved type replaces the field's default of 0.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type");
        }
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before any script has arrived do nothing; otherwise the script runs as a
                // javascript: URL in the current page.
                if (pendingScript != null) {
                    webController.getWebView().loadUrl("javascript:" + pendingScript);
                }
            }
        });
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        refreshLayout.addView(webController.getWebView(), 0, layoutParams);

        webController.setListener(this);
        // On a blank page, login starts with the host's email and a null password; a page that is
        // already loaded is kept, and enterMain is called instead.
        if(webController.isBlankPage()){
            webController.login(email, null);
        } else {
            webController.enterMain();
        }

        // Only the web view responds to pulls, and each pull calls onRefreshStarted on this
        // fragment.
        ActionBarPullToRefresh.from(activity).theseChildrenArePullable(new View[]{webController.getWebView()})
                .options(new Options.Builder().scrollDistance(0.2f).build()).listener(this).setup(refreshLayout);
    }

    @Override
    public void onDestroyView() {
        removeWebView();
        super.onDestroyView();
    }

    /**
     * The web view comes from the host's verifier rather than from this layout. An Android view
     * can have only one parent, so detaching it here lets it be added to another container later.
     */
    private void removeWebView(){
        if(webController != null) {
            refreshLayout.removeView(webController.getWebView());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ViewUtils.setActionBarVisible(activity, true);
        inflater.inflate(R.menu.menu_qq_web, menu);
        View item = MenuItemCompat.getActionView(menu.findItem(R.id.contact_us));
        if(item != null) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHelpPage();
                }
            });
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            // Type 1 is the quick login flow; any other type fetches an auth code.
            if (type == 1) {
                actionBar.setTitle(R.string.account_setup_qq_web_quick_login_title);
            } else {
                actionBar.setTitle(R.string.account_setup_qq_web_get_auth_code_title);
            }
        }
    }

    private void openHelpPage() {
        Intent intent = new Intent(activity, UserHelpActivity.class);
        intent.putExtra("fromPage", "qq_web_fragment");
        intent.putExtra("currentEmail", webController.getUsername());
        intent.putExtra("activityTrack", activity.getTrack());
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
    }

    @Override
    public void onProgress(int progress) {
        // A value of 100 resets the bar to 0, so a finished load shows an empty bar: 40 shows 40,
        // while 100 shows 0.
        if (progress < 100) {
            progressBar.setProgress(progress);
        } else {
            progressBar.setProgress(0);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        trackEvent("web_reload");
        webController.restartLogin();

        // Pulling stays blocked while login restarts. After REFRESH_DELAY_MS (1000 ms) the
        // runnable resets the layout and enables it again, but only if isAdded() returns true;
        // otherwise it stays disabled.
        refreshLayout.setEnabled(false);
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    refreshLayout.setRefreshComplete();
                    refreshLayout.setEnabled(true);
                }
            }
        }, REFRESH_DELAY_MS);
    }

    public void ao() {
    }

    public void ap() {

    }

    @Override
    public void onHintButtonChanged(String hint, String buttonText, String script) {
        hintView.setText(hint);
        // An empty button text hides the button and leaves pendingScript as it was; a hidden
        // button cannot be tapped.
        if (TextUtils.isEmpty(buttonText)) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setText(buttonText);
            actionButton.setVisibility(View.VISIBLE);
            pendingScript = script;
        }
    }

    @Override
    public void onSubmit(String authCode) {
        // Clears the verifier's callbacks and detaches the web view before passing the verifier's
        // username and the auth code to host.onLogin, the same order that onStateChanged uses.
        webController.clearCallbacks();
        removeWebView();
        host.onLogin(webController.getUsername(), authCode);
    }

    @Override
    public void onScroll(int scrollY) {
        // Pulling is allowed only at the top of the page: scrollY 0 enables it and 35 disables it.
        // setEnabled is called only when the state actually changes.
        boolean enable = scrollY <= 0;
        if (enable != refreshLayout.isEnabled()) {
            refreshLayout.setEnabled(enable);
        }
    }

    @Override
    public void onStateChanged(QqWebVerifier.VerifyState state) {
        // The event name ends with the state's string form, so each final state is counted
        // separately.
        String eventName = "web_login_success_from_" + state;
        trackEvent(eventName);

        webController.clearCallbacks();
        removeWebView();
        host.onLoginSuccess();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing under the name QQWeb starts on resume and stops in onPause.
        AnalyticsTracker.onPageStart(activity, "QQWeb");
    }

    @Override public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(activity, "QQWeb");
    }

    /**
     * Returning true consumes the back press, so the page closes only through the dialog's
     * positive button.
     */
    @Override public boolean handleBackPressed() {
        showExitDialog();
        return true;
    }

    private void showExitDialog(){
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override public void onButtonClick(BaseDialog dialog, int whichButton) {
                switch(whichButton){
                    // The verifier handles back first, and then the host exits.
                    case DialogInterface.BUTTON_POSITIVE:
                        trackEvent("dialog_exit_confirm");
                        if(webController != null){
                            webController.onBackPressed();
                        }
                        host.onExit();
                        break;
                    // The negative and neutral buttons only record an event and leave the page
                    // open.
                    case DialogInterface.BUTTON_NEGATIVE:
                        trackEvent("dialog_exit_negative");
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        trackEvent("dialog_exit_cancel");
                        break;
                }
            }
        };

        // The same listener also serves as the cancel listener, and a tap outside the dialog
        // cancels it.
        new InfoDialog()
                .setTitleRes(R.string.account_setup_qq_exit_dlg_title)
                .setPositiveButton(R.string.dialog_positive_label, listener)
                .setNegativeButton(R.string.dialog_negative_label, listener)
                .setCancelListener(listener)
                .setHelpInfo("qq_web_fragment_exit_dialog", webController.getUsername())
                .setCancelOnTouchOutside(true)
                .showInActivity(activity);
    }

    @Override
    public void onStateEntered(QqWebVerifier.VerifyState state) {
        // Transition events depend on loginState. NONE, BEGIN, LOGIN_WRONG_PWD, NETWORK_ERROR and
        // TIME_OUT return before the assignment at the end and so leave it unchanged. For example,
        // the sequence LOGIN_PAGE, then NETWORK_ERROR, then LOGIN_CAPTCHA still tracks
        // web_login_page_goto_captcha_page.
        switch (state){
            case NONE:
                return;
            case BEGIN:
                return;
            case LOGIN_PAGE:
                if(loginState == QqWebVerifier.VerifyState.LOGIN_CAPTCHA){
                    trackEvent("web_captcha_page_goto_login_page");
                }
                trackEvent("web_login_page");
                break;
            case NOT_IDENTIFY:
                if(loginState == QqWebVerifier.VerifyState.LOGIN_PAGE){
                    trackEvent("web_login_page_goto_unknown_page");
                }
                trackEvent("web_unknown_page");
                // An unidentified page hides the action button.
                actionButton.setVisibility(View.GONE);
                break;
            case LOGIN_CAPTCHA:
                if(loginState == QqWebVerifier.VerifyState.LOGIN_PAGE){
                    trackEvent("web_login_page_goto_captcha_page");
                }
                trackEvent("web_captcha_page");
                break;
            case LOGIN_WRONG_PWD:
                return;
            case INDEPENDENT:
                if(loginState == QqWebVerifier.VerifyState.LOGIN_CAPTCHA){
                    trackEvent("web_captcha_page_goto_independent_page");
                } else if(loginState == QqWebVerifier.VerifyState.LOGIN_PAGE){
                    trackEvent("web_login_page_goto_independent_page");
                }
                trackEvent("web_independent_pwd_page");
                break;
            case PROTOCOL_PAGE:
                // The same page state is tracked differently by protocol: IMAP_SMTP counts as the
                // auth-code page, and every other protocol counts as the protocol-enabling page.
                if(webController.getProtocol() == QqWebVerifier.ProtocolType.IMAP_SMTP){
                    trackEvent("web_get_auth_code_page");
                } else {
                    trackEvent("web_enable_protocol_page");
                }
                break;
            case NETWORK_ERROR:
                return;
            case TIME_OUT:
                return;
        }
        loginState = state;
    }

    /**
     * Every event from this page is recorded under the qq_setup category.
     */
    private void trackEvent(String event){
        AnalyticsTracker.trackEvent(activity, "qq_setup", event);
    }

}

/*
 * Runs the feedback screen. It reads the current email, origin page and extra data from the
 * launching intent, or from saved state after recreation, and places a UserHelpFragment in the
 * container. It then answers that fragment's callbacks. When the fragment submits, sendFeedback
 * logs an analytics event tagged with the origin page. It then passes the typed problem and
 * contact, together with the three stored values, to UserHelpReporter and returns its boolean
 * result. saveState and restoreState use the same three keys as the intent, so the values survive
 * recreation.
 */
package com.eldaren.email.ui.help;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.eldaren.himail.R;

import com.eldaren.email.cloud.UserHelpReporter;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.attachment.ViewUtils;

public class UserHelpActivity extends BaseActivity implements UserHelpFragment.UserHelpCallback {
    private String currentEmail;
    private String fromPage;
    private String extraData;
    private UserHelpFragment helpFragment;

    public UserHelpActivity() {
        super();
        className = "USE";
    }
    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_user_help);
        ViewUtils.findActivityView(this, R.id.container);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        currentEmail = intent.getStringExtra("currentEmail");
        fromPage = intent.getStringExtra("fromPage");
        extraData = intent.getStringExtra("extraData");
    }

    @Override
    protected void initFragment() {
        helpFragment = new UserHelpFragment();
        commitFragment(R.id.container, helpFragment, "UserHelpFragment", true);
        pushTrack(helpFragment.getClassName());
    }

    /**
     * Keeps helpFragment pointing at whichever UserHelpFragment instance is actually attached,
     * including one the framework re-attaches itself, not only the one created in initFragment.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof UserHelpFragment) {
            helpFragment = (UserHelpFragment) fragment;
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        currentEmail = savedInstanceState.getString("currentEmail");
        fromPage = savedInstanceState.getString("fromPage");
        extraData = savedInstanceState.getString("extraData");
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void saveState(Bundle bundle) {
        bundle.putString("currentEmail", currentEmail);
        bundle.putString("fromPage", fromPage);
        bundle.putString("extraData", extraData);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public String getCurrentEmail() {
        return currentEmail;
    }

    /**
     * Called from the fragment's background task, so both the analytics call and the report run
     * off the UI thread. The returned flag decides whether the fragment closes the screen or shows
     * a failure toast.
     */
    @Override
    public boolean sendFeedback(String problem, String email) {
        AnalyticsTracker.trackEvent(this, "account_problem_feedback", fromPage);
        return UserHelpReporter.reportUserHelp(problem, email, currentEmail, fromPage, extraData);
    }
}

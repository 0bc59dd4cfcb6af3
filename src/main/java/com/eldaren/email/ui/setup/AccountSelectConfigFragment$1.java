/*
 * Click handler for the trailing other-provider row of the config list. It records the
 * manual-setup choice for analytics, then tells the fragment's delegate to start manual setup.
 */
package com.eldaren.email.ui.setup;

import android.view.View;

import com.eldaren.email.ui.UmengStatistics;

class AccountSelectConfigFragment$1 implements View.OnClickListener {
    final AccountSelectConfigFragment fragment;

    AccountSelectConfigFragment$1(AccountSelectConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        UmengStatistics.trackEvent(fragment.activity, "setup_select_config", "select_manual");
        fragment.delegate.onManualSetupSelected();
    }
}

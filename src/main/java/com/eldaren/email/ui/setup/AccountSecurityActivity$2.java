/*
 * Callback for the policy confirmation dialog that resolveIntent shows when SHOW_DIALOG is set.
 * Positive runs the activity's security check on its loaded account. Negative and cancel both post
 * the security notification for that account and then finish the activity.
 */
package com.eldaren.email.ui.setup;

import com.eldaren.email.platform.policy.PolicyUtils;
import com.eldaren.email.ui.dialog.DialogBase$DialogCallback;

class AccountSecurityActivity$2 extends DialogBase$DialogCallback {
    final AccountSecurityActivity activity;

    AccountSecurityActivity$2(AccountSecurityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositive() {
        AccountSecurityActivity.callCheckSecurityState(activity, activity.account);
    }

    @Override
    public void onNegative() {
        AccountSecurityActivity.callPostSecurityNotification(activity, activity.account, PolicyUtils.getInstance());
        activity.finish();
    }

    @Override
    public void onCancel() {
        AccountSecurityActivity.callPostSecurityNotification(activity, activity.account, PolicyUtils.getInstance());
        activity.finish();
    }
}

package com.eldaren.email.ui.setup;

import android.content.Intent;

import com.eldaren.email.ui.dialog.DialogBase$DialogCallback;

/**
 * Callback for the expiry warning. Positive opens the system new-password screen without waiting
 * for a result, and negative and cancel finish the activity.
 */
class AccountSecurityActivity$1 extends DialogBase$DialogCallback {
    final AccountSecurityActivity activity;

    AccountSecurityActivity$1(AccountSecurityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositive() {
        Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
        this.activity.startActivity(intent);
    }

    @Override
    public void onNegative() {
        this.activity.finish();
    }

    @Override
    public void onCancel() {
        this.activity.finish();
    }
}

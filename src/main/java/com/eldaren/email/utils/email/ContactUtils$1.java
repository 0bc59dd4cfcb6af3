/*
 * Handles the contact-permission consent dialog shown by ContactUtils.promptContactPermission.
 * Confirming and cancelling both record that the request was made, so the dialog is not offered
 * again. Only confirming asks the system for the permission.
 */
package com.eldaren.email.utils.email;

import android.app.Activity;

import com.eldaren.email.context.Preferences;
import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.utils.android.SystemPermissionUtils;

/**
 * Callback of the contact permission consent dialog.
 */
final class ContactUtils$1 extends DialogBase.DialogCallback {
    final Activity activity;
    final Runnable onGranted;

    ContactUtils$1(Activity activity1, Runnable runnable) {
        activity = activity1;
        onGranted = runnable;
    }

    @Override
    public void onConfirm() {
        Preferences.getInstance().markSystemContactsPermissionRequested();
        // onGranted runs only when the request helper returns true and a callback was given.
        if (SystemPermissionUtils.requestContactsPermission(activity) && null != onGranted) {
            onGranted.run();
        }
    }

    @Override
    public void onCancel() {
        Preferences.getInstance().markSystemContactsPermissionRequested();
    }

    @Override
    public void onDismiss() {
    }
}

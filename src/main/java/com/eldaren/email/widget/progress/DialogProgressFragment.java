/*
 * Presents operation progress in a modal dialog instead of inline. The dialog is created on the
 * first updateProgress call made once the activity exists and the inherited active flag is set;
 * later calls only refresh its message from the host. Finishing or cancelling dismisses it, and
 * the dialog's negative or cancel actions also ask the host to cancel. The host must implement
 * ProgressFragmentDelegate or the casts throw.
 */
package com.eldaren.email.widget.progress;

import android.os.Bundle;

import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.dialog.ProgressAnimateDialog;

public class DialogProgressFragment extends AbstractProgressFragment {
    private ProgressAnimateDialog progressDialog;
    private boolean activityCreated = false;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Earlier updateProgress calls are ignored because getActivity is needed to build the
        // dialog, so this call catches up with the current message.
        activityCreated = true;
        updateProgress();
    }

    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public void onProgressFinished() {
        if(active) {
            dismissDialog();
        }
    }

    @Override
    public void updateProgress() {
        if(activityCreated && active) {
            if(progressDialog == null) {
                progressDialog = ProgressAnimateDialog.create(getActivity(), null, new DialogBase.DialogCallback() {
                    @Override
                    public void onPositive() {
                    }

                    @Override
                    public void onNegative() {
                        // The dialog is dismissed and its reference cleared before the host is
                        // told to cancel, so a later updateProgress builds a fresh dialog.
                        dismissDialog();
                        ((ProgressFragmentDelegate) DialogProgressFragment.this.host).cancelProgress();
                    }

                    @Override
                    public void onCancel() {
                        dismissDialog();
                        ((ProgressFragmentDelegate) DialogProgressFragment.this.host).cancelProgress();
                    }
                });
                progressDialog.setDismissible(false);
                progressDialog.setMessage(((ProgressFragmentDelegate) host).getProgressMessage());
                progressDialog.showDialog();
            } else {
                progressDialog.setMessage(((ProgressFragmentDelegate) host).getProgressMessage());
            }
        }
    }

    @Override
    public void onProgressCancelled() {
        if(active) {
            dismissDialog();
        }
    }

    /**
     * Clearing the reference is what makes the next updateProgress create a new dialog; further
     * calls do nothing because of the null check.
     */
    final void dismissDialog() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}

/*
 * Entry screen of onboarding that checks storage permissions before letting the host continue.
 * After the view is created it posts a check of read and write access. With both granted it calls
 * the host at once; otherwise it requests storage access and carries on from
 * onRequestPermissionsResult. A refusal leaves a dialog that onDestroy dismisses.
 */
package com.eldaren.email.ui.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.accountsetup.Permissions;

public class WelcomeFragment extends BaseFragment<WelcomeFragment.WelcomeListener> {
    protected BaseDialog permissionDialog;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.welcome_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posted to the activity's handler so the check runs after view creation returns; isAlive
        // guards against the fragment having gone away in between.
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isAlive()) {
                    final boolean hasReadExternalStorage = Permissions.hasReadExternalStorage(getContext());
                    final boolean hasWriteExternalStorage = Permissions.hasWriteExternalStorage(getContext());
                    if (hasReadExternalStorage && hasWriteExternalStorage) {
                        // With both granted the host continues straight away and no request is
                        // made.
                        host.onWelcomeContinue();
                    } else {
                        // The current read and write states are passed along with the fragment,
                        // which receives the result.
                        Permissions.requestExternalStorage(WelcomeFragment.this, hasReadExternalStorage, hasWriteExternalStorage);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a dialog still showing is dismissed and cleared; otherwise the field keeps its
        // value.
        if (permissionDialog != null && permissionDialog.isShowingDialog()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the storage request is handled. A grant continues onboarding; a refusal shows a
        // dialog kept in permissionDialog so onDestroy() can dismiss it.
        if (requestCode == Permissions.PermissionType.EXTERNAL_STORAGE.getCode()) {
            Permissions.handleGrantResults(permissions, grantResults, new Runnable() {
                @Override public void run() {
                    // Each outcome records its own analytics event before acting.
                    AnalyticsTracker.trackEvent(getContext(), "system_permission_request", "external_storage_response_granted");
                    host.onWelcomeContinue();
                }

            }, new Runnable() {
                @Override public void run() {
                    AnalyticsTracker.trackEvent(getContext(), "system_permission_request", "external_storage_response_reject");
                    permissionDialog = Permissions.ensureExternalStorage(getActivity());
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing starts here and stops in onPause.
        AnalyticsTracker.onPageStart(getContext(), "Welcome");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getContext(), "Welcome");
    }

    public WelcomeFragment() {
        className = "WEL";
    }

    public interface WelcomeListener {
        void onWelcomeContinue();
    }
}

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

/**
 * Onboarding step that continues only once external storage can be both read and written.
 */
public class WelcomeFragment extends BaseFragment<WelcomeFragment.WelcomeListener> {
    protected BaseDialog permissionDialog;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.welcome_fragment, container, false);
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Posted to run after the current work. isAlive drops the check if the fragment is gone by
        // then.
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isAlive()) {
                    final boolean hasReadExternalStorage = Permissions.hasReadExternalStorage(n());
                    final boolean hasWriteExternalStorage = Permissions.hasWriteExternalStorage(n());
                    if (hasReadExternalStorage && hasWriteExternalStorage) {
                        host.onWelcomeContinue();
                    } else {
                        // Both flags are passed so only the missing access is requested.
                        Permissions.requestExternalStorage(WelcomeFragment.this, hasReadExternalStorage, hasWriteExternalStorage);
                    }
                }
            }
        });
    }

    public void h() {
        super.h();
        // Dismissed and dropped so the dialog does not outlive this step.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the storage request is handled. A grant continues onboarding; a refusal shows a
        // dialog kept in permissionDialog so h() can dismiss it.
        if (requestCode == Permissions.PermissionType.EXTERNAL_STORAGE.getRequestCode()) {
            Permissions.handleGrantResults(permissions, grantResults, new Runnable() {
                @Override public void run() {
                    AnalyticsTracker.trackEvent(n(), "system_permission_request", "external_storage_response_granted");
                    host.onWelcomeContinue();
                }

            }, new Runnable() {
                @Override public void run() {
                    AnalyticsTracker.trackEvent(n(), "system_permission_request", "external_storage_response_reject");
                    permissionDialog = Permissions.ensureExternalStorage(o());
                }
            });
        }
    }

    @Override
    public void z() {
        super.z();
        AnalyticsTracker.onPageStart(n(), "Welcome");
    }

    @Override
    public void A() {
        super.A();
        AnalyticsTracker.onPageStop(n(), "Welcome");
    }

    public WelcomeFragment() {
        className = "WEL";
    }

    public interface WelcomeListener {
        void onWelcomeContinue();
    }
}

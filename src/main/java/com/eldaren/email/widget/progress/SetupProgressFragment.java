/*
 * Abstract base for a setup progress screen. It keeps its instance across configuration changes,
 * turns off the options menu, passes back presses to the host's onCancel, and calls syncProgress
 * on every resume. Subclasses draw the progress, and the host supplies the progress value and the
 * proceed and cancel actions through SetupCallbacks.
 */
package com.eldaren.email.widget.progress;

import android.os.Bundle;

import com.eldaren.email.ui.base.BaseFragment;

public abstract class SetupProgressFragment extends BaseFragment<SetupProgressFragment.SetupCallbacks> {
    public SetupProgressFragment() {
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public boolean handleBackPressed() {
        // The host is told about the cancel before the default back handling decides the return
        // value.
        host.onCancel();
        return super.handleBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        syncProgress();
    }

    public abstract void syncProgress();

    public abstract void showError();

    public abstract void showComplete();

    public abstract int getCurrentProgress();

    public abstract void setStatusText(String phase);

    public abstract void setProgress(int progress);

    public interface SetupCallbacks {
        void onProceed();

        int getProgress();

        void onCancel();
    }
}

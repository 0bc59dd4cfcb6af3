package com.eldaren.email.widget.progress;

import android.os.Bundle;

import com.eldaren.email.ui.base.CallbackFragment;

/**
 * Retained across configuration changes, so field state survives view recreation.
 */
public abstract class SetupProgressFragment extends CallbackFragment<SetupProgressFragment.Callback> {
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
    public boolean onBackPressed() {
        // The host is told about the cancel before the value is returned.
        callback.onSetupCancelled();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The setup progress may have changed while paused, so the target is re-read on every
        // resume.
        updateTargetProgress();
    }

    public abstract void updateTargetProgress();

    public abstract void showError();

    public abstract void finishProgress();

    public abstract int getCurrentProgress();

    public abstract void addPhase(String phase);

    public abstract void setProgress(int progress);

    public interface Callback {
        void onSetupProgressComplete();

        int getSetupProgress();

        void onSetupCancelled();
    }
}

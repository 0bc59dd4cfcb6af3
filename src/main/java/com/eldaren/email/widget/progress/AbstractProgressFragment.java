package com.eldaren.email.widget.progress;

import com.eldaren.email.ui.base.BaseFragment;

/**
 * A fragment that shows the progress of its host's work, inline (ProgressFragment) or in a dialog
 * (DialogProgressFragment). A run is active from startProgress until it completes or is
 * cancelled.
 */
public abstract class AbstractProgressFragment extends BaseFragment<ProgressWidget.ProgressListener> {
    protected boolean active;

    public void startProgress() {
        active = true;
        updateProgress();
    }

    public void complete() {
        onProgressFinished();
        active = false;
    }

    public void cancel() {
        onProgressCancelled();
        active = false;
    }

    public abstract boolean isInline();

    public abstract void updateProgress();

    public abstract void onProgressFinished();

    public abstract void onProgressCancelled();
}

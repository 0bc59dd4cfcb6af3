/*
 * Drives an inline progress bar with a ValueAnimator. updateProgress animates from the bar's
 * current value to the host's reported progress over the timeout, and onProgressFinished animates
 * to 100 over finishMillis before calling host.onRequestFinished. Only one animator runs at a
 * time, because each new animation and each stop cancels the previous one. The failed flag blocks
 * updates and shows the retry view, whose button calls the retry listener. Without a view,
 * finishing tells the host at once, and cancelling only resets the host's progress.
 */
package com.eldaren.email.widget.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import cn.eldaren.himail.R;

/**
 * Shows the host's progress inline as a bar. startProgress moves the bar to the host's progress
 * over the time set with setTimeout; complete fills it and then tells the host
 * (onRequestFinished). A failed run shows a message and a retry button instead.
 */
public class ProgressFragment extends AbstractProgressFragment {
    /**
     * Length in ms of the final fill to 100 after complete.
     */
    private static final long finishMillis = 300;

    private ProgressBar progressBar;
    private View failedView;
    private ValueAnimator animator;
    /**
     * Length in ms of each move toward the host's progress. The default of zero jumps there at
     * once, and animateTo treats negative values as zero.
     */
    private long timeout;
    private boolean failed;
    private ProgressRetryListener retryListener;

    public interface ProgressRetryListener {
        void onRetry();
    }

    public void setRetryListener(ProgressRetryListener retryListener) {
        this.retryListener = retryListener;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.progress_fragment, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        failedView = view.findViewById(R.id.progress_failed);
        view.findViewById(R.id.progress_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies to the new view a failure state that was set before the view existed.
        showFailed();
        // A run started before the view existed is shown now.
        updateProgress();
    }

    @Override
    public void onDestroyView() {
        // Ending a running animation first lets a finish animation report onRequestFinished before
        // the view goes away; stopAnimation then drops the reference.
        if (animator != null && animator.isStarted()) {
            animator.end();
        }
        stopAnimation();
        progressBar = null;
        super.onDestroyView();
    }

    @Override
    public boolean isInline() {
        return true;
    }

    @Override
    public void updateProgress() {
        // Skipped while no bar exists; onActivityCreated calls this again so an active run catches
        // up.
        if (active && !failed && progressBar != null) {
            animateTo(host.getProgress(), timeout, false);
        }
    }

    @Override
    public void onProgressFinished() {
        // With no bar there is nothing to animate, so the host is told at once.
        if (progressBar != null) {
            animateTo(100, finishMillis, true);
        } else {
            host.onRequestFinished();
        }
    }

    @Override
    public void onProgressCancelled() {
        stopAnimation();
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        host.resetProgress();
    }

    /**
     * A failed run stops the bar and offers a retry; clearing the flag hides the offer again.
     */
    public void setFailed(boolean failed) {
        this.failed = failed;
        if (failed) {
            stopAnimation();
        }
        showFailed();
    }

    /**
     * Stops the bar where it stands; the host ends the run itself (an error shown instead).
     */
    public void stop() {
        stopAnimation();
        // Unlike cancel, the bar keeps its value and the host's progress is not reset;
        // updateProgress does nothing until the next startProgress.
        active = false;
    }

    public boolean isShowing() {
        return isAdded() && !isHidden() && !isRemoving();
    }

    private void showFailed() {
        if (failedView != null) {
            failedView.setVisibility(failed ? View.VISIBLE : View.GONE);
        }
    }

    private void animateTo(int target, long duration, final boolean finish) {
        stopAnimation();
        // Starts from the bar's current value, so a bar at 40 with host progress 70 animates from
        // 40 to 70. Callers must make sure progressBar is non-null.
        animator = ValueAnimator.ofInt(progressBar.getProgress(), target);
        animator.setDuration(Math.max(duration, 0));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (progressBar != null) {
                    progressBar.setProgress((Integer) animation.getAnimatedValue());
                }
            }
        });
        if (finish) {
            animator.addListener(new AnimatorListenerAdapter() {
                // ValueAnimator calls onAnimationEnd after onAnimationCancel too, so this flag
                // stops a cancelled finish animation from reporting completion.
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Completion is reported only when the animation ran to its end and
                    // isHostFinishing is false.
                    if (!cancelled && !isHostFinishing()) {
                        host.onRequestFinished();
                    }
                }
            });
        }
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}

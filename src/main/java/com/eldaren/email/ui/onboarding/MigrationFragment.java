/*
 * Shows a progress screen while the database finishes updating, then runs an upgrade and tells the
 * host when everything is done. onActivityCreated registers the fragment as a change listener and
 * waits in a background task. When the wait ends it fills the bar and starts MigrationHelper's
 * upgrade, whose callback plays a closing animation. The end of the animation sets migrationDone
 * and notifies the host if resumed, otherwise onResume does it later. Host calls go through the
 * handler made in the constructor.
 */
package com.eldaren.email.ui.onboarding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.database.ChangeListener;
import com.eldaren.email.platform.database.ListenerRegistry;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.async.ActivityTask;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.MigrationHelper;

public class MigrationFragment extends BaseFragment<MigrationFragment.MigrationListener> implements ChangeListener {
    private Handler handler;
    private boolean migrationDone;
    private ProgressBar progressBar;
    private TextView titleView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.migration_fragment, container, false);
        progressBar = (ProgressBar) ViewUtils.findChildView(view, R.id.progress_bar);
        // With max 100, the bar is filled by setting progress to getMax() once the wait ends.
        progressBar.setMax(100);
        titleView = (TextView) ViewUtils.findChildView(view, R.id.progress_title);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered before the wait starts. It is removed after the wait or in onDestroy(), whichever
        // comes first.
        ListenerRegistry.addListener(this);
        new ActivityTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Blocks this background thread until the registry reports the update
                    // finished.
                    ListenerRegistry.waitForUpdateDone();
                } catch (InterruptedException e) {
                    // An interruption is only logged; the task still completes and the screen
                    // moves on as if the wait had ended.
                    Logger2.warn("MigrationFragment", "wait database update done interrupted! %s", e.getMessage());
                }
                return null;
            }

            @Override
            protected void onActivityPostExecute(Void param) {
                // On this early return the listener stays registered until onDestroy() removes it.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                ListenerRegistry.removeListener(MigrationFragment.this);
                // The primary bar jumps to full; the secondary bar is animated later by
                // finishMigrationAnimation.
                progressBar.setProgress(progressBar.getMax());
                // The callback checks the activity again before animating, because by then it may
                // be finishing.
                MigrationHelper.runUpgradeAsync(getContext(), new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null && !activity.isFinishing()) {
                            finishMigrationAnimation();
                        }
                    }
                });
            }
        }.execute(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ListenerRegistry.removeListener(this);
    }

    private void finishMigrationAnimation() {
        // Secondary progress sweeps from 0 to full while the title fades out, both over 300 ms
        // with accelerating speed.
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "secondaryProgress", 0, progressBar.getMax());
        ObjectAnimator titleAnimator = ObjectAnimator.ofFloat(titleView, "alpha", 1, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(progressAnimator).with(titleAnimator);
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Posted rather than run directly, so the host is called on the handler's thread
                // after the animator callback returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set even when the host is not notified now, so onResume() can notify later.
                        migrationDone = true;
                        if (activity != null && !activity.isFinishing() && isResumed()) {
                            host.onMigrationFinished();
                        }
                    }
                });
            }
        });
        animatorSet.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing starts here and stops in onPause.
        AnalyticsTracker.onPageStart(getContext(), "Migration");
        // Covers an animation that ended while isResumed() was false and so never reached the host.
        if (migrationDone) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing()) {
                        host.onMigrationFinished();
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getContext(), "Migration");
    }

    /**
     * The handler is bound to the looper of the thread that constructs the fragment.
     */
    public MigrationFragment() {
        className = "MIG";
        this.handler = new Handler();
    }

    public interface MigrationListener {
        void onMigrationFinished();
    }
}

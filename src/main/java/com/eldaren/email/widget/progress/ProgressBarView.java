/*
 * Shows a percent progress bar with a caption that animates through queued steps one at a time,
 * then fades out. Each animateToProgress call queues a step, and one shared animator plays the
 * head of the queue. The animator's end callback removes the head and starts the next step.
 * fadeOutProgress waits until the queue drains, then raises the secondary progress and lowers the
 * caption alpha, marks the view done and notifies the listener.
 */
package com.eldaren.email.widget.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.utils.email.UiUtilities;

import java.util.LinkedList;

public class ProgressBarView extends LinearLayout {
	private ProgressBar progressBar;
	private TextView titleView;
	private ValueAnimator fadeAnimator;
	private ValueAnimator progressAnimator;
	/**
	 * The head is the step that is animating now. Later entries wait for the end callback.
	 */
	private LinkedList<ProgressStep> pendingSteps;
	/**
	 * Set once the fade has ended. After that, animateToProgress ignores every call.
	 */
	private boolean fadeDone;
	/**
	 * Set when a fade is requested while steps are still queued. The last step's end callback then
	 * starts the fade.
	 */
	private boolean fadePending;

	private ProgressListener listener;
	private int max = 100;

	public ProgressBarView(Context context) {
		this(context, null);
	}

	public ProgressBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgressBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflator != null) {
			inflator.inflate(R.layout.progressbar_view, this, true);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (isInEditMode()) {
			return;
		} else {
			titleView = (TextView)UiUtilities.findView(this, R.id.progress_title);
			progressBar = (ProgressBar)UiUtilities.findView(this, R.id.progress_bar);
			// The bar always works in percent, whatever max the caller sets.
			progressBar.setMax(100);
		}
	}

	public void setProgressListener(ProgressListener listener) {
		this.listener = listener;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void animateToProgress(int progress, String text) {
		if (fadeDone) {
			return;
		}
		int max = this.max;
		// A zero or negative max is treated as 1 to avoid dividing by zero.
		if (max <= 0) {
			max = 1;
		}
		final ProgressStep step = new ProgressStep();
		// Scales to percent and truncates. For example, progress 30 with max 60 gives 50, and 1 of
		// 3 gives 33.
		int realProgress = (int)(progress / (max * 1.0) * 100);
		step.progress = realProgress;
		if (pendingSteps == null) {
			pendingSteps = new LinkedList<ProgressStep>();
		}
		step.text = text;
		// Compares against the last queued target, or against the bar's current value when idle,
		// so the targets never go backwards.
		int lastProgress = pendingSteps.isEmpty() ? progressBar.getProgress() : pendingSteps.getLast().progress;
		if (step.progress < lastProgress) {// 已经超过了这一进度，丢弃
			return;
		}
		if (progressAnimator == null) {
			progressAnimator = new ValueAnimator();
			progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int progress = (Integer)(animation.getAnimatedValue());
					progressBar.setProgress(progress);
				}
			});

			progressAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					pendingSteps.removeFirst();
					if (pendingSteps.size() > 0) {
						final ProgressStep toAnimate = pendingSteps.getFirst();
						if (toAnimate != null) {
							// The next step starts on a later message-loop pass rather than inside
							// this end callback, from wherever the bar now sits.
							ProgressBarView.this.post(new Runnable() {

								@Override
								public void run() {
									toAnimate.animateStep(progressBar.getProgress(), progressAnimator, titleView);
								}
							});
						}
					} else {
						if (fadePending) {
							fadeOutProgress();
						}
					}
				}
			});
			progressAnimator.setInterpolator(new AccelerateInterpolator());
		}
		pendingSteps.add(step);
		// A queue of one means nothing was animating, so this step starts now. Otherwise the end
		// callback picks it up.
		if (pendingSteps.size() == 1) {
			step.animateStep(progressBar.getProgress(), progressAnimator, titleView);
		}
	}

	public void fadeOutProgress() {
		if (fadeAnimator == null) {
			fadeAnimator = new ValueAnimator();
			fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					int progress = (Integer)(animator.getAnimatedValue());
					progressBar.setSecondaryProgress(progress);
					// The caption alpha falls as the fade advances. For example, a value of 25
					// gives 0.75.
					titleView.setAlpha((100 - progress) / 100f);
				}
			});
			fadeAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					fadeDone = true;
					if (listener != null) {
						listener.onProgressFinished();
					}
				}
			});
			fadeAnimator.setIntValues(0, 100);
			fadeAnimator.setDuration(100);
			fadeAnimator.setInterpolator(new AccelerateInterpolator());
		}
		// A fade that is already running is not restarted.
		if (!fadeAnimator.isStarted()) {
			if (pendingSteps == null || pendingSteps.size() == 0) {
				fadeAnimator.start();
			} else {
				fadePending = true;
			}
		}
	}

	private static class ProgressStep {
		int progress;
		String text;

		private void animateStep(int from, ValueAnimator animator, TextView textView) {
			// Five milliseconds per percent, so a step from 20 to 50 lasts 150 ms. A target equal
			// to the start gives zero duration.
			animator.setDuration( (this.progress - from) * 5);
			animator.setIntValues(from, this.progress);
			animator.start();
			textView.setText(this.text);
		}
	}

	public interface ProgressListener {
		void onProgressFinished();
	}
}

/*
 * Passes one mailbox's load-more progress to HomeActivity: a start, a progress step or a state
 * change redraws the load-more state, and the finish result goes to onLoadMoreFinished. The
 * two-argument constructor uses the activity's own handler.
 */
package com.eldaren.email.ui.list;

import android.os.Handler;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.model.IMailbox;

class HomeActivity$LoadMoreObserver extends IMailbox.RefreshObserver {
	final HomeActivity activity;
	
	public HomeActivity$LoadMoreObserver(HomeActivity activity, IMailbox mailbox) {
		this(activity, mailbox, activity.handler);
		
	}

	public HomeActivity$LoadMoreObserver(HomeActivity activity, IMailbox mailbox, Handler handler) {
		super(mailbox, handler);
		this.activity = activity;
	}

	@Override
	public void onRefreshStateChanged(boolean refreshing) {
		// Each callback is dropped once the activity is finishing, so no UI is touched during
		// teardown.
		if(!activity.isFinishing()) {
			activity.updateLoadMoreState();
		}
	}

	@Override
	public void onRefreshStarted() {
		if(!activity.isFinishing()) {
			activity.updateLoadMoreState();
		}
	}

	@Override
	public void onRefreshProgress(long progress, long total) {
		if(!activity.isFinishing()) {
			activity.updateLoadMoreState();
		}
	}

	@Override
	public void onRefreshFinished(Job.FinishResult result) {
		if(!activity.isFinishing()) {
			activity.onLoadMoreFinished(result);
		}
	}

}

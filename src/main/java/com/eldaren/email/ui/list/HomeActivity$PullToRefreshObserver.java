/*
 * Passes one mailbox's pull-to-refresh progress to HomeActivity, redrawing the pull-to-refresh
 * state on a start, a progress step or a state change. When a refresh ends, it shows at most one
 * toast for a failure and then hands the result to onPullToRefreshFinished, unless the activity is
 * finishing.
 */
package com.eldaren.email.ui.list;

import android.os.Handler;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.protocol.ServerDisabledException;
import com.eldaren.email.utils.common.ConnectivityUtils;
import com.eldaren.email.utils.common.ToastManager;

import java.net.UnknownHostException;

class HomeActivity$PullToRefreshObserver  extends IMailbox.RefreshObserver {
	final HomeActivity activity;
	
	public HomeActivity$PullToRefreshObserver(HomeActivity activity, IMailbox mailbox) {
		this(activity, mailbox, activity.handler);
	}

	public HomeActivity$PullToRefreshObserver(HomeActivity activity, IMailbox mailbox, Handler handler) {
		super(mailbox, handler);
		this.activity = activity;
	}

	@Override
	public void onRefreshStateChanged(boolean refreshing) {
		if(!activity.isFinishing()) {
			activity.updatePullToRefreshState();
		}
	}

	@Override
	public void onRefreshStarted() {
		if(!activity.isFinishing()) {
			activity.updatePullToRefreshState();
		}
	}

	@Override
	public void onRefreshProgress(long progress, long total) {
		if(!activity.isFinishing()) {
			activity.updatePullToRefreshState();
		}
	}

	@Override
	public void onRefreshFinished(Job.FinishResult result) {
		if(!activity.isFinishing()) {
			int resId;
			// The toast is picked in order: missing connectivity wins over the exception type,
			// then UnknownHostException, then ServerDisabledException, with a fallback resource
			// for any other failure; a successful result shows no toast.
			if(result.getResult() == Job.FinishResult.Result.FAIL) {
				if(!ConnectivityUtils.isConnected()) {
					resId = 2131230868;
					ToastManager.showToast(resId);
				}else if(result.getException() instanceof UnknownHostException){
					resId = 2131231194;
					ToastManager.showToast(resId);
				}else if(result.getException() instanceof ServerDisabledException){
					resId = 2131231196;
					ToastManager.showToast(resId);
				}else {
					resId = 2131231195;
					ToastManager.showToast(resId);
				}
			}
			activity.onPullToRefreshFinished(result);
		}
	}
}

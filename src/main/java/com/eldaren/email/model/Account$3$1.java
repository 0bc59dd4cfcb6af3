/*
 * Job observer that Account$3 passes to removeJobObserver, which runs an account job on the
 * worker. Every event except onFinish is ignored. A successful finish calls clearCache on the
 * account, so clearCache runs again once the job succeeds.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.api.job.RequestObserver;

class Account$3$1 extends RequestObserver {
	final Account$3 parent;

	Account$3$1(final Account$3 parent) {
		this.parent = parent;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onProgress(final long progress, final long max) {
	}

	@Override
	public void onPausedChanged(final boolean isPaused) {
	}

	@Override
	public void onFinish(final Job.FinishResult result) {
		if (result.isSuccess()) {
			parent.account.clearCache();
		}
	}

	@Override
	public void onEnd() {
	}
}

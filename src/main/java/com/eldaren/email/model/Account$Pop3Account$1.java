/*
 * Observer that the Pop3Account constructor registers on its worker. After each finished job it
 * checks the worker's pending count, and once that count is zero it closes the POP client that
 * PopClientHolder holds for this account. The client is closed whenever the queue drains.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.api.job.JobObserver.SimpleJobObserver;
import com.eldaren.email.job.pop.PopClientHolder;

class Account$Pop3Account$1 extends JobObserver.SimpleJobObserver {
	final Account.Pop3Account account;

	Account$Pop3Account$1(final Account.Pop3Account account) {
		this.account = account;
	}

	@Override
	public void onJobFinish(final Job job, final Job.FinishResult finishResult) {
		super.onJobFinish(job, finishResult);
		if (this.account.worker.getPendingJobCount() == 0) {
			PopClientHolder.closeClient(this.account);
		}
	}
}

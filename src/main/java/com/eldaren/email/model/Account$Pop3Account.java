package com.eldaren.email.model;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.job.JobObserver;
import com.eldaren.email.job.pop.Pop3JobFactory;
import com.eldaren.email.model.meta.AccountMeta;
import com.eldaren.email.worker.Worker;

import java.util.Collections;

public class Account$Pop3Account extends Account implements IAccount.IPop3Account {
	private JobObserver jobObserver;

	Account$Pop3Account(final AccountMeta accountMeta, final HostAuth hostAuth) {
		super(accountMeta, hostAuth);
		// The worker already exists here, because the superclass constructor calls createWorker.
		this.jobObserver = new Account$Pop3Account$1(this);
		this.addJobObserver(this.jobObserver);
	}

	@Override
	protected void createWorker() {
		this.worker = new Worker(this, new Pop3JobFactory());
	}

	@Override
	public boolean supportsPush() {
		return false;
	}

	/**
	 * No push for POP3; startSync2 does nothing.
	 */
	@Override
	public void startSync2() {

	}

	/**
	 * Only the type-0 mailbox is polled, and nothing is polled when it is missing.
	 */
	@Override
	public void stopSync2() {
		final Mailbox inboxMailbox = this.getInboxMailbox();
		if (inboxMailbox != null) {
			this.getWorker().startPolling(Collections.singletonList(inboxMailbox));
		}
	}

	@Override
	public boolean isConfigured() {
		return false;
	}
}

package com.eldaren.email.model;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.imap.ImapConnectionManager;
import com.eldaren.email.job.imap.ImapJobFactory;
import com.eldaren.email.model.meta.AccountMeta;
import com.eldaren.email.protocol.ConnectionInfo;
import com.eldaren.email.worker.Worker;

import java.util.Collections;
import java.util.List;

public class Account$ImapAccount extends Account implements IAccount.IImapAccount {
	@Override
	public boolean isPushInboxEnabled() {
		// Bit 0x4000 is the one Account$3 sets via setRetentionDays(16384).
		return (this.getFlagsValue() & 0x4000) != 0x0;
	}

	Account$ImapAccount(final AccountMeta accountMeta, final HostAuth hostAuth) {
		super(accountMeta, hostAuth);
	}

	@Override
	protected void createWorker() {
		this.worker = new Worker(this, new ImapJobFactory());
	}

	@Override
	public boolean supportsPush() {
		return true;
	}

	@Override
	public void startSync2() {
		// Only the type-0 mailbox is pushed, and only while bit 0x4000 is set.
		if (this.isPushInboxEnabled()) {
			final Mailbox mailboxByType = this.findMailboxByType(0);
			if (null != mailboxByType) {
				this.getWorker().startPush(Collections.singletonList(mailboxByType));
			}
		}
	}

	@Override
	public void stopSync2() {
		if (this.isPushInboxEnabled()) {
			final Mailbox mailboxByType = this.findMailboxByType(0);
			final List<Mailbox> syncableMailboxes = this.getSyncableMailboxes();
			// A pushed type-0 mailbox is left out of polling so it is not both pushed and polled.
			syncableMailboxes.remove(mailboxByType);
			this.getWorker().startPolling(syncableMailboxes);
		} else {
			this.getWorker().startPolling(this.getSyncableMailboxes());
		}
	}

	@Override
	public boolean isConfigured() {
		return true;
	}

	@Override
	public boolean needsRefresh() {
		return System.currentTimeMillis() >= this.getLastRefreshTime()
				+ 3600000L;
	}

	/**
	 * The connection pool is removed before the account row is deleted.
	 */
	@Override
	protected void doDelete() {
		final ConnectionInfo info = this.getHostAuthInfo().getConnectionInfo(true);
		ImapConnectionManager.getInstance().removePool(info);
		super.doDelete();
	}
}

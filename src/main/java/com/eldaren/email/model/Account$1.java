/*
 * Runnable queued by Account.delete that tears the account down off the caller's thread. It stops
 * the worker, then removes stored data through Account.removeAccountData, which reports the
 * outcome itself. For an IMAP host auth (isNotificationEnabled) it also drops the connection pool.
 * Any throwable here reports onDeleteFailed to a non-null callback.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.imap.ImapConnectionManager;
import com.eldaren.email.protocol.ConnectionInfo;

class Account$1 implements Runnable {
	final Account account;
	final IAccount.DeleteCallBack callback;

	Account$1(final Account account, final IAccount.DeleteCallBack callback) {
		this.account = account;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			account.getWorker().stop();

			Account.removeAccountData(account, callback);

			if (account.isNotificationEnabled()) {
				ConnectionInfo ci = account.getHostAuthInfo().getConnectionInfo(true);
				ImapConnectionManager.getInstance().removePool(ci);
			}
		} catch (final Throwable t) {
			if (callback != null) {
				callback.onDeleteFailed();
			}
		}
	}
}

/*
 * Background step that Account.deleteAccountData runs once stored data is gone. It calls
 * addAccount on the united account, reports onDeleteSucceeded, then clears in-memory state through
 * Account.resetAccount. Any throwable reports onDeleteFailed to a non-null callback.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.UnitedAccount;

class Account$2 implements Runnable {
	final Account account;
	final IAccount.DeleteCallBack callback;

	Account$2(final Account account, final IAccount.DeleteCallBack callback) {
		this.account = account;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			((UnitedAccountImpl) (UnitedAccount.getInstance())).addAccount(account);

			if (callback != null) {
				callback.onDeleteSucceeded();
			}
			Account.resetAccount(account);
		} catch (final Throwable e) {
			if (callback != null) {
				callback.onDeleteFailed();
			}
		}
	}
}

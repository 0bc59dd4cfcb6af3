/*
 * Validation callback that Account.clearCache passes to the host auth when the account has no
 * type-0 mailbox. Success does nothing. Failure copies the result's protocol version and commands
 * into the account meta, and changes lookback and flags when idle is set. It then stamps the
 * update time and runs an account job observed by Account$3$1.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IHostAuth;
import com.eldaren.email.api.model.ValidateResult;

class Account$3 implements IHostAuth.ValidateCallback {
	final Account account;

	Account$3(final Account account) {
		this.account = account;
	}

	@Override
	public void onValidateSucceeded() {
	}

	@Override
	public void onValidateFailed(final ValidateResult result) {
		account.setSignature(result.protocolVersion);
		account.setDisplayName(result.protocolCommand);
		if (result.idle) {
			account.setSyncDays(-2);
			account.setRetentionDays(16384);
		}
		account.syncNow();
		account.removeJobObserver(new Account$3$1(this));
	}
}

/*
 * Wrapper callback that EasAccount.validateCertChain hands to Account.validateCertChain, so it
 * first receives the result of the local trust check. Some results go straight to the caller's
 * callback with isCanceled false: a passing check, a null or empty chain, or an account whose
 * shouldValidateCert is false. Only a failed local check on an interactive request is escalated,
 * by queuing Account$EasAccount$1$1 to ask the server.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.utils.concurrent.JadeExecutor;

import java.security.cert.X509Certificate;

class Account$EasAccount$1 implements IAccount.QueryCertValidityCallBack {
	final Account.EasAccount account;
	final X509Certificate[] certificates;
	final IAccount.QueryCertValidityCallBack callback;
	final boolean interactive;

	Account$EasAccount$1(final Account.EasAccount account, final X509Certificate[] certificates,
			final IAccount.QueryCertValidityCallBack callback, final boolean interactive) {
		this.account = account;
		this.certificates = certificates;
		this.callback = callback;
		this.interactive = interactive;
	}

	@Override
	public void onCertValidityResult(final boolean isValid, final boolean isCanceled) {
		// The incoming isCanceled is ignored; the base check always passes false in any case.
		if (!isValid && account.shouldValidateCert() && certificates != null && certificates.length != 0) {
			// When not interactive, the local result is passed straight to the callback.
			if (interactive) {
				JadeExecutor.executeSerial(new Account$EasAccount$1$1(this), Job.Priority.UI);
			} else {
				callback.onCertValidityResult(isValid, false);
			}
		} else {
			callback.onCertValidityResult(isValid, false);
		}
	}
}

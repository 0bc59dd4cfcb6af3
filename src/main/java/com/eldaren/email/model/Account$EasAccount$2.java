/*
 * Async task started by EasAccount.validateThen. The background step fetches the recipient
 * certificates for host over a new EAS client. The completion step has SecurityUtility verify them
 * against that host and logs a warning when it refuses. onComplete runs in every completed case,
 * so callers learn only that the task finished, not whether any certificate was accepted.
 */
package com.eldaren.email.model;

import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.job.ClientFactory;
import com.eldaren.email.job.eas.EasLightCommand;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.platform.security.SecurityUtility;
import com.eldaren.email.utils.concurrent.JAsyncTask;

import java.security.cert.X509Certificate;
import java.util.List;

class Account$EasAccount$2 extends JAsyncTask<Void, Void, List<X509Certificate>> {
	final Account.EasAccount account;
	final String host;
	final Runnable onComplete;

	Account$EasAccount$2(final Account.EasAccount account, final String host, final Runnable onComplete) {
		this.account = account;
		this.host = host;
		this.onComplete = onComplete;
	}

	@Override
	protected List<X509Certificate> doInBackground(final Void... params) {
		return EasLightCommand.fetchRecipientCerts((JadeEasClient) ClientFactory.createClient(account, false), host);
	}

	@Override
	protected void onPostExecute(final List<X509Certificate> certs) {
		super.onPostExecute(certs);
		// A null or empty list skips verification without any log; onComplete still runs below.
		if (certs != null && !certs.isEmpty()) {
			final boolean ret = SecurityUtility.getInstance().verifyCertificates(certs, host);
			if (!ret) {
				LogUtils.logWarning(LogUtils.LogCategory.ENTITY, "install certificate failed!");
			}
		}
		onComplete.run();
	}
}

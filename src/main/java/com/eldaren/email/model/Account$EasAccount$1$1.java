/*
 * Server-side certificate check that Account$EasAccount$1 queues on the serial executor at UI
 * priority. It builds a fresh EAS client for the account, asks EasLightCommand.isCertChainValid
 * about the stored chain, and logs the verdict when debug logging is on. It then hands the verdict
 * to the wrapped callback with the second argument set to true.
 */
package com.eldaren.email.model;

import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.job.ClientFactory;
import com.eldaren.email.job.eas.EasLightCommand;
import com.eldaren.email.log.LogUtils;

class Account$EasAccount$1$1 implements Runnable {
	final Account$EasAccount$1 owner;

	Account$EasAccount$1$1(final Account$EasAccount$1 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		boolean valid = EasLightCommand.isCertChainValid((JadeEasClient) ClientFactory.createClient(owner.account, false),
				owner.account, owner.certificates);

		if (LogUtils.D) {
			LogUtils.logDebug("EasAccount", "isCertChainValid() server auth result:" + valid);
		}
		owner.callback.onCertValidityResult(valid, true);
	}
}

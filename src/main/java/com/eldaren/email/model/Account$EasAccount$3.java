/*
 * Out-of-office read job. runJob throws EasException unless the account supports Settings, then
 * fetches the OOF info through the EAS client using the enabled flag. It stores the info with
 * setOofInfo and returns false when the job was cancelled.
 */
package com.eldaren.email.model;

import com.eldaren.email.eas.EasException;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.job.AbsOOFJob;
import com.eldaren.email.protocol.CancelException;

import java.io.IOException;

class Account$EasAccount$3 extends AbsOOFJob {
	@Override
	protected boolean runJob() throws EasException, CancelException, IOException {
		if (!account.supportsSettings()) {
			throw new EasException("Command 'Settings(OOF)' is unsupported");
		}
		setOofInfo(((JadeEasClient) getClient()).fetchOofInfo(enabled));
		return !isCanceled();
	}

	/**
	 * Both fields are read in runJob and must be assigned before the job runs.
	 */
	boolean enabled;
	Account.EasAccount account;
}

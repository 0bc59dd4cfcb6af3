package com.eldaren.email.model;

import com.eldaren.email.api.model.IAccount;
import android.text.TextUtils;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.api.job.SearchGalJobHandler;
import com.eldaren.email.api.job.SearchGalJobHandler$SearchGalCallback;
import com.eldaren.email.exchange.eas.Eas;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.commandstatus.ProvisionNeededException;
import com.eldaren.email.exchange.eas.commandstatus.ProvisionRequiredException;
import com.eldaren.email.exchange.eas.commandstatus.WipeDeviceRequiredException;
import com.eldaren.email.exchange.eas.httpstatus.RedirectException;
import com.eldaren.email.exchange.eas.searchgal.SearchGalParams;
import com.eldaren.email.exchange.eas.validate.GetUserInfoResult;
import com.eldaren.email.job.ClientFactory;
import com.eldaren.email.job.eas.EasJobFactory;
import com.eldaren.email.job.eas.EasLightCommand;
import com.eldaren.email.job.eas.EasSearchGalJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.meta.AccountMeta;
import com.eldaren.email.utils.concurrent.JadeExecutor;
import com.eldaren.email.worker.Worker;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;

import lombok.SneakyThrows;

public class Account$EasAccount extends Account implements IAccount.IEasAccount {
	@Override
	public boolean needsProvisioning() {
		return this.hasServerFeature("Search");
	}

	@Override
	public SearchGalJobHandler searchGal(final String searchText, final int n,
			final SearchGalJobHandler$SearchGalCallback searchGalCallback2) {
		final SearchGalJobHandler searchGalJobHandler2;
		// While enforcing, or with a nonzero provision status, no job starts. The callback gets
		// null results with the flag true, and null is returned.
		if (this.isEnforcing()
				|| this.getProvisionStatus() != 0) {
			searchGalJobHandler2 = null;
			searchGalCallback2.onSearchResult(searchText, null, true);
		} else {
			final EasSearchGalJob easSearchGalJob = new EasSearchGalJob(this,
					new SearchGalParams(searchText, 0, n), searchGalCallback2);
			JadeExecutor.executeWithCallbacks(easSearchGalJob,
					Job.Priority.EMERGENCY, true);
			searchGalJobHandler2 = new SearchGalJobHandler(searchText,
					easSearchGalJob);
		}
		return searchGalJobHandler2;
	}

	Account$EasAccount(final AccountMeta accountMeta, final HostAuth hostAuth) {
		super(accountMeta, hostAuth);
	}

	@Override
	protected void createWorker() {
		this.worker = new Worker(this, new EasJobFactory());
	}

	@Override
	public boolean supportsPush() {
		// The 0.01 margin lets a parse that rounds just below 14.0 still count. For example,
		// "14.0" and "14.1" pass, and "12.1" fails.
		return Eas.parseVersion(this.getIncomingServer())
				+ 0.01 >= 14.0;
	}

	@Override
	public void startSync2() {
		this.getWorker().startPush(this.getSyncableMailboxes());
	}

	@Override
	public void stopSync2() {
		this.getWorker().startPolling(this.getSyncableMailboxes());
	}

	@Override
	public boolean isConfigured() {
		return Eas.parseVersion(this.getIncomingServer())
				+ 0.01 >= 12.0
				&& this.hasServerFeature("Search");
	}

	@Override
	public void validateCertChain(final X509Certificate[] certificates,
			final IAccount.QueryCertValidityCallBack callback,
			final boolean interactive) {
		super.validateCertChain(certificates,
				new Account$EasAccount$1(this, certificates, callback, interactive), interactive);
	}

	@Override
	public void validateThen(final String host, final Runnable onComplete) {
		new Account$EasAccount$2(this, host, onComplete).execute(new Void[0]);
	}

	/**
	 * Loops only on redirects. The first two store the redirect host and retry, and a third
	 * returns. Provisioning exceptions trigger enforcement and return. UserPasswordException is
	 * rethrown, and anything else is logged.
	 */
	@Override
	@SneakyThrows
	public void renewProvisioning() {
		int n = 0;
		while (true) {
			try {
				final JadeEasClient jadeEasClient = (JadeEasClient) ClientFactory.createClient(this, false);
				boolean primarySet = false;
				if (this.supportsSettings()) {
					final GetUserInfoResult userInfo = jadeEasClient
							.getUserInfo();
					for (final String s : userInfo.getSmtpAddresses()) {
						if (TextUtils.equals(s, this.getSyncState())) {
							primarySet = true;
							break;
						}
					}
					// When the server's SMTP list lacks the current address, its primary address
					// is used. Failing that, the first SMTP address is used.
					if (!primarySet) {
						if (!TextUtils.isEmpty(userInfo
								.getPrimaryAddress())) {
							this.setEmailAddress(userInfo
									.getPrimaryAddress());
							primarySet = true;
						} else if (!userInfo.getSmtpAddresses().isEmpty()) {
							this.setEmailAddress(userInfo
									.getSmtpAddresses().get(0));
							primarySet = true;
						}
					}
				}
				// Recipient data is updated only with the ResolveRecipients feature.
				if (this.isValid()) {
					EasLightCommand.updateAccountFromRecipient(
							this, jadeEasClient, primarySet);
				}
			} catch (ProvisionRequiredException ex) {
				this.applyProvisionEnforcement(false);
			} catch (WipeDeviceRequiredException ex2) {
				this.applyProvisionEnforcement(true);
			} catch (ProvisionNeededException ex3) {
				this.applyProvisionEnforcement(false);
			} catch (UserPasswordException ex6) {
				throw ex6;
			} catch (RedirectException ex4) {
				++n;
				if (n < 3) {
					try {
						this.getHostAuthInfo().setUsername(
								new URI(ex4.getLocation()).getHost());
						continue;
					} catch (URISyntaxException ex5) {
						LogUtils.logInfo(LogUtils.LogCategory.JOB,
								"redirect url is not valid : "
										+ ex4.getLocation());
					}
				}
			} catch (Throwable t) {
				LogUtils.logError(LogUtils.LogCategory.EAS, t.toString());
			}
			return;
		}
	}
}

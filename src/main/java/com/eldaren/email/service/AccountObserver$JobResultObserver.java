/*
 * Turns failed job results into events on the EventManager queue, with one branch per exception
 * type. Results other than FAIL, and failures whose exception matches none of the branches,
 * produce nothing. Some branches add a condition: login failures need a possible retry,
 * server-disabled failures need a job that carries an account, and proxy timeouts need background
 * work to be restricted.
 */
package com.eldaren.email.service;

import com.eldaren.email.model.event.AccountLoginFailEvent;
import com.eldaren.email.model.event.CertificateNotTrustEvent;
import com.eldaren.email.model.event.EventManager;
import com.eldaren.email.model.event.OAuthLoginEvent;
import com.eldaren.email.model.event.ProxySocketTimeOutEvent;
import com.eldaren.email.api.event.RequestExceedLimitEvent;
import com.eldaren.email.model.event.ServerDisableEvent;
import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.api.exception.LoginFailureException;
import com.eldaren.email.api.exception.RequestExceedLimitException;
import com.eldaren.email.api.exception.ServerDisabledException;
import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.api.job.Job.FinishResult.Result;
import com.eldaren.email.api.job.JobObserver;
import com.eldaren.email.api.job.JobObserver.SimpleJobObserver;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.oauth.OAuthRequiredInfo;
import com.eldaren.email.job.IAccountJob;
import com.eldaren.email.job.OAuthLoginRequiredException;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.protocol.OAuthNeededException;
import com.eldaren.email.protocol.ProxySocketTimeoutException;

class AccountObserver$JobResultObserver extends JobObserver.SimpleJobObserver {
        /**
         * Back-reference to the owning AccountObserver.
         */
        final AccountObserver accountObserver;

        AccountObserver$JobResultObserver(AccountObserver accountObserver) {
            this.accountObserver = accountObserver;
        }

        @Override
        public void onJobFinish(Job job, Job.FinishResult result) {
            if(Job.FinishResult.Result.FAIL == result.getResult()) {
                // A null throwable matches no instanceof test, so nothing is enqueued.
                Throwable exception = result.getThrowable();
                if (exception instanceof LoginFailureException) {
                    // Non-retryable login failures raise no event.
                    if(((LoginFailureException)exception).canRetry()) {
                        AccountLoginFailEvent event = new AccountLoginFailEvent(((LoginFailureException) exception).getAccount());
                        EventManager.getInstance().enqueue(event);
                    }
                } else if(exception instanceof ServerDisabledException) {
                    // The event needs an account, which only an IAccountJob supplies, so
                    // server-disabled failures from other jobs are dropped.
                    if(job instanceof IAccountJob) {
                        ServerDisableEvent event = new ServerDisableEvent(((IAccountJob) job).getAccount(), (ServerDisabledException) exception);
                        EventManager.getInstance().enqueue(event);
                    }
                } else if(exception instanceof RequestExceedLimitException) {
                    // Limit and certificate failures are forwarded unconditionally, each wrapping
                    // the exception itself.
                    RequestExceedLimitEvent event = new RequestExceedLimitEvent((RequestExceedLimitException)exception);
                    EventManager.getInstance().enqueue(event);
                } else if(exception instanceof CertificateNotTrustException) {
                    CertificateNotTrustEvent event = new CertificateNotTrustEvent((CertificateNotTrustException)exception);
                    EventManager.getInstance().enqueue(event);
                } else if(exception instanceof OAuthLoginRequiredException) {
                    // The request info carries both the account and the request code taken from
                    // the exception.
                    OAuthRequiredInfo oAuthRequiredInfo = new OAuthRequiredInfo(((OAuthLoginRequiredException)exception).getAccount(), ((OAuthLoginRequiredException) exception).getRequestCode());
                    OAuthLoginEvent event = new OAuthLoginEvent(oAuthRequiredInfo);
                    EventManager.getInstance().enqueue(event);
                } else if(exception instanceof OAuthNeededException) {
                    // This exception carries only an account id, so the account must be looked up
                    // first.
                    long id = ((OAuthNeededException)exception).getAccountId();
                    try {
                        // When the lookup throws EntityNotFoundException, the failure is dropped
                        // without an event.
                        IAccount account = UnitedAccount.getInstance().getAccountById(id);
                        OAuthLoginEvent event = new OAuthLoginEvent(new OAuthRequiredInfo(account));
                        EventManager.getInstance().enqueue(event);
                    } catch(EntityNotFoundException ignore) {
                    }
                } else if(exception instanceof ProxySocketTimeoutException) {
                    // Without background restriction the timeout is ignored; with it, the
                    // exception text is logged and then the event is enqueued.
                    if(Configurations.getInstance().isBackgroundRestricted()) {
                        LogUtils.log(LogUtils.LogCategory.PROXY, "Can not connect proxy server when network connected." + exception.toString());
                        ProxySocketTimeOutEvent event = new ProxySocketTimeOutEvent();
                        EventManager.getInstance().enqueue(event);
                    }
                }
            }
        }
    }

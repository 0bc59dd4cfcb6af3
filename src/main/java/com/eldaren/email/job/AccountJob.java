/*
 * Base class for jobs that act on one account. runJob first refuses to run while a stored
 * retry-after time lies in the future for a sync-enabled account, then calls the subclass's
 * execute and turns each known failure into a fail call with a matching exception. getClient
 * lazily gets and caches a protocol client: a pooled POP client for the default account, otherwise
 * one from ClientFactory. cancel disconnects that client, and both methods are synchronized on the
 * job. Redirects and some provisioning outcomes rerun the whole job through runJob, with redirects
 * capped at three per job instance.
 */
package com.eldaren.email.job;

import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.exception.LoginFailureException;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.RequestExceedLimitException;
import com.eldaren.email.api.exception.ServerDisabledException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.eas.EasException;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.commandstatus.AccessDeniedException;
import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;
import com.eldaren.email.exchange.eas.commandstatus.EasStaleFolderListException;
import com.eldaren.email.exchange.eas.commandstatus.ProvisionRequiredException;
import com.eldaren.email.exchange.eas.commandstatus.WipeDeviceRequiredException;
import com.eldaren.email.exchange.eas.httpstatus.ProvisionException;
import com.eldaren.email.exchange.eas.httpstatus.RedirectException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapFolderNotExistException;
import com.eldaren.email.job.pop.PopClientHolder;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.login.OAuthNeededHelper;
import com.eldaren.email.login.ServerDisabledHelper;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.protocol.AttachmentLoadException;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.protocol.OAuthNeededException;
import com.eldaren.email.protocol.ProtocolClient;
import com.eldaren.email.protocol.StaleFolderListException;
import com.eldaren.email.utils.concurrent.JadeExecutor;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

public abstract class AccountJob extends AbsJob implements IAccountJob {
    private static final String logTag = AccountJob.class.getSimpleName();
    /**
     * Cached client shared by getClient, cancel and handleRedirect. It is null until first use and
     * again after a redirect, so the next getClient builds a fresh one.
     */
    ProtocolClient client;
    /**
     * Counts redirects over the whole life of this job instance and is never reset, so the reruns
     * started by handleRedirect all share one limit.
     */
    private int redirectCount = 0;
    private final Account account;


    @Override
    public IAccount getAccountInterface() {
        return this.getAccount();
    }

    public AccountJob(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return this.account;
    }

    /**
     * Subclass work. Its boolean becomes runJob's result, and anything it throws is routed through
     * runJob's handlers.
     */
    protected abstract boolean execute() throws Exception;

    /**
     * The cancel check comes first, so a cancelled job never creates or returns a client.
     */
    protected synchronized ProtocolClient getClient() throws CancelException {
        if (isCancelled()) {
            throw new CancelException("Job Cancelled");
        }

        if (client == null) {
            // Send jobs skip the POP pool and ask ClientFactory for a non-sync client, which gives
            // SMTP unless the account has sync enabled.
            boolean isSend = this instanceof AbsSendJob;
            if (account.isDefault() && !isSend) {
                // The default account must be a Pop3Account for this cast. A null from takeClient
                // falls through to ClientFactory below.
                client = PopClientHolder.takeClient((Account.Pop3Account)account);
            }

            if (client == null) {
                client = ClientFactory.createClient(account, !isSend);
            }
        } else if(client instanceof JadeEasClient) {
            // A cached EAS client gets validate params rebuilt from the account on every call, so
            // host-auth or policy changes made since its creation reach it.
            EasCommand.ValidateParams params = buildValidateParams(account);
            ((JadeEasClient)client).setAccount(params);
        }

        return client;
    }

    @Override
    protected boolean runJob() {
        boolean result = false;
        // The throttle check only applies to sync-enabled accounts. The stored value is a
        // wall-clock millisecond time keyed by the user address.
        if(getAccount().isSyncEnabled()) {
            final long retryAfter = Configurations.getInstance().getPreferences().getRetryAfter(getAccount().getUserAddress());
            if(System.currentTimeMillis() < retryAfter) {
                // Fails with the stored time and skips execute. For example, a limit 30 s ahead
                // makes every run in those 30 s fail here.
                fail(new RequestExceedLimitException("service unavailable, please retry after " + new Date(retryAfter), retryAfter));
                return result;
            }
        }
        // Every handler below calls fail. result stays false except where the redirect or
        // provision paths rerun the job and return that run's result.
        try {
            // RedirectException is caught in this inner try, so the IOException that
            // handleRedirect throws after three redirects falls to the Throwable catch below and
            // is logged and failed.
            try {
                result = execute();
            } catch (RedirectException e) {
                result = handleRedirect(getAccount(), e);
            }
        } catch (UserPasswordException e) {
            handleUserPasswordException(e);
        } catch (AuthenticationException e) {
            handleAuthenticationException(e);
        } catch (AccessDeniedException e) {
            handleCommandFailure(e);
        } catch (ProvisionRequiredException e) {
            // Both provision exception types go to handleProvisionFailure, which may rerun the
            // job.
            result = handleProvisionFailure(e);
        } catch (WipeDeviceRequiredException e) {
            result = handleWipeRequired(e);
        } catch (ProvisionException e) {
            result = handleProvisionFailure(e);
        } catch (EasStaleFolderListException e) {
            // EAS and IMAP stale-folder errors are wrapped in the common StaleFolderListException
            // before failing.
            handleStaleFolderList(new StaleFolderListException(e));
        } catch (ImapFolderNotExistException e) {
            handleStaleFolderList(new StaleFolderListException(e));
        } catch (CertificateNotTrustException e) {
            handleCertificateNotTrust(e);
        } catch (AttachmentLoadException e) {
            handleAttachmentLoadFailure(e);
        } catch (OAuthAuthenticateException e) {
            handleOAuthFailure(e);
        } catch(ServerUnreachableException e) {
            handleServerUnreachable(e);
        } catch (RequestExceedLimitException e) {
            handleRequestExceedLimit(e);
        } catch (Throwable e) {
            // Catches everything not listed above, including the redirect-cap IOException.
            logException(e);
        }
        return result;
    }

    /**
     * Counts 1 to 3 each rerun the job against the redirected host, and the fourth redirect
     * throws. A server that redirects every time therefore yields three reruns and then an
     * IOException.
     */
    private boolean handleRedirect(Account account, RedirectException e) throws IOException {
        redirectCount++;
        if (redirectCount <= 3) {
            // Changes go into a copy, which copyFrom then writes back to the account's host auth.
            final HostAuth hostAuth = account.getHostAuthInfo().createCopy();
            try {
                // On a malformed location the copy keeps the old server and the job still
                // reruns.
                hostAuth.setRecvAddress(new URI(e.getLocation()).getHost());
            } catch (URISyntaxException syntaxError) {
                LogUtils.warn(LogUtils.LogCategory.JOB, "redirect url is not valid : " + e.getLocation());
            }
            account.getHostAuthInfo().copyFrom(hostAuth);
            // Dropping the cached client makes getClient connect to the new host on the rerun.
            client = null;
            // Re-enters runJob, including its retry-after check. The rerun's result becomes this
            // job's result.
            return runJob();
        } else {
            LogUtils.error(logTag, e, "Exceed max redirect count");
            throw new IOException("Exceed max redirect count");
        }
    }

    /**
     * super.cancel runs first, so a later getClient throws CancelException. In low-power mode the
     * disconnect runs on the serial executor at EMERGENCY priority instead of on the calling
     * thread.
     */
    @Override
    public synchronized void cancel() {
        super.cancel();
        if (client != null) {
            if (Configurations.getInstance().isLowPower()) {
                JadeExecutor.executeSerial(new Runnable() {
                    @Override
                    public void run() {
                        client.disconnect();
                    }
                }, Job.Priority.EMERGENCY);
            } else {
                client.disconnect();
            }
        }
    }

    private void handleCertificateNotTrust(CertificateNotTrustException e) {
        fail(e);
        LogUtils.error(logTag, e, "Exception caught:%s", e);
    }

    /**
     * -1 is the status code used when there is no command status, matching handleCommandFailure's
     * default.
     */
    private void handleUserPasswordException(UserPasswordException e) {
        fail(new LoginFailureException(account, e,
                LoginFailureException.ExceptionType.INVALID_USER_PASSWORD, -1));
        LogUtils.error(logTag, e, "Job Failed, Exception:%s", e.toString());
    }

    /**
     * Picks the failure by exception type: invalid credentials become a login failure, and a
     * disabled protocol becomes ServerDisabledException with a help URL for this host and
     * protocol.
     */
    private void handleAuthenticationException(AuthenticationException e) {
        String host = getAccount().getHostAuthInfo().getServer();
        if (e.getExceptionType() == AuthenticationException.ExceptionType.INVALID_USER_PASSWORD) {
            fail(new LoginFailureException(account, e,
                    LoginFailureException.ExceptionType.INVALID_USER_PASSWORD, -1));
            LogUtils.error(logTag, e, "Job Failed, Exception:%s", e.toString());
        } else if (e.getExceptionType() == AuthenticationException.ExceptionType.PROTOCOL_DISABLE) {
            String helpUrl = ServerDisabledHelper.getHelpUrl(host, e.getProtocol());
            fail(new ServerDisabledException(e, helpUrl));
            LogUtils.error(logTag, e, "Job Failed, Exception:%s", e.toString());
        }  else if (OAuthNeededHelper.reauthenticate(host, e)) {
            fail(new OAuthNeededException(account.getAccountId(), e));
            LogUtils.error(logTag, e, "Job Failed, Exception:%s", e.toString());
        } else {
            fail(new LoginFailureException(account, e,
                    LoginFailureException.ExceptionType.UNKNOWN, -1));
            LogUtils.error(logTag, e, "Job Failed, Exception:%s", e.toString());
        }

    }

    /**
     * A CommandStatusException passes its status code on, and any other exception gets -1.
     */
    private void handleCommandFailure(Exception e) {
        int code = -1;
        if (e instanceof CommandStatusException) {
            code = ((CommandStatusException) e).getStatusCode();
        }
        fail(new LoginFailureException(account, e, LoginFailureException.ExceptionType.UNKNOWN,
                code));
        LogUtils.error(logTag, e, "Job Failed, Exception:%s", e.toString());
    }

    private void handleAttachmentLoadFailure(AttachmentLoadException e) {
        fail(e);
        LogUtils.error(logTag, e, "Job Failed, Exception:%s", e.toString());
    }

    /**
     * The OAuth error is replaced by an OAuthLoginRequiredException that carries only its message
     * and the account.
     */
    private void handleOAuthFailure(OAuthAuthenticateException e) {
        fail(new OAuthLoginRequiredException(e.getMessage(), account));
        LogUtils.error(logTag, e, "Job Failed, Exception:%s", e.toString());
    }

    private void handleServerUnreachable(ServerUnreachableException e) {
        fail(e);
        LogUtils.error(logTag, e, "Job Failed, Exception:%s", e.toString());
    }

    /**
     * Stores the limit so that runJob refuses to run until then, and delays the worker's sync by
     * the remaining time. For example, a limit 60000 ms ahead saves that time and delays sync by
     * 60000 ms.
     */
    private void handleRequestExceedLimit(RequestExceedLimitException e){
        fail(e);
        LogUtils.error(logTag, e, "Job Failed, Exception:%s", e.toString());
        Configurations.getInstance().getPreferences().setRetryAfter(account.getUserAddress(), e.getLimit());
        getAccount().getWorker().delaySync(e.getLimit() - System.currentTimeMillis());
    }

    /**
     * Logs, then applies provisioning enforcement without wipe. On success the whole job reruns;
     * otherwise the original error, or the enforcement error, is failed.
     */
    private boolean handleProvisionFailure(EasException e) {
        LogUtils.error(logTag, e, "Job Failed, Exception:%s", e.toString());
        boolean result = false;
        try {
            if (getAccount().applyProvisionEnforcement(false)) {
                // runJob catches its own failures, so the catch below only covers
                // applyProvisionEnforcement.
                result = runJob();
            } else {
                fail(e);
            }
        } catch (Exception ex) {
            LogUtils.error(logTag, ex,
                    "Job Failed, and need provision, but provision fail, Exception:%s",
                    ex.toString());
            fail(ex);
        }

        return result;
    }

    /**
     * Applies enforcement with wipe and then fails with the original error in every case. It
     * always returns false, so the job never reruns after a wipe request.
     */
    private boolean handleWipeRequired(EasException e) {
        LogUtils.error(logTag, e, "Job Failed, Exception:%s", e.toString());
        try {
            getAccount().applyProvisionEnforcement(true);
            fail(e);
        } catch (Exception ex) {
            LogUtils.error(logTag, ex,
                    "Job Failed, and need wipe, but provision fail, Exception:%s",
                    ex.toString());

            fail(ex);
        }
        return false;
    }

    /**
     * Same construction as in ClientFactory: an account without a current policy sends an empty
     * policy name.
     */
    private EasCommand.ValidateParams buildValidateParams(Account account) {
        return new EasCommand.ValidateParams(account.getHostAuthInfo().toData(),
                account.getIncomingServer(), account.getCurrentPolicy() == null ? "" : account.getCurrentPolicy().getPolicyName());
    }

    private void handleStaleFolderList(StaleFolderListException e) {
        LogUtils.error(logTag, e, "Stale folder list");
        fail(e);
    }

    /**
     * Logging is skipped for cancelled jobs, but fail is still called.
     */
    protected void logException(Throwable e) {
        if (!isCancelled()) {
            // Closed IMAP connections are logged without a stack trace.
            if (e instanceof ImapConnectionClosedException) {
                // do not show stack
                LogUtils.error(logTag, "Exception caught:%s", e);
            } else {
                LogUtils.error(logTag, e, "Exception caught:%s", e);
            }
        }

        fail(e);
    }

    @Override
    protected String getDescription() {
        return getAccount().getDescription();
    }

}

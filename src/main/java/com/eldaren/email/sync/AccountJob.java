/*
 * Runs one unit of mail work for a single account and turns each failure into a recorded exception
 * that the base job reports. doWork first holds back EAS accounts using a stored retry time and an
 * attempt count. It then calls the subclass's execute, follows a server redirect by rewriting the
 * host auth, and sends each exception type to a handler. Most handlers only record and log; some
 * EAS statuses trigger provisioning, which may run doWork again. The protocol session is built
 * lazily by getTransport and disconnected by cancel, and both are synchronized on the job.
 */
package com.eldaren.email.sync;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.event.ClientCertificationErrorEvent;
import com.eldaren.email.event.EventManager;
import com.eldaren.email.exception.AccountException;
import com.eldaren.email.exception.AccountLoginException;
import com.eldaren.email.api.exception.AuthenticationFailedException;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.exception.ConnectionException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailStateException;
import com.eldaren.email.exception.RetryException;
import com.eldaren.email.api.exception.ServerBusyException;
import com.eldaren.email.exception.ServerException;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.log.Logger2.LogEvent;
import com.eldaren.email.imap.exception.ImapProtocolException;
import com.eldaren.email.imap.exception.RetryableException;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.model.ProvisionHelper;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.EasException;
import com.eldaren.email.eas.httpstatus.ForbiddenException;
import com.eldaren.email.eas.httpstatus.RedirectException;
import com.eldaren.email.eas.httpstatus.RetryWithException;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.status.ItemStatus;
import com.eldaren.email.eas.status.LimitStatus;
import com.eldaren.email.eas.status.MailboxStatus;
import com.eldaren.email.eas.status.ProvisionStatus;
import com.eldaren.email.eas.status.SearchStatus;
import com.eldaren.email.hint.HelpUrls;
import com.eldaren.email.hint.ProviderHints;
import com.eldaren.email.send.AttachmentNotLoadedException;
import com.eldaren.email.send.ErrorCodeException;
import com.eldaren.email.send.SendWrappedException;
import com.eldaren.email.send.Session;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.sync.pop.SessionCache;
import com.eldaren.email.async.TaskExecutor;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

public abstract class AccountJob extends BaseJob implements SyncStateProvider {
    private final Account2 account;
    /**
     * Counts the redirects followed over this job's whole life and is never reset, so a fourth
     * redirect in the same job fails even when the earlier ones worked.
     */
    private int redirectCount = 0;
    /**
     * Session used by execute; it stays null until getTransport first builds it.
     */
    private Session transport;

    @Override
    public Folder getSyncState() {
        return getAccount();
    }

    public AccountJob(Account2 account) {
        this.account = account;
    }

    public Account2 getAccount() {
        return this.account;
    }

    /**
     * Synchronized with cancel, so a session is not created while cancel is reading the field. The
     * cancel check comes first, so a cancelled job never opens a new connection.
     */
    protected synchronized Session getTransport() throws StoreException {
        if (isCancelRequested()) {
            throw new StoreException("Job Cancelled");
        }

        if (this.transport == null) {
            // Send jobs never take a POP3 session from the cache, and they pass false as the
            // factory's second argument; every other job passes true.
            boolean send = this instanceof SendJob;
            if (account.isPop3() && !send) {
                this.transport = SessionCache.takeOrCreate((Account2.Pop3Account) account);
            }

            // Reached for non-POP3 accounts, for send jobs, and when the POP3 cache returned null.
            if (this.transport == null) {
                this.transport = SyncJobFactory.createSyncJob(account, !send);
            }
        } else if (this.transport instanceof EasClient) {
            ((EasClient) this.transport).setAccount(SyncJobFactory.buildRequest(this.account));
        }

        return this.transport;
    }

    @Override
    protected boolean isRunnableNow() {
        // Also needs a network connection and a host auth whose failure count is below the limit.
        return super.isRunnableNow() &&
                PlatformServices.getInstance().hasNetwork() &&
                account.getHostAuth().getHolder().isBelowLimit();
    }

    @Override
    protected boolean doWork() {
        boolean result = false;

        if (getAccount().isEas()) {
            // An EAS account waits until its stored retry time has passed. After exactly 3
            // attempts it returns false without recording a new exception.
            long retry = PlatformServices.getInstance().getRetryStore().getRetryTime(getAccount().getEmailAddress());
            if (System.currentTimeMillis() < retry) {
                // Example: a stored retry time 30 s in the future records a RetryException naming
                // that time and returns false before execute is ever called.
                setException(new RetryException("service unavailable, please retry after " + new Date(retry), retry));
                return result;
            } else if (3 == getAccount().getAttempts()) {
                return result;
            }
        }

        // failures while following a redirect are handled by the outer catches
        try {
            // Only execute's redirect is caught here; followRedirect calls doWork again, which
            // repeats the retry-time gate and the whole catch chain below.
            try {
                result = execute();
            } catch (RedirectException e) {
                result = this.followRedirect(getAccount(), e);
            }
        } catch (AuthenticationFailedException error) {
            handleInvalidCredentials(error);
        } catch (LoginException loginException) {
            handleServerError(loginException);
        } catch (ForbiddenException e) {
            handleForbidden(e);
        } catch (ProvisionStatus provisionStatus) {
            handleGenericException(provisionStatus);
        } catch (ItemStatus itemStatus) {
            result = handleRetryableResponse(itemStatus);
        } catch (SearchStatus searchStatus) {
            result = handleFatalResponse(searchStatus);
        } catch (RetryWithException e) {
            result = handleRetryableResponse(e);
        } catch (MailboxStatus mailboxStatus) {
            // Mailbox-status and IMAP protocol failures are both wrapped and recorded as a stale
            // folder list.
            handleStaleFolderList(new SendWrappedException(mailboxStatus));
        } catch (ImapProtocolException e) {
            handleStaleFolderList(new SendWrappedException(e));
        } catch (CertificateVerifyException certificateFormatException) {
            handleCertificateError(certificateFormatException);
        } catch (MailStateException e) {
            handleAccountFailure(e);
        } catch (AttachmentNotLoadedException e) {
            handleAttachmentNotLoaded(e);
        } catch (StorageException e) {
            handleProcessingError(e);
        } catch (ServerBusyException serverBusyException) {
            handleServerBusy(serverBusyException);
        } catch (RetryException e) {
            handleServiceUnavailable(e);
        } catch (ConnectionException e) {
            handleConnectionError(e);
        } catch (ServerException e) {
            handleServerException(e);
        } catch (LimitStatus e) {
            handleUnknownStatus(e);
        } catch (Throwable throwable) {
            handleUnexpectedError(throwable);
        }

        return result;
    }

    /**
     * Points the account's receive host at the host named in the redirect location, then retries
     * the whole job through doWork. Only the host part of the location URI is kept, so its path
     * and port are not carried over.
     */
    private boolean followRedirect(Account2 account, RedirectException redirectError) throws IOException {
        ++redirectCount;
        // The count first exceeds 3 on the fourth redirect; the IOException then reaches the outer
        // catches of the doWork that called this method.
        if (redirectCount > 3) {
            Logger2.error("AccountJob", redirectError, "Exceed max redirect count");
            throw new IOException("Exceed max redirect count");
        }

        HostAuth auth = account.getHostAuth().copy();
        try {
            auth.setRecvAddress(new URI(redirectError.getLocation()).getHost());
        } catch (URISyntaxException e) {
            Logger2.info(LogCategory.JOB, "redirect url is not valid : " + redirectError.getLocation());
        }

        account.getHostAuth().copyFrom(auth);
        // Dropping the session makes the next getTransport call build a new one from the updated
        // host auth.
        this.transport = null;

        return doWork();
    }

    @Override
    public synchronized void cancel() {
        super.cancel();
        if (transport != null) {
            if (PlatformServices.getInstance().isAppForeground()) {
                // The session is copied into a local so the queued task disconnects this session
                // even if the field changes first. In the foreground the disconnect runs on the
                // serial executor at UI priority; otherwise it runs on the calling thread.
                final Session session = transport;
                TaskExecutor.executeSerial(new Runnable() {
                    @Override
                    public void run() {
                        session.disconnect();
                    }
                }, TaskPriority.UI);
            } else {
                transport.disconnect();
            }
        }
    }

    private void handleGenericException(Exception e) {
        // The code stays -1 unless the exception carries an EAS status code.
        int errorCode = -1;
        if (e instanceof EasStatusException) {
            errorCode = ((EasStatusException) e).getCode();
        }

        AccountException accountException = new AccountException(account, e, AccountException.FailureType.UNKNOWN, errorCode);
        setException(accountException);
        Logger2.error("AccountJob", e, "Job Failed, Exception:%s", e.toString());
    }

    private void handleAccountFailure(MailStateException e) {
        setException(e);
        Logger2.info("AccountJob", "Job Failed, Exception:%s", e.toString());

        // The only handler here that posts an event through the EventManager; the others only log
        // or report.
        EventManager.getInstance().postEvent(new ClientCertificationErrorEvent(getAccount(), e));
    }

    private void handleInvalidCredentials(AuthenticationFailedException error) {
        AccountException accountException = new AccountException(account, error, AccountException.FailureType.INVALID_USER_PASSWORD, -1);
        setException(accountException);
        Logger2.error("AccountJob", error, "Job Failed, Exception:%s", error.toString());
    }

    /**
     * Reasons are checked in order. A bad user name or password comes first, then a disabled
     * protocol, recorded with a help URL for the host-auth domain. Next is a provider that
     * ProviderHints says needs special setup, and anything else becomes an unknown failure with
     * code -1.
     */
    private void handleServerError(LoginException exception) {
        String domain = getAccount().getHostAuth().getDomain();
        if (exception.getReason() == LoginException.LoginFailure.INVALID_USER_PASSWORD) {
            AccountException accountException = new AccountException(account, exception, AccountException.FailureType.INVALID_USER_PASSWORD, -1);
            setException(accountException);
            Logger2.error("AccountJob", exception, "Job Failed, Exception:%s", exception.toString());
        } else if (exception.getReason() == LoginException.LoginFailure.PROTOCOL_DISABLE) {
            String url = HelpUrls.getHelpUrl(domain, exception.getAccount());
            setException(new AccountLoginException(exception, url));
            Logger2.error("AccountJob", exception, "Job Failed, Exception:%s", exception.toString());
        } else if (ProviderHints.requiresSpecialSetup(domain, exception)) {
            setException(new ErrorCodeException(account.getId2(), exception));
            Logger2.error("AccountJob", exception, "Job Failed, Exception:%s", exception.toString());
        } else {
            AccountException accountException = new AccountException(account, exception, AccountException.FailureType.UNKNOWN, -1);

            setException(accountException);
            Logger2.error("AccountJob", exception, "Job Failed, Exception:%s", exception.toString());
        }
    }

    private void handleForbidden(ForbiddenException e) {
        Logger2.error("AccountJob", e, "Job Failed, Exception:%s", e.toString());

        // Reports an HTTP 403 event with the address, the protocol version and the concrete job
        // class, then records the exception's HTTP status code as the failure code.
        Logger2.reportEvent(LogEvent.HTTP_403.name(),
                "emailAddress:%s, easVersion:%s, job:%s",
                account.getEmailAddress(),
                account.getProtocolVersion(),
                getClass().getSimpleName());

        AccountException accountException = new AccountException(account, e, AccountException.FailureType.UNKNOWN, e.getStatusCode());
        setException(accountException);

    }

    private void handleCertificateError(CertificateVerifyException certificateFormatException) {
        setException(certificateFormatException);
        Logger2.error("AccountJob", certificateFormatException, "Exception caught:%s", certificateFormatException);
    }

    private void handleProcessingError(StorageException storageException) {
        // Only the storage exception's message is kept in the SyncException, not the exception
        // itself.
        SyncException syncException = new SyncException(storageException.getMessage(), account);
        setException(syncException);
        Logger2.error("AccountJob", storageException, "Job Failed, Exception:%s", storageException.toString());
    }

    private void handleServerBusy(ServerBusyException serverBusyException) {
        setException(serverBusyException);
        Logger2.error("AccountJob", serverBusyException, "Job Failed, Exception:%s", serverBusyException.toString());
    }

    private void handleServiceUnavailable(RetryException exception) {
        setException(exception);
        Logger2.error("AccountJob", exception, "Job Failed, Exception:%s", exception.toString());
        Logger2.reportEvent(LogEvent.EAS_503.name(), "503 error, account: " + getAccount().getEmailAddress() + ", errorMessage:\r\n" + exception.toString());
        // Stores the retry time and schedules the worker's wakeup after the time left; a
        // retryAfter 30 s ahead gives a 30,000 ms delay.
        PlatformServices.getInstance().getRetryStore().setRetryTime(account.getEmailAddress(), exception.getRetryAfter());
        getAccount().getWorker().scheduleWakeup(exception.getRetryAfter() - System.currentTimeMillis());
    }

    private void handleConnectionError(ConnectionException connectionException) {
        setException(connectionException);
        Logger2.error("AccountJob", connectionException, "Job Failed, Exception:%s", connectionException.toString());
    }

    private void handleServerException(ServerException serverException) {
        setException(serverException);
        Logger2.error("AccountJob", serverException, "Job Failed, Exception:%s", serverException.toString());
    }

    private void handleAttachmentNotLoaded(AttachmentNotLoadedException e) {
        setException(e);
        Logger2.error("AccountJob", e, "Job Failed, Exception:%s", e.toString());
    }

    private void handleUnknownStatus(LimitStatus status) {
        // Reported as an unknown common status event and logged as a warning rather than an error.
        Logger2.reportEvent(LogEvent.UNKNOWN_COMMON_STATUS.name(), status.toString());
        Logger2.warn("AccountJob", status, status.getMessage());
        setException(status);
    }

    /**
     * Runs a non-forced provisioning and records any provisioning error. On success the whole job
     * runs again through doWork, and that run's result becomes this job's result.
     */
    private boolean handleRetryableResponse(EasException e) {
        boolean result = false;

        Logger2.error("AccountJob", e, "Job Failed, Exception:%s", e.toString());

        ProvisionHelper.ProvisionResult pr = new ProvisionHelper(account).provision(false);
        if (pr.getError() != null) {
            setException(pr.getError());
        }

        if (pr.getSuccess()) {
            result = doWork();
        }

        return result;
    }

    /**
     * Records the status, then runs a forced provisioning whose outcome is ignored; the job
     * returns false either way.
     */
    private boolean handleFatalResponse(EasException e) {
        Logger2.error("AccountJob", e, "Job Failed, Exception:%s", e.toString());

        boolean result = false;
        setException(e);
        new ProvisionHelper(account).provision(true);

        return result;
    }

    private void handleStaleFolderList(SendWrappedException e) {
        Logger2.error("AccountJob", e, "Stale folder list");
        setException(e);
    }

    /**
     * Protected so subclasses can override it. Logging is skipped once a cancel is requested, and
     * retryable errors are only warned. The exception is recorded in every case, so run can attach
     * it to the failure result.
     */
    protected void handleUnexpectedError(Throwable e) {
        if (!isCancelRequested()) {
            if (e instanceof RetryableException) {
                Logger2.warn("AccountJob", "Exception caught:%s", e);
            } else {
                Logger2.error("AccountJob", e, "Exception caught:%s", e);
            }
        }

        setException(e);
    }

    @Override
    protected String getJobName() {
        return getAccount().getAccountName();
    }

    /**
     * One attempt of the subclass's work: it returns true on success. A thrown exception goes into
     * doWork's catch chain, where a RedirectException leads to a redirect retry.
     */
    protected abstract boolean execute() throws BaseMailException, IOException;
}

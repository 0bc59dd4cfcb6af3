/*
 * Keeps an Exchange ActiveSync Ping request open for an account's mailboxes so the server can push
 * change notifications, and adapts the heartbeat length as it goes. execute loops while the job is
 * not cancelled and shouldRun holds, and each pass first calls validateAccount, then builds the
 * mailbox list and issues one Ping. Each result goes through handlePingResult, which flags changed
 * mailboxes and then moves the heartbeat through increaseHeartbeat, decreaseHeartbeat or
 * resetHeartbeatRange. Those three methods share the heartbeat, its bounds, the high watermark and
 * the decreased flag, and only resetHeartbeatRange clears the watermark and the flag.
 */
package com.eldaren.email.job.eas;

import android.text.TextUtils;
import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.CertificationException;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;
import com.eldaren.email.exchange.eas.commandstatus.EasStaleFolderListException;
import com.eldaren.email.exchange.eas.ping.PingCommand;
import com.eldaren.email.exchange.eas.ping.PingResult;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapCmdFailException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.job.AccountJob;
import com.eldaren.email.job.JobPrecondition;
import com.eldaren.email.job.PushPrecondition;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.pop.exception.PopCmdFailException;
import com.eldaren.email.pop.exception.PopParseException;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.protocol.data.MailboxData;
import com.eldaren.email.smtp.exception.SmtpParseException;
import com.eldaren.email.utils.model.AccountUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EasPingJob extends AccountJob {
    private static final String logTag = EasPingJob.class.getSimpleName();
    /**
     * Full mailbox list given at construction; it is filtered again on every loop pass, so
     * sync-disabled flags set while the job runs take effect on the next Ping.
     */
    private final List<Mailbox> mailboxes;
    private final JobPrecondition precondition;
    /**
     * Heartbeat bounds in seconds; an UPDATE result from the server can replace them through
     * resetHeartbeatRange.
     */
    private long minHeartbeat = 300;
    private long maxHeartbeat = 1020;
    // current heartbeat in seconds
    private long heartbeat = 480;
    // high watermark
    private long highWaterMark = 0;
    /**
     * Set once the heartbeat has been lowered; from then on increaseHeartbeat leaves the heartbeat
     * alone until resetHeartbeatRange clears the flag.
     */
    private boolean heartbeatDecreased = false;

    public EasPingJob(final Account account, List<Mailbox> mailboxes) {
        super(account);
        this.mailboxes = mailboxes;
        // Push precondition checked by shouldRun before every loop pass.
        this.precondition = new PushPrecondition(getAccount());
        this.persistent = true;
    }

    @Override
    protected boolean execute() throws AuthenticationException, CertificationException, OAuthAuthenticateException, ServerUnreachableException,
            StartTlsUnsupportedException, UserPasswordException, CommandStatusException, ImapCmdBadException, ImapCmdFailException,
            ImapConnectionClosedException, ImapParseException, PopCmdFailException, PopParseException, CancelException,
            SmtpParseException, IOException {

        // Stays false when the loop ends through five failures, a CancelException, cancellation or
        // shouldRun turning false.
        boolean succeeded = false;

        // Consecutive timeouts and IO errors; a Ping that returns normally resets it, and a stale
        // folder list leaves it unchanged.
        int failures = 0;
        boolean callbackRegistered = false;
        // Validation and mailbox filtering run on every pass because the account or its mailbox
        // flags may have changed since the previous Ping.
        while (!this.isCancelled() && shouldRun()) {
            this.validateAccount();
            final List<MailboxData> mailboxes = new ArrayList<MailboxData>();
            for (final Mailbox mailbox : this.mailboxes) {
                if (!mailbox.isSyncDisabled()) {
                    // A type 65 mailbox is pinged only when the account's calendar sync flag is on
                    // and the configuration marks the account's domain as required.
                    if (65 == mailbox.getType()) {
                        if (getAccount().isCalendarSyncEnabled() && Configurations.getInstance().isRequired(getAccount().getDomain())) {
                            mailboxes.add(mailbox.toMailboxData());
                        }
                    } else {
                        mailboxes.add(mailbox.toMailboxData());
                    }
                }
            }
            logPingMailboxes(mailboxes);
            if (!mailboxes.isEmpty()) {
                try {
                    PingCommand.PingParams params = new PingCommand.PingParams(mailboxes, this.heartbeat);

                    // notify the observer shortly after the first ping is issued
                    if (!callbackRegistered) {
                        // The task fires on the timer's own thread about 500 ms after scheduling,
                        // which is usually while the blocking ping call below is still waiting,
                        // and it cancels its timer so the thread ends.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                observer.onStarted();
                                timer.cancel();
                            }
                        }, 500);
                        callbackRegistered = true;
                    }
                    // Blocks until the server answers or the heartbeat elapses.
                    PingResult result = ((JadeEasClient) this.getClient()).ping(params);
                    this.handlePingResult(result);

                    // Any changed mailbox ends the job with success so that the changes can be
                    // synced; a result with no changes loops into another Ping with the adjusted
                    // heartbeat.
                    if (!result.getChangedMailboxes().isEmpty()) {
                        succeeded = true;
                        break;
                    }
                    failures = 0;
                } catch (EasStaleFolderListException e) {
                    if (LogUtils.DEBUG_PUSH) {
                        LogUtils.debug(logTag, "EAS ping got folder list change notification.");
                    }
                    // The folder list is resynced and the loop pings again without counting a
                    // failure.
                    getAccount().syncFolderList(null);
                } catch (SocketTimeoutException e) {
                    // A timeout above the minimum heartbeat is treated as the heartbeat being too
                    // long: it drops 180 s and the count restarts. Timeouts at the minimum, or at
                    // or below the high watermark where no drop happens, count toward the limit of five.
                    if (this.heartbeat == this.minHeartbeat || this.heartbeat <= this.highWaterMark) {
                        if (LogUtils.DEBUG_PUSH) {
                            LogUtils.debug(logTag, "EAS ping got SocketTimeoutException.");
                        }
                        if (++failures >= 5) {
                            LogUtils.e(logTag, "EAS ping job failed because failure times reach the limit. Last exception is SocketTimeoutException." + e.getMessage());
                            break;
                        }
                    } else {
                        if (LogUtils.DEBUG_PUSH) {
                            LogUtils.debug(logTag, "EAS ping got SocketTimeoutException, so try to decrease heart beat.");
                        }
                        this.decreaseHeartbeat();
                        failures = 0;
                    }
                } catch (IOException e) {
                    if (LogUtils.DEBUG_PUSH) {
                        LogUtils.warn(logTag, e, "EAS ping got IOException. " + e.getMessage());
                    }
                    if (++failures >= 5) {
                        LogUtils.e(logTag, "EAS ping job failed because failure times reach the limit. Last exception is IOException. " + e.getMessage());
                        break;
                    }
                } catch (CancelException e) {
                    if (LogUtils.DEBUG_PUSH) {
                        LogUtils.debug(logTag, "EAS ping job is cancelled!");
                    }
                    break;
                } catch (Throwable e) {
                    LogUtils.warn(logTag, e, "EAS ping job got unexpected exception. " + e.getMessage());
                    throw e;
                }
            } else {
                succeeded = true;
                if (LogUtils.DEBUG_PUSH) {
                    LogUtils.debug(logTag, "No mailboxes need to ping. quit ping job.");
                }
                break;
            }
        }
        return succeeded;
    }


    /**
     * Marks the changed mailboxes before the heartbeat is adjusted; execute then reads the same
     * change list to decide whether to stop.
     */
    private void handlePingResult(PingResult result) {
        ArrayList<String> refreshList = result.getChangedMailboxes();
        if (!refreshList.isEmpty()) {
            if (LogUtils.DEBUG_PUSH) {
                LogUtils.debug(logTag, "EAS ping job got mailbox change notification.");
            }
            markMailboxesChanged(refreshList);
        }
        applyHeartBeatStatus(result);
    }


    /**
     * Refreshes the server values and the client's parameters at most once per 86,400,000 ms (24
     * hours), or whenever no incoming server is known yet.
     */
    private void validateAccount() throws AuthenticationException, CertificationException, OAuthAuthenticateException, ServerUnreachableException,
            StartTlsUnsupportedException, UserPasswordException, ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException,
            ImapParseException, PopCmdFailException, PopParseException, CancelException, SmtpParseException, IOException {
        // revalidate when never validated or at most once a day
        if (getAccount().getIncomingServer() == null || System.currentTimeMillis() - getAccount().getLastValidateTime() > 86400000L) {
            // Element 0 is stored as the incoming server and element 1 as the outgoing server.
            final String[] servers =  getClient().validate();
            final String incomingServer = servers[0];
            final String outgoingServer = servers[1];
            boolean updated = false;
            if (!TextUtils.equals(getAccount().getIncomingServer(), incomingServer)) {
                getAccount().setIncomingServer(incomingServer);
                updated = true;
            }
            if (!TextUtils.equals(getAccount().getOutgoingServer(), outgoingServer)) {
                getAccount().setOutgoingServer(outgoingServer);
                updated = true;
            }
            // A failure of EasLightCommand is only logged, so the account is still marked
            // validated below and the Ping goes ahead.
            try {
                EasLightCommand.run(getAccount(), getClient(), true);
            } catch (Throwable e) {
                LogUtils.log(LogUtils.LogCategory.EAS, e, " %s   %s", getAccount().getHostAuth().getAddress(),
                        getAccount().getHostAuth().getLogin());
            }

            getAccount().markValidated();
            // The client is rebuilt only when a server value changed, so later Pings go to the new
            // address.
            if (updated) {
                ((JadeEasClient) this.getClient()).setAccount(buildValidateParams(getAccount()));
            }
        }
    }

    /**
     * Sends an empty policy name when the account has no current policy.
     */
    private EasCommand.ValidateParams buildValidateParams(final Account account) {
        return new EasCommand.ValidateParams(account.getHostAuth().toHostAuthData(), account.getIncomingServer(),
                account.getCurrentPolicy() == null ? "" : account.getCurrentPolicy().getPolicyName());
    }

    private void logPingMailboxes(List<MailboxData> mailboxes) {
        if (LogUtils.DEBUG_PUSH) {
            String mailboxesList = "";
            for (final MailboxData mailbox : mailboxes) {
                // Each name is prefixed with ", ", so a non-empty list starts with a comma, and a
                // null display name adds an empty entry.
                mailboxesList += ", " + ModelConstants.nonNull(mailbox.getDisplayName(), "");
            }
            LogUtils.debug(logTag, "ping for account:%s mailboxes: %s heartbeat:%d", getAccount().getEmailAddress(), mailboxesList, this.heartbeat);
        }
    }

    /**
     * Server ids that match no known mailbox are skipped; a matched mailbox is marked unsynced so
     * a later sync picks it up.
     */
    private void markMailboxesChanged(List<String> refreshList) {
        for (String path : refreshList) {
            Mailbox changedMailbox = getAccount().findMailboxByServerId(path);
            if (null != changedMailbox) {
                changedMailbox.setSynced(false);
            }
        }
    }


    /**
     * Any heartbeat status other than these three leaves the heartbeat unchanged.
     */
    private void applyHeartBeatStatus(PingResult result) {
        switch (result.getHeartBeatStatus()) {
            case INCREASE:
                this.increaseHeartbeat();
                break;
            case DECREASE:
                this.decreaseHeartbeat();
                break;
            case UPDATE:
                this.resetHeartbeatRange(result.getHeartbeatInterval());
                break;
            default:
                break;
        }
    }


    /**
     * Records the current heartbeat as the watermark that decreases must stay above, then steps up
     * by 180 s up to the maximum. Example: 480 becomes 660, then 840, then 1020, and a further
     * step from 1020 would reach 1200 and is capped at 1020.
     */
    private void increaseHeartbeat() {
        if (this.heartbeat > this.highWaterMark) {
            this.highWaterMark = this.heartbeat;
            if (LogUtils.DEBUG_PUSH) {
                LogUtils.debug(logTag, "Setting high water mark at: " + this.highWaterMark);
            }
        }

        if (this.heartbeat < this.maxHeartbeat && !this.heartbeatDecreased) {
            this.heartbeat += 180;
            if (this.heartbeat > this.maxHeartbeat) {
                this.heartbeat = maxHeartbeat;
            }
            if (LogUtils.DEBUG_PUSH) {
                LogUtils.debug(logTag, "Increase ping heartbeat to " + this.heartbeat + "s");
            }
        }
    }

    /**
     * Steps down by 180 s, but only while the heartbeat is above both the minimum and the
     * watermark, clamping at the minimum. Example: 480 minus 180 gives 300, which equals the
     * default minimum.
     */
    private void decreaseHeartbeat() {
        if (this.heartbeat > this.minHeartbeat && this.heartbeat > this.highWaterMark) {
            this.heartbeat -= 180;
            this.heartbeatDecreased = true;
            if (this.heartbeat < this.minHeartbeat) {
                this.heartbeat = minHeartbeat;
            }
            if (LogUtils.DEBUG_PUSH) {
                LogUtils.debug(logTag, "Decreased ping heartbeat to " + this.heartbeat + "s");
            }
        }
    }

    /**
     * Adopts the server's interval as the new heartbeat and moves the bounds so that they include
     * it. Example: legal 600 against heartbeat 480 raises the minimum from 300 to 600 and leaves
     * the maximum at 1020. Legal 200 lowers the maximum to 200, and because that is below the
     * minimum of 300, the minimum also becomes 200.
     */
    private void resetHeartbeatRange(int legal) {
        if (LogUtils.DEBUG_PUSH) {
            LogUtils.debug(logTag, "Resetting min/max heartbeat, legal = " + legal);
        }
        if (legal > this.heartbeat) {
            if (this.minHeartbeat < legal) {
                this.minHeartbeat = legal;
            }
            if (this.minHeartbeat > this.maxHeartbeat) {
                this.maxHeartbeat = legal;
            }
        } else if (legal < this.heartbeat) {
            this.maxHeartbeat = legal;
            if (this.maxHeartbeat < this.minHeartbeat) {
                this.minHeartbeat = legal;
            }
        }
        this.heartbeat = legal;
        // Clearing the watermark and the decreased flag lets the heartbeat move in both directions
        // again from the new value.
        this.highWaterMark = 0;
        this.heartbeatDecreased = false;
    }

    @Override
    public boolean shouldRun() {
        // Evaluated at the top of every loop pass in execute, so disabling the account or losing
        // the push precondition stops the job after the current Ping returns.
        return !AccountUtil.isDisabled(getAccount()) && this.precondition.isSatisfied();
    }

}

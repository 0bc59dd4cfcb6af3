/*
 * Keeps an IMAP connection on the inbox waiting for a server change, and ends once one arrives so
 * the folder can be refreshed. performMailboxWork loops while the job is not cancelled and
 * PushPrecondition holds. Each pass opens the client and calls markRead on the mailbox's server id
 * with 1500000. A reported change closes the client, clears the connection pool for the account's
 * host and returns true. A closed connection is retried on a new client until five quick failures;
 * any other error ends the loop.
 */
package com.eldaren.email.job.imap;

import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.CertificationException;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.imap.ImapClient;
import com.eldaren.email.imap.ImapConnectionManager;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapCmdFailException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapFolderNotExistException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.job.ClientFactory;
import com.eldaren.email.job.JobPrecondition;
import com.eldaren.email.job.MailboxJob;
import com.eldaren.email.job.PushPrecondition;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.pop.exception.PopCmdFailException;
import com.eldaren.email.pop.exception.PopParseException;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.protocol.ConnectionInfo;
import com.eldaren.email.smtp.exception.SmtpParseException;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ImapIdleJob extends MailboxJob {
    /**
     * Built once from the account in the constructor and checked on every loop pass through
     * canRunNow.
     */
    private final JobPrecondition precondition;

    public ImapIdleJob(Mailbox mailbox) {
        super(mailbox);
        precondition = new PushPrecondition(getAccount());
        idleJob = true;
    }

    @Override
    protected boolean performMailboxWork() throws AuthenticationException, CertificationException,
            OAuthAuthenticateException, ServerUnreachableException, StartTlsUnsupportedException,
            UserPasswordException, ImapCmdBadException, ImapCmdFailException,
            ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException,
            PopCmdFailException, PopParseException, CancelException, SmtpParseException, IOException {
        boolean result = false;
        ImapClient client = (ImapClient) getClient();
        // Disconnects before the loop, which opens the client again on every pass.
        client.disconnect();
        final Mailbox mailbox = getMailbox();
        // failedTimes counts quick closed-connection failures since the last pass without a
        // change; started makes the ping timer be scheduled only once per run.
        int failedTimes = 0;
        int started = 0;
        while (!isCancelled() && canRunNow()) {
            try {
                // A failed open closes the client and rethrows, ending the job with the original
                // exception.
                client.open();
            } catch (Throwable e) {
                client.close();
                throw e;
            }
            long timeStart = System.currentTimeMillis();
            boolean success;
            try {
                if (LogUtils.DEBUG) {
                    LogUtils.info(LogUtils.LogCategory.IMAP, "Starting to send idle command.");
                }
                // ping once shortly after the first idle command is sent
                if(started==0){
                    // A one-shot Timer runs keepAlive.ping on the timer's own thread 500 ms after
                    // the first pass starts, then cancels the timer so its thread ends.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            try {
                                keepAlive.ping();
                            } finally {
                                timer.cancel();
                            }
                        }
                    }, 500L);
                    started = 1;
                }
                // A true result means a change was reported; false means the call returned without
                // one.
                success = client.markRead(mailbox.getServerId(), 1500000);
            } catch (ImapConnectionClosedException e) {
                // A connection that closes after more than one second is not counted. Example:
                // with four earlier quick failures, a close after 300 ms makes failedTimes 5 and
                // stops the loop; a close after 2000 ms leaves the count at 4.
                final boolean longtime = System.currentTimeMillis() - timeStart > 1000L;
                if (!longtime && ++failedTimes >= 5) {
                    LogUtils.e(LogUtils.LogCategory.IMAP, "Idle failed times reach limit. Stop idle job! " + e.getMessage());
                    break;
                }
                // The new client from ClientFactory is opened at the top of the next pass.
                client = (ImapClient) ClientFactory.createClient(getAccount(), true);
                continue;
            }catch(Throwable t){
                // With debug logging on, the client is closed and the error rethrown. Otherwise
                // the loop breaks, and the method closes the client below and returns false.
                if (LogUtils.DEBUG) {
                    LogUtils.e(LogUtils.LogCategory.IMAP, "Idle job got exception, stop idle " + t.getMessage());
                    client.close();
                    throw t;
                }
                break;
            }

            if(success){
                // Only this branch returns true; every other exit returns result, which stays
                // false.
                client.close();
                final ConnectionInfo connectionInfo = getAccount().getHostAuthInfo().getConnectionInfo(true);
                ImapConnectionManager.getInstance().clearPool(connectionInfo);
                if (LogUtils.DEBUG) {
                    LogUtils.info(LogUtils.LogCategory.IMAP, "Idle job got changes, start to refresh inbox. ");
                }
                mailbox.setVisible(false);
                return true;
            }
            if (LogUtils.DEBUG) {
                LogUtils.info(LogUtils.LogCategory.IMAP, "Idle job got result, but no changes. ");
            }
            // A pass that ends without a change resets the count, so only consecutive quick
            // failures reach the limit of five.
            failedTimes = 0;
        }

        if (LogUtils.DEBUG) {
            LogUtils.info(LogUtils.LogCategory.IMAP, "Idle job stopped at last.");
        }
        client.close();
        return result;
    }

    @Override
    public boolean canRunNow() {
        // Also the loop condition in performMailboxWork, so a running idle job stops once
        // PushPrecondition no longer holds.
        return precondition.isSatisfied();
    }
}

/*
 * Runs an EAS long-poll ping loop over a fixed set of mailboxes and adapts the heartbeat interval
 * to server feedback. Each pass refreshes the account's server settings when they are missing or
 * stale. It then selects mailboxes with a non-initial sync key whose type-specific settings allow
 * syncing, and sends a ping with the current heartbeat. A response listing folder ids marks those
 * mailboxes and ends the job. The heartbeat, its bounds, the high water mark and the reduced flag
 * are shared between the loop and the increase, decrease and reset helpers. Transport errors count
 * toward a limit of five consecutive failures.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.ProtocolVersion;
import com.eldaren.email.eas.ping.PingCommand.PingParams;
import com.eldaren.email.eas.ping.PingResponse;
import com.eldaren.email.eas.ping.PingResponse.HeartbeatAction;
import com.eldaren.email.eas.status.MailboxStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.sync.AccountJob;
import com.eldaren.email.sync.AccountStatusChecker;
import com.eldaren.email.sync.SyncJobFactory;
import com.eldaren.email.sync.SyncPermissionCheck;
import com.eldaren.email.sync.model.Defaults;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class EasPingJob extends AccountJob{
    /**
     * Both bounds start from platform values and can be overwritten by resetHeartbeat when the
     * server supplies an interval.
     */
    private long minHeartbeat = PlatformServices.getInstance().getMinHeartbeat();
    private long maxHeartbeat = PlatformServices.getInstance().getMaxHeartbeat();
    /**
     * Starts at 480 and is raised in the constructor to the platform minimum if that is larger, so
     * a 600-second minimum makes the first ping use 600.
     */
    private long heartbeat = 480; //seconds
    /**
     * Highest heartbeat at which an increase was requested; decreaseHeartbeat will not go below
     * this level, and a server UPDATE resets it to 0.
     */
    private long highWaterMark = 0;
    /**
     * Set by any decrease; while it is true, increases are skipped until resetHeartbeat clears it.
     */
    private boolean heartbeatReduced = false;
    /**
     * Milliseconds of the latest ping send, or -1 before the first ping.
     */
    private long lastPingTime = -1;
    private final AccountStatusChecker gate = new AccountStatusChecker(getAccount());
    private final List<Mailbox> mailboxes;

    private static final String TAG = "EasPingJob";
    private static final int MAX_FAILURE_TIMES = 5;

    public EasPingJob(Account2 account, List<Mailbox> mailboxes) {
        super(account);
        this.mailboxes = mailboxes;
        shortTimeout = true;
        if (heartbeat < PlatformServices.getInstance().getMinHeartbeat()) {
            heartbeat = PlatformServices.getInstance().getMinHeartbeat();
        }
    }

    @Override
    protected boolean execute() throws LoginException, MailException, StorageException,
            RemoteException2, ConfigException, ProtocolException2, EasStatusException,
            BadResponseException, NoResponseException, PopServerException, PopParseException,
            StoreException, LoginSecurityException, IOException {
        // Becomes true only when no mailbox qualifies for a ping, and is the return value for
        // every exit except the folder-change return.
        boolean timeout = false;
        // Makes the wake lock renewal happen only before the first ping of this execute call.
        boolean pauseDownloadTask = false;
        // Counts consecutive failures; it resets after a successful response or a heartbeat
        // decrease, and the loop stops when it reaches MAX_FAILURE_TIMES.
        int failureTimes = 0;
        do {
            if (isCancelRequested() || !isActive()) {
                break;
            }
            refreshAccountSettings();

            final List<MessageOptions> pingBoxes = new ArrayList<MessageOptions>();
            for (Mailbox mailbox : mailboxes) {
                // Mailboxes still at their initial sync key are never pinged.
                if (!mailbox.isSyncKeyInitial() && shouldPingMailbox(mailbox)) {
                    pingBoxes.add(mailbox.toEntity());
                }
            }
            logPingMailboxes(pingBoxes);
            if (pingBoxes.isEmpty()) {
                if (Logger2.debugEnabled) {
                    Logger2.debug(TAG, "No mailboxes need to ping. quit ping job.");
                }
                timeout = true;
                break;
            }
            try {
                final PingParams command = new PingParams(pingBoxes, heartbeat);
                // Recorded before the request is sent, so isHeartbeatElapsed measures from the
                // start of the ping.
                lastPingTime = System.currentTimeMillis();
                if (!pauseDownloadTask) {
                    if (null != wakeLock) {
                        wakeLock.renew(1000L);
                    }
                    pauseDownloadTask = true;
                }

                final PingResponse response = ((EasClient)getTransport()).sendPing(command);
                // Marks the listed mailboxes and applies the server's heartbeat action before the
                // folder list below is checked.
                handleServerError(response);

                final ArrayList<String> removedIds = response.getFolderIds();
                // A non-empty folder list ends the job with true so the changed mailboxes can be
                // handled elsewhere.
                if (!removedIds.isEmpty()) {
                    return true;
                }

                // reset failure times once successfully get heartbeat ping response.
                failureTimes = 0;

            } catch (MailboxStatus exception) {
                if (Logger2.debugEnabled) {
                    Logger2.debug(TAG, "EAS ping got folder list change notification.");
                }
                // A folder-hierarchy change triggers a folder sync, and the loop pings again
                // without touching the failure count.
                getAccount().syncFolders(null);
            } catch (SocketTimeoutException exception) {
                // at the minimum heartbeat, or where the high water mark blocks a decrease, a timeout
                // counts as a failure, otherwise the heartbeat is reduced
                if (heartbeat == minHeartbeat || heartbeat <= highWaterMark) {
                    if (Logger2.debugEnabled) {
                        Logger2.debug(TAG, "EAS ping got SocketTimeoutException.");
                    }
                    failureTimes++;
                    if (failureTimes >= MAX_FAILURE_TIMES) {
                        Logger2.warn(TAG, "EAS ping job failed because failure times reach the limit. Last exception is SocketTimeoutException." + exception.getMessage());
                        break;
                    }
                } else {
                    if (Logger2.debugEnabled) {
                        Logger2.debug(TAG, "EAS ping got SocketTimeoutException, so try to decrease heart beat.");
                    }
                    // A timeout above both the minimum and the high water mark shortens the
                    // heartbeat and clears the failure count. For example, 660 with minimum 480
                    // and mark 480 drops to 480.
                    decreaseHeartbeat();
                    failureTimes = 0;
                }
            } catch (IOException exception) {
                Logger2.warn(TAG, "EAS ping got IOException. " + exception.getMessage());
                failureTimes++;
                if (failureTimes >= MAX_FAILURE_TIMES) {
                    Logger2.warn(TAG, "EAS ping job failed because failure times reach the limit. Last exception is IOException. "+ exception.getMessage());
                    break;
                }
            } catch (RemoteException2 exception) {
                // Only refresh failures caused by an IOException count as transport failures; any
                // other cause is rethrown at once.
                if (!(exception.getCause() instanceof IOException)) {
                    Logger2.warn(TAG, "EAS ping got RefreshTokenFailException. " + exception.getMessage());
                    throw exception;
                } else {
                    Logger2.warn(TAG, "EAS ping got RefreshTokenFailException. " + exception.getCause().getMessage());
                    failureTimes++;
                    if (failureTimes >= MAX_FAILURE_TIMES) {
                        Logger2.warn(TAG, "EAS ping job failed because failure times reach the limit. Last exception is RefreshTokenFailException. "+ exception.getCause().getMessage());
                        break;
                    }
                }
            } catch (StoreException exception) {
                // A StoreException is treated as cancellation and ends the loop with the current
                // timeout value.
                Logger2.warn(TAG, "EAS ping job is cancelled!");
                break;
            } catch (Throwable exception) {
                // Any other throwable is logged and rethrown, leaving the loop.
                Logger2.debug(TAG, exception, "EAS ping job got unexpected exception. "+ exception.getMessage());
                throw exception;
            }
        } while (true);

        return timeout;
    }

    /**
     * Starts true, and each branch can only clear it. A sync-enabled contacts mailbox stays
     * pingable when account contact sync is off, or when all four security and roaming checks
     * pass.
     */
    private boolean shouldPingMailbox(Mailbox mailbox) {
        boolean shouldSync = true;
        if (mailbox.isCalendar()) {
            if (!getAccount().isCalendarAutoSync()
                    || !PlatformServices.getInstance().isNetworkAllowed(getAccount())
                    || !SecurityFacade.getInstance().isDeviceSecured()
                    || !SecurityFacade.getInstance().isKeyStoreLocked()) {
                shouldSync = false;
            }
        } else if (mailbox.isContacts()) {
            if (mailbox.isSyncEnabled()) {
                if (getAccount().isSyncContacts()
                        && (!PlatformServices.getInstance().isRoamingAllowed(getAccount())
                                || !getAccount().isEncryptionEnabled()
                                || !SecurityFacade.getInstance().isPolicyEnforced()
                                || !SecurityFacade.getInstance().isCertificateStoreReady())) {
                    shouldSync = false;
                }
            } else {
                shouldSync = false;
            }
        } else if (mailbox.isTasks()) {
            if (!getAccount().isSyncTask()
                    || !PlatformServices.getInstance().isWifiAllowed(getAccount())) {
                shouldSync = false;
            }
        } else if (mailbox.isAutoSyncEnabled()) {
            if (!getAccount().isEmailAutoSync()
                    || !PlatformServices.getInstance().isBackgroundAllowed(getAccount())) {
                shouldSync = false;
            }
        }
        return shouldSync;
    }

    /**
     * Clears the sync-running state of each mailbox the response lists, then applies the
     * response's heartbeat action.
     */
    private void handleServerError(final PingResponse response) {
        final ArrayList<String> removedIds = response.getFolderIds();
        if (!removedIds.isEmpty()) {
            if (Logger2.debugEnabled) {
                Logger2.debug(TAG, "EAS ping job got mailbox change notification.");
            }
            markMailboxesChanged(removedIds);
        }

        applyHeartbeatChange(response);
    }

    private void refreshAccountSettings() throws LoginException, MailException,
            StorageException, RemoteException2, ConfigException, ProtocolException2,
            BadResponseException, NoResponseException, PopServerException, PopParseException,
            StoreException, LoginSecurityException, IOException {

        // Refreshes when the protocol version is unknown or the last options time is over
        // 86,400,000 ms (24 hours) old.
        if (getAccount().getProtocolVersion() == null
                || System.currentTimeMillis() - getAccount().getLastOptionTime() > 86400000L) {
            // Element 0 is the server's version information and element 1 the server URL, as the
            // lines below use them.
            String[] credentials = ((EasClient) getTransport()).getServerInfo();
            String protocolVersion = ProtocolVersion.resolveVersion(credentials[0], getAccount().getProtocolVersion());
            String serverUrl = credentials[1];
            boolean needRecalculate = false;
            if (!TextUtils2.contentEquals(getAccount().getProtocolVersion(), protocolVersion)) {
                getAccount().setProtocolVersion(protocolVersion);
                needRecalculate = true;
            }
            if (!TextUtils2.contentEquals(getAccount().getProtocolCommand(), serverUrl)) {
                getAccount().setProtocolCommand(serverUrl);
                needRecalculate = true;
            }
            // A failure while updating account info is only logged, so the refresh and the request
            // rebuild below still run.
            try {
                EasAccountUtils.updateAccountInfo(getAccount(), getTransport(), true);
            } catch (Throwable exception) {
                Logger2.logException(Logger2.LogCategory.EAS, exception,
                        " %s   %s",
                        getAccount().getHostAuth().getServerAddress(),
                        getAccount().getHostAuth().getUsername());
            }
            getAccount().refresh();
            //the account changed, notify it
            if (needRecalculate) {
                EasClient client = (EasClient)getTransport();
                // The client gets a request rebuilt from the refreshed account only when the
                // version or the server URL changed.
                client.setAccount(SyncJobFactory.buildRequest(getAccount()));
            }
        }
    }

    private void logPingMailboxes(List<MessageOptions> pingBoxes) {
        if (Logger2.debugEnabled) {
            StringBuilder stringBuilder = new StringBuilder();
            for(MessageOptions pingBox : pingBoxes) {
                 // Appends each ping box's body charset, with null shown as an empty string.
                 stringBuilder.append(", ").append(Defaults.firstNonNull(pingBox.getBodyCharset(), ""));
            }
            Logger2.debug(TAG, "ping for account:%s mailboxes: %s heartbeat:%d",
                    getAccount().getAccountName(), stringBuilder.toString(), heartbeat);
        }
    }

    private void markMailboxesChanged(List<String> removedIds) {
        for (String guid : removedIds) {
            // Server ids that match no local mailbox are skipped.
            Mailbox mailbox = getAccount().findMailboxByServerId(guid);
            if (mailbox != null) {
                mailbox.setSyncRunning(false);
            }
        }
    }

    private void applyHeartbeatChange(PingResponse response) {
        HeartbeatAction action = response.getHeartbeatAction();
        // Any action other than the three listed leaves the heartbeat unchanged.
        switch (action) {
            case INCREASE:
                increaseHeartbeat();
                break;
            case DECREASE:
                decreaseHeartbeat();
                break;
            case UPDATE:
                resetHeartbeat(response.getHeartbeatInterval());
                break;
        }
    }

    /**
     * Records the current heartbeat as the high water mark, then adds 180 seconds capped at the
     * maximum unless a decrease happened. For example, 480 with maximum 1500 becomes 660, with a
     * mark of 480.
     */
    private void increaseHeartbeat() {
        if (heartbeat > highWaterMark) {
            highWaterMark = heartbeat;
            if (Logger2.debugEnabled) {
                Logger2.debug(TAG, "Setting high water mark at: " + highWaterMark);
            }
        }

        if (heartbeat < maxHeartbeat && !heartbeatReduced) {
            // Increase by three minutes
            heartbeat += 180L;
            if (heartbeat > maxHeartbeat) {
                heartbeat = maxHeartbeat;
            }
            if (Logger2.debugEnabled) {
                Logger2.debug(TAG, "Increase ping heartbeat to " + heartbeat + "s");
            }
        }
    }

    /**
     * Subtracts 180 seconds, floored at the minimum, only while the heartbeat is above both the
     * minimum and the high water mark. For example, 660 with mark 480 becomes 480, and further
     * decreases are then blocked.
     */
    private void decreaseHeartbeat() {
        if (heartbeat > minHeartbeat && heartbeat > highWaterMark) {
            // Decrease by three minutes
            heartbeat -= 180L;
            heartbeatReduced = true;
            if (heartbeat < minHeartbeat) {
                heartbeat = minHeartbeat;
            }
            if (Logger2.debugEnabled) {
                Logger2.debug(TAG, "Decreased ping heartbeat to " + heartbeat + "s");
            }
        }
    }

    /**
     * For example, with heartbeat 480, minimum 300, maximum 1500 and legal 900, the minimum
     * becomes 900, the maximum stays 1500 and the heartbeat becomes 900.
     */
    private void resetHeartbeat(int legal) {
        if (Logger2.debugEnabled) {
            Logger2.debug(TAG, "Resetting min/max heartbeat, legal = " + legal);
        }
        if (legal > heartbeat) {
            // We went up, so make this our min.  Update max heartbeat IFF less than min
            if (minHeartbeat < legal) {
                minHeartbeat = legal;
            }
            if (minHeartbeat > maxHeartbeat) {
                maxHeartbeat = legal;
            }
        } else if (legal < heartbeat) {
            // We went down, so make this our max.  Update min heartbeat IFF greater than max
            maxHeartbeat = legal;
            if (maxHeartbeat < minHeartbeat) {
                minHeartbeat = legal;
            }
        }
        heartbeat = legal;
        // Reset the high water mark so that we'll drop back below the last heartbeat
        highWaterMark = 0;
        // Clear the "heartbeat reduced" flag so we'll increase if we can
        heartbeatReduced = false;
    }

    /**
     * The ping goes on until the job has finished.
     */
    private boolean isActive() {
        return !isFinished();
    }

    @Override
    protected boolean isRunnable() {
        return gate.needsSync();
    }

    @Override
    protected boolean isRunnableNow() {
        // Requires the base class check, a non-local account and a sync permission check that
        // allows syncing; otherwise false.
        boolean runnableNow = super.isRunnableNow();
        if (runnableNow) {
            if (gate.isNotLocalAccount()) {
                SyncPermissionCheck permissionCheck = new SyncPermissionCheck(getAccount());
                return permissionCheck.isSyncAllowed();
            }
        }
        return false;
    }

    public boolean isHeartbeatElapsed() {
        // Compares whole seconds since the last ping with the heartbeat, so a ping 600 s ago at
        // heartbeat 480 counts as elapsed. The result is always false before the first ping.
        return lastPingTime > 0 && ((System.currentTimeMillis() - lastPingTime)/1000) > heartbeat;
    }

}

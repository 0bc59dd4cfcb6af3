/*
 * Keeps an IMAP IDLE session open on one mailbox until the server state differs from the stored
 * sync record, then returns true so that a refresh can follow. doMailboxWork loops while the job
 * is neither cancelled nor finished. Each round opens the store and compares the folder status
 * with the mailbox's SyncRecord; only when they agree does it issue idle with a ten-minute
 * timeout, applying the flag changes reported during idle to local messages. lastIdleTime is set
 * at the start of each round and is read both by the retry logic and by isIdleTimedOut. Each round
 * holds a wake lock that is released in finally.
 */
package com.eldaren.email.sync.imap;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.imap.ImapConnectionPool;
import com.eldaren.email.imap.ImapMailStore;
import com.eldaren.email.imap.ImapModels;
import com.eldaren.email.imap.ListCallback;
import com.eldaren.email.imap.MailboxState;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.imap.exception.RetryableException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.SyncRecord;
import com.eldaren.email.model.UnitOfWork;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.platform.api.PlatformInfo;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.mime.MessageFlag;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.sync.MailboxJob2;
import com.eldaren.email.sync.SyncJobFactory;
import com.eldaren.email.sync.SyncPermissionCheck;

import java.io.IOException;

public class IdleJob extends MailboxJob2 {
    /**
     * Count of sub-second RetryableException failures at which the loop stops; the count is reset
     * by each round that ends without changes.
     */
    private final static int MAX_RETRY_COUNT = 5;
    /**
     * 10 * 60 * 1000 = 600000 ms. It serves both as the idle timeout passed to the store and as
     * the staleness threshold in isIdleTimedOut.
     */
    private final static int MAX_IDLE_TIMEOUT = 10 * 60 * 1000;
    /**
     * -1 means no round has started yet, which makes isIdleTimedOut return false.
     */
    private long lastIdleTime = -1;

    public IdleJob(Mailbox mailbox) {
        super(mailbox);
        shortTimeout = true;
    }

    @Override
    protected boolean doMailboxWork() throws LoginException, MailException,
            StorageException, RemoteException2, ConfigException,
            ProtocolException2, ImapException, PopServerException,
            PopParseException, StoreException, LoginSecurityException,
            IOException {
        ImapMailStore store = (ImapMailStore)getTransport();
        store.enableKeepAlive();
        Mailbox folder = getMailbox();
        // Without a folder subject there is nothing to query or idle on, so the job returns false
        // without opening the store.
        if (TextUtils2.isEmpty(folder.getSubject())) {
            return false;
        }

        boolean isChanged = false;
        int retryCount = 0;
        int count = 0;
        while(!isCancelRequested() && !isFinished()) {
            // count separates the first round, which uses the inherited wakeLock, from later
            // rounds, which each acquire their own 10000 ms wake lock.
            count++;
            store.open();
            isChanged = false;

            // Recorded before any server call so that the RetryableException handler can measure
            // how long this round lasted.
            lastIdleTime = System.currentTimeMillis();
            PlatformInfo.WakeLock roundWakeLock = null;
            try {
                if (Logger2.debugEnabled) {
                    Logger2.debug(LogCategory.IMAP, "Starting to send idle command.");
                }
                if(count > 1) {
                    roundWakeLock = PlatformServices.getInstance().acquireWakeLock(10000L);
                }
                MailboxState mailboxState = store.getFolderStatus(folder.getSubject());
                SyncRecord syncRecord = getMailbox().getSyncStatusObject();
                // A positive highest mod-sequence is compared alone with the record's timestamp.
                // Otherwise the message count (getExists) and UIDVALIDITY are compared with the
                // record's type and retry-count fields. For example, highestModSeq 0 with exists
                // 12 against a stored 11 marks a change without idling.
                if(mailboxState.getHighestModSeq() > 0) {
                    if (mailboxState.getHighestModSeq() != syncRecord.getTimestamp()) {
                        isChanged = true;
                    }
                } else if(mailboxState.getExists() != syncRecord.getType()
                        || mailboxState.getUidValidity() != syncRecord.getRetryCount()) {
                    isChanged = true;
                }

                // Idle is entered only when the status check found nothing new; before blocking,
                // the round's active wake lock is renewed with 1000.
                if (!isChanged) {
                    if (count == 1) {
                        if (wakeLock != null) {
                            wakeLock.renew(1000);
                        }
                    } else if (roundWakeLock != null) {
                        roundWakeLock.renew(1000);
                    }

                    // The callback runs once for each message reported during idle. Each call
                    // opens its own UnitOfWork and commits it in finally, even when the lookup
                    // throws EntityException, and copies FLAGGED, SEEN and ANSWERED only where
                    // they differ from the local values. The boolean that idle returns becomes
                    // isChanged.
                    isChanged = store.idle(folder.getSubject(), MAX_IDLE_TIMEOUT, new ListCallback() {
                        @Override
                        public void onList(String uid, ImapModels.MessageInfo messageInfo) {
                            if (messageInfo != null) {
                                UnitOfWork.begin();
                                try {
                                    MailMessage message = (MailMessage)getMailbox().getMessageByKey(uid);
                                    if (message.isFavorite() != messageInfo.hasFlag(MessageFlag.FLAGGED)) {
                                        message.setStarred(messageInfo.hasFlag(MessageFlag.FLAGGED));
                                    }
                                    if (message.isRead() != messageInfo.hasFlag(MessageFlag.SEEN)) {
                                        message.setReadFlag(messageInfo.hasFlag(MessageFlag.SEEN));
                                    }
                                    if (message.isReplied() != messageInfo.hasFlag(MessageFlag.ANSWERED)) {
                                        message.setRepliedFlag(messageInfo.hasFlag(MessageFlag.ANSWERED));
                                    }
                                } catch (EntityException e) {
                                    if (Logger2.debugEnabled) {
                                        Logger2.warn(LogCategory.IMAP, "idle notify to update flags for uid " + uid
                                                        + " , but message is not found!");
                                    }
                                } finally {
                                    UnitOfWork.current().commit();
                                }
                            }
                        }
                    });

                }

            } catch (RetryableException e) {
                //先判断上次idle是不是超过1秒
                boolean idleKeepTime = (System.currentTimeMillis() - lastIdleTime)
                        > 1000L;

                // idleKeepTime is true when the round lasted more than one second. Because &&
                // short-circuits, retryCount grows only on rounds that failed within a second, and
                // the fifth such failure breaks the loop. Any other failure closes the store,
                // replaces it with a new one from SyncJobFactory.createSyncJob, and restarts the
                // loop, skipping the change handling below.
                if(!idleKeepTime && ++retryCount >= MAX_RETRY_COUNT) {
                    Logger2.error(LogCategory.IMAP, "Idle failed times reach limit. Stop idle job! " + e.getMessage());
                    break;
                } else {
                    store.close();
                    store = (ImapMailStore) SyncJobFactory.createSyncJob(getAccount(), true);
                    continue;
                }
            } catch (Throwable e) {
                // Any other error is logged and rethrown; the finally below still releases the
                // round's wake lock.
                Logger2.error(LogCategory.IMAP, "Idle job got exception, stop idle " + e.getMessage());
                throw e;
            } finally {
                // Releases the wake lock this round used, so no lock is carried into the next
                // round, including after a retry's continue.
                if (count == 1) {
                    if (wakeLock != null) {
                        wakeLock.releaseNow();
                    }
                } else if (roundWakeLock != null) {
                    roundWakeLock.releaseNow();
                }
            }

            // On a change, accounts that report isEncryptionRequired(true) have the connection
            // pool for their rebuilt auth config cleared. The store is then closed and the
            // folder's sync-running flag cleared before the method returns true.
            if (isChanged) {
                boolean isExpired = getAccount().isEncryptionRequired(true);
                if(isExpired) {
                    AccountConfig config = getAccount().getHostAuth().buildAuthInfo(true);
                    ImapConnectionPool.getInstance().clearPool(config);
                }

                store.close();
                if (Logger2.debugEnabled) {
                    Logger2.debug(LogCategory.IMAP, "Idle job got changes, start to refresh inbox. ");
                }

                folder.setSyncRunning(false);
                return true;
            } else {
                if (Logger2.debugEnabled) {
                    Logger2.debug(LogCategory.IMAP, "Idle job got result, but no changes. ");
                }
                retryCount = 0; //仅仅连续失败5次才出让idle
            }

        }

        if (Logger2.debugEnabled) {
            Logger2.debug(LogCategory.IMAP, "Idle job stopped at last.");
        }
        // Reached after cancellation, after the job finishes, or after the retry limit breaks the
        // loop.
        store.close();
        return false;
    }

    @Override
    protected boolean isRunnableNow() {
        // Requires both the base check and SyncPermissionCheck; because && short-circuits, the
        // permission check is not built when the base check fails.
        if (super.isRunnableNow()
                && new SyncPermissionCheck(getAccount()).isSyncAllowed()) {
            return true;
        }

        return false;
    }

    public boolean isIdleTimedOut() {
        // For example, a round that started 601000 ms ago gives true; before the first round,
        // lastIdleTime is -1 and the result is false.
        return lastIdleTime > 0 && (System.currentTimeMillis() - lastIdleTime) > MAX_IDLE_TIMEOUT;
    }
}

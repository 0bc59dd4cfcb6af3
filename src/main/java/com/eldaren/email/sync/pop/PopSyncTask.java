/*
 * Downloads new messages from a POP inbox into the local store and records when the sync ran.
 * fetchRemoteMessages opens the session, guesses the server's date order with detectOrder, then
 * walks the uids, skipping known ones and passing each new one to downloadMessage. downloadMessage
 * picks a full or a partial fetch from the size policy and TOP support, and fetchMessage stores a
 * result only when it falls in the date range. Every private helper reads the session field set at
 * the start of each run.
 */
package com.eldaren.email.sync.pop;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2.Pop3Account;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.ValueUtils;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.pop.PopMailbox;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.sync.DateRangeSyncJob;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.DownloadSizeLimit;
import com.eldaren.email.sync.model.ModelFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads new inbox messages from a POP server.
 */
public class PopSyncTask extends DateRangeSyncJob {
    /**
     * Stays -1 until a sync time is known; the finally block writes it to the mailbox only when it
     * was set, so a run that fails before handling any message keeps the old sync time.
     */
    private long lastSyncTime = -1;
    private int addedCount;
    private PopMailbox session;

    private enum SyncOrder {
        ASCENDING,
        DESCENDING,
        UNKNOWN
    }

    public PopSyncTask(Mailbox mailbox) {
        super(mailbox);
    }

    @Override
    protected void fetchRemoteMessages() throws LoginException, MailException, StorageException, RemoteException2, ConfigException, ProtocolException2, BadResponseException, NoResponseException, PopServerException, PopParseException, StoreException, LoginSecurityException, IOException {
        try {
            Pop3Account pop3Account = (Pop3Account) getAccount();
            session = (PopMailbox) getTransport();

            if (!getMailbox().isInbox()) {
                throw new IllegalArgumentException("POP Can't sync "
                        + getMailbox().getSubject());
            }
            session.open();
            int serverCount = session.getMessageCount();

            boolean initialSync = isUnset();
            if (initialSync) {
                // On a first sync the cached state becomes 2 when the server holds more than 15
                // messages and 9 otherwise; 20 messages give 2.
                setCachedState(serverCount > 15 ?
                        2 : 9);
            }

            Collection<MailMessage> existMessages = getAccount().getMessageList();
            addedCount = existMessages.size();
            Set<String> serverIds = new HashSet<String>();

            if (serverCount > 0) {
                SyncOrder order = detectOrder();

                if (shouldFetchAll(initialSync, serverCount, addedCount)) {
                    session.loadUidMap();
                }

                // number of consecutive out-of-window messages tolerated before stopping
                final int cap = order == SyncOrder.UNKNOWN ? 10 : 4;
                Set<String> existServiceIds = new HashSet<String>();
                for (MailMessage m : existMessages) {
                    // Local messages with a pending sync operation are left out of the known set,
                    // so their uids count as new when met on the server; the account's
                    // getAliasAddresses are added as known ids too.
                    if (!TextUtils2.isEmpty(m.getServerId()) && !m.hasPendingSyncOperation()) {
                        existServiceIds.add(m.getServerId());
                    }
                }
                existServiceIds.addAll(getAccount().getAliasAddresses());
                int step = 1;
                int failed = 0;

                try {
                    for (; step <= serverCount; step++) {
                        // With 5 server messages, DESCENDING order makes step 1 read index 1; any
                        // other order makes step 1 read index 5 and the walk runs back to index 1.
                        int index = order == SyncOrder.DESCENDING ? step : serverCount - step + 1;
                        String serverId = session.getUid(index);
                        boolean existed = existServiceIds.contains(serverId);
                        // Known or not, every visited uid is collected; after an early break the
                        // set holds only the uids seen so far, and that set is what
                        // removeInvalidMessages receives.
                        serverIds.add(serverId);

                        if (!existed) {
                            int size = session.getMessageSize(index);

                            MailMessage message = downloadMessage(new PopMessageRef(serverId, index, size));
                            if (message != null) {
                                addedCount++;
                                failed = 0;
                            } else {
                                if (Logger2.info) {
                                    Logger2.log("JadeMail", "POP Message out of sync window.");
                                }
                                // A stored message resets failed to 0, and known uids neither
                                // raise nor reset it; with cap 4, four new messages in a row that
                                // come back null end the walk.
                                if (++failed >= cap)
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // record the partial progress before rethrowing
                    if (step > 1) {
                        // step exceeds 1 only once at least one message was handled, so a failure
                        // on the very first uid leaves the stored sync time unchanged.
                        lastSyncTime = System.currentTimeMillis();
                    }
                    throw e;
                }

                // step passes serverCount only when the loop ran to the end without a break, and
                // only then is state 9 cached.
                if (step > serverCount) {
                    setCachedState(9);
                }
                SessionCache.register(pop3Account, session);
            } else {
                setCachedState(9);
            }

            lastSyncTime = System.currentTimeMillis();
            removeInvalidMessages(serverIds, existMessages);
        } finally {
            if (lastSyncTime != -1) {
                getMailbox().setSyncTime(lastSyncTime);
            }
        }
    }

    // decides whether the full Uid map is loaded before walking the server messages
    private boolean shouldFetchAll(boolean initialSync, int serverCount, int missingCount) {
        // On a first sync 40 server messages load the map and 60 do not; later, missingCount 30
        // against 40 server messages gives 0.75, above 0.5, so the map is loaded.
        return initialSync ? serverCount < 50 :
                missingCount / (float) serverCount > 0.5f;
    }

    private boolean isFetchable(com.eldaren.email.send.dto.MailMessage message) {
        return isMessageInRange(message);
    }

    private MailMessage fetchMessage(SendContext message) {
        // Messages failing isMessageInRange yield null, which the walk counts as a miss toward
        // cap.
        if (isFetchable(message.getMessage())) {
            return getOrStoreMessage((MailMessage) ModelFactory.getInstance().buildMessage(message));
        } else {
            return null;
        }
    }

    private MailMessage downloadMessage(PopMessageRef popServerId) throws PopServerException, IOException {
        int MIN_DOWNLOAD_SIZE = 30 * 1024;

        DownloadSizeLimit syncPolicy = getAccount().getSyncPolicy();
        if (DownloadSizeLimit.NOT_SET.equals(syncPolicy)) { //not set
            // With no policy set, a message over 30720 bytes gets a partial fetch only when the
            // server supports TOP; smaller messages, or servers without TOP, are fetched whole.
            if (popServerId.size > MIN_DOWNLOAD_SIZE && session.supportsTop()) {
                if (Logger2.verbose) {
                    Logger2.logFormat("PopEmailSyncJob", "POP: Download Envelope for Large Message %s", popServerId.serverId);
                }
                return downloadEnvelope(popServerId, MIN_DOWNLOAD_SIZE);
            } else {
                if (Logger2.verbose) {
                    Logger2.logFormat("PopEmailSyncJob", "POP: Download Full Message for Small Message %s", popServerId.serverId);
                }
                return downloadFull(popServerId);
            }
        } else if (!session.supportsTop() || DownloadSizeLimit.ALL.equals(syncPolicy)) {
            return downloadFull(popServerId);
        } else {
            int sizeLimit = syncPolicy.getSize();
            // On a non-tablet the policy size is capped at 30720, so with a 102400 limit a
            // 50000-byte message gets a partial fetch, while on a tablet it is fetched whole.
            if (!PlatformServices.getInstance().isTablet() && sizeLimit > MIN_DOWNLOAD_SIZE) {
                sizeLimit = MIN_DOWNLOAD_SIZE;
            }
            if (popServerId.size > sizeLimit) {
                return downloadEnvelope(popServerId, sizeLimit);
            } else {
                return downloadFull(popServerId);
            }
        }
    }

    private MailMessage downloadEnvelope(PopMessageRef popServerId, int minSize) throws PopServerException, IOException {
        // The second argument is minSize / 76 in integer arithmetic; 30720 gives 404.
        SendContext message = session.openPartialMessage(popServerId.index, minSize / 76);
        // When flag 67108864 is set in the value from getAttachmentCount, the partial result is
        // discarded and the message is fetched whole, ending with loaded flag 3 instead of 2.
        if (ValueUtils.containsFlag(message.getMessage().getAttachmentCount(), 67108864)) {
            if (Logger2.verbose) {
                Logger2.logFormat("PopEmailSyncJob", "POP: Download Full Message for Clear Signed Message %s", popServerId.serverId);
            }
            message.clearAttachments();
            return downloadFull(popServerId);
        }

        // The server size goes through setImportance and the uid becomes the message id before the
        // range check, as in downloadFull.
        message.getMessage().setImportance(popServerId.size);
        message.setMessageId(popServerId.serverId);
        MailMessage ret = fetchMessage(message);
        if (ret != null) {
            ret.setFlagLoaded(2);
        }
        return ret;
    }

    private MailMessage downloadFull(PopMessageRef popServerId) throws PopServerException, IOException {
        SendContext message = session.openMessage(popServerId.index, null);
        message.getMessage().setMessageId(popServerId.serverId);
        message.getMessage().setImportance(popServerId.size);
        MailMessage ret = fetchMessage(message);
        if (ret != null) {
            ret.setFlagLoaded(3);
        }
        return ret;
    }

    // compares the dates of the first, middle and last server messages
    private SyncOrder detectOrder() throws PopServerException, PopParseException, IOException {
        int count = session.getMessageCount();
        // Fewer than four messages or no TOP support give UNKNOWN without fetching; otherwise
        // indexes 1, count / 2 + 1 and count are read, for example 1, 3 and 4 with four messages,
        // and a missing timestamp counts as 0.
        if (count > 3 && session.supportsTop()) {
            com.eldaren.email.send.dto.MailMessage start = session.openPartialMessage(1, 0).getMessage();
            com.eldaren.email.send.dto.MailMessage middle = session.openPartialMessage(count / 2 + 1, 0).getMessage();
            com.eldaren.email.send.dto.MailMessage last = session.openPartialMessage(count, 0).getMessage();

            if (start != null && middle != null && last != null) {
                Long timeStart = Defaults.firstNonNull(start.getTimestamp(), 0l);
                Long timeMiddle = Defaults.firstNonNull(middle.getTimestamp(), 0l);
                Long timeLast = Defaults.firstNonNull(last.getTimestamp(), 0l);

                // Equal dates pass both tests and ascending is checked first, so all-equal dates
                // give ASCENDING; 300, 200, 100 give DESCENDING and 100, 300, 200 give UNKNOWN.
                boolean ascending = timeStart <= timeMiddle && timeMiddle <= timeLast;
                boolean descending = !(timeStart < timeMiddle || timeMiddle < timeLast);
                return ascending ? SyncOrder.ASCENDING :
                        (descending ? SyncOrder.DESCENDING : SyncOrder.UNKNOWN);
            }
        }
        return SyncOrder.UNKNOWN;
    }

    /**
     * Carries one server message's uid, its 1-based position and its size from the walk into the
     * download helpers.
     */
    private static class PopMessageRef {
        String serverId;
        int index;
        int size;

        private PopMessageRef(String serverId, int index, int size) {
            this.serverId = serverId;
            this.index = index;
            this.size = size;
        }
    }
}

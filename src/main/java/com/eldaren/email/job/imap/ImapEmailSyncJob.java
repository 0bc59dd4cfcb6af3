/*
 * Synchronizes one IMAP folder, named by the mailbox's server id, with its local messages.
 * performProtocolSync decides whether a sync is needed, then searches remote UIDs inside a sync
 * window that searchRemoteUids widens when no sync state is stored. It removes UIDs held in the
 * special mailbox and optionally refreshes flags and changed dates. It then downloads the
 * remaining UIDs in batches, newest first when there are many. After closing the folder it posts a
 * task and blocks on a lock and condition until that task clears syncInProgress. Local messages
 * are matched to server UIDs through their getSubject2() value, while buildMessageMap keys them by
 * getUid().
 */
package com.eldaren.email.job.imap;

import android.util.Pair;
import android.text.TextUtils;
import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.AuthenticationException.ExceptionType;
import com.eldaren.email.api.exception.CertificationException;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.SyncWindow;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.common.FailResponseParser;
import com.eldaren.email.imap.CommandCallback.FetchDateCallback;
import com.eldaren.email.imap.CommandCallback.FetchFlagCallback;
import com.eldaren.email.imap.ImapClient;
import com.eldaren.email.imap.ImapParser.FlagHolder;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapCmdFailException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapFolderNotExistException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.job.AbsImapPopEmailSyncJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.pop.exception.PopCmdFailException;
import com.eldaren.email.pop.exception.PopParseException;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.protocol.data.MailboxData;
import com.eldaren.email.protocol.mail.Flag;
import com.eldaren.email.smtp.exception.SmtpParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Synchronizes local mailbox with remote via IMAP
 */
public class ImapEmailSyncJob extends AbsImapPopEmailSyncJob {
    /**
     * Set from getClient() at the start of each performProtocolSync; the helper methods below use
     * it and rely on the connect call made there.
     */
    private ImapClient imapClient;

    /**
     * lock, syncDone and syncInProgress form a one-shot handshake: syncInProgress is set at the
     * start of a sync, awaitSyncDone waits on syncDone while it is true, and signalSyncDone clears
     * it and wakes the waiters.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition syncDone = lock.newCondition();
    private boolean syncInProgress = false;

    public ImapEmailSyncJob(Mailbox mailbox) {
        super(mailbox);
    }

    protected String getFolderName() {
        // IMAP use serverId as folder path name to retrieve messages
        return getMailbox().getServerId();
    }

    @Override protected void performProtocolSync()
            throws AuthenticationException, CertificationException, OAuthAuthenticateException,
            ServerUnreachableException, StartTlsUnsupportedException, UserPasswordException,
            ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException,
            ImapFolderNotExistException, ImapParseException, PopCmdFailException,
            PopParseException, CancelException, SmtpParseException, IOException {
        if (TextUtils.isEmpty(getFolderName())) {
            // There is nothing we can do to sync this mailbox
            setSyncState(9);
            return;
        }

        // Set before any work, so that awaitSyncDone at the end blocks until the posted task has
        // run signalSyncDone.
        syncInProgress = true;

        boolean isMobileNetworkConnected = Configurations.getInstance().isMobileConnected();

        imapClient = (ImapClient) getClient();
        imapClient.connect();

        final boolean highPriority = getPriority().getValue() >= Priority.UI.getValue();
        // Taken once, before the remote search, and used for every later comparison in this run.
        final List<Message> localMessages = getPendingMessages();

        // A mobile network, a missing sync state or high priority each force a sync. Otherwise the
        // UID at the last message position decides. Example: with 120 messages, if the UID at
        // position 120 parses to 4523 and the stored max UID is 4523, the sync is skipped; any
        // other value runs it, and an empty folder always runs it.
        boolean syncNeeded = isMobileNetworkConnected || hasNoSyncState() || highPriority;
        if (!syncNeeded) {
            // Skip the sync when the newest remote UID is already known locally
            int messageCount = imapClient.getMessageCount(getFolderName());
            if (messageCount > 0) {
                String largestUid = imapClient.getUidAt(getFolderName(), messageCount);
                long maxUid = getMailbox().getMaxUid();
                syncNeeded = parseUid(largestUid) != maxUid;
            } else {
                syncNeeded = true;
            }
        }

        // When nothing needs syncing, the folder is closed and the method returns without waiting
        // on syncDone.
        if (!syncNeeded) {
            imapClient.closeFolder();
        } else {
            // searchRemoteUids also stores the sync state it settles on.
            final Set<String> remoteUids = searchRemoteUids();

            // Skip UIDs of messages held in the account's special mailbox
            removeExistingUids(remoteUids);

            removeInvalidLocalMessages(remoteUids, localMessages);

            // Local messages keyed by UID
            final Map<String, Message> localMessageMap = buildMessageMap(localMessages);

            // Download new messages and update existing messages
            if (!remoteUids.isEmpty()) {
                List<String> uidsToDownload = findUnsyncedUids(remoteUids, localMessages);
                final int totalToDownload = uidsToDownload.size();

                if (LogUtils.VERBOSE) {
                    LogUtils.log(LogCategory.IMAP, "%d message(s) to download", totalToDownload);
                }

                // Flags of local messages are refreshed only on a mobile network and only when
                // there are local messages. Even then it happens only at high priority or when the
                // stored sync time is at least 3 * 1000 * 3600 = 10,800,000 ms (three hours) old.
                // The new time is saved after fetchFlags returns, so a failure there keeps the old
                // time and the next run tries again.
                if (isMobileNetworkConnected && !localMessages.isEmpty()) {
                    Long syncTime = Configurations.getInstance().getPreferences()
                            .getSyncTime(getAccount().getId(), getMailbox().getId());

                    if (highPriority || System.currentTimeMillis() >= syncTime + 3 * 1000 * 3600) {
                        // Download flags for messages whose UID is found on the server

                        fetchFlags(localMessages);

                        Configurations.getInstance().getPreferences()
                                .setSyncTime(getAccount().getId(),
                                        getMailbox().getId(),
                                        System.currentTimeMillis());
                    }
                }

                final boolean isSpecialFolder = getMailbox().getType() == 3;
                // Only for mailbox type 3, and only on a mobile network or at high priority, UIDs
                // whose server internal date is newer than the local timestamp are appended to the
                // download list.
                if ((isMobileNetworkConnected || highPriority) && isSpecialFolder) {
                    // Fetch server-side message changes
                    uidsToDownload.addAll(fetchChangedDateUids(localMessages));
                }

                // download a batch of messages every time
                final int partition = 50;
                final int lastThreshold = 100;
                // Sorts UIDs by numeric value in ascending order; UIDs that do not parse count as
                // 0 and sort first. The comparator returns the sign of the long difference instead
                // of casting it to int, which could lose the sign for large gaps.
                Collections.sort(uidsToDownload, new Comparator<String>() {
                    @Override public int compare(String lhs, String rhs) {
                        return compareUids(lhs, rhs);
                    }

                    public int compareUids(String o1, String o2) {
                        long diff = parseUid(o1) - parseUid(o2);
                        return diff > 0 ? 1 : diff == 0 ? 0 : -1;
                    }
                });
                // Above 100 UIDs, the list is walked from the end, so batches of 50 go out newest
                // first. Example: 230 UIDs give four batches of 50 and a final batch of 30 holding
                // the lowest UIDs. At 100 or fewer, a single call fetches them all in ascending
                // order.
                if (uidsToDownload.size() > lastThreshold) {
                    // download more recent messages ahead

                    List<String> uids = new LinkedList<String>();
                    for (int i = uidsToDownload.size() - 1; i >= 0; i--) {
                        uids.add(uidsToDownload.get(i));
                        if (uids.size() == partition) {
                            fetchMessages(uids, localMessageMap);
                            uids.clear();
                        }
                    }

                    if (!uids.isEmpty()) {
                        fetchMessages(uids, localMessageMap);
                        uids.clear();
                    }
                } else {
                    fetchMessages(uidsToDownload, localMessageMap);
                }
            }

            // cleanUpMessages runs over the map built above, even when the server returned no
            // UIDs.
            cleanUpMessages(localMessageMap.values());

            imapClient.closeFolder();

            // Wait until sync is complete
            UnitedAccount.getInstance().postTask(new Runnable() {
                @Override public void run() {
                    signalSyncDone();
                }
            });

            // awaitSyncDone returns once the posted runnable has called signalSyncDone. On
            // interruption the thread's interrupt flag is set again and the method returns
            // normally.
            try {
                awaitSyncDone();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returns every mailbox message without a pending sync operation, followed by all moving
     * messages, which are added without that check.
     */
    private List<Message> getPendingMessages() {
        List<Message> localMessages = new ArrayList<Message>();
        for (Message message : getMailbox().getMessages()) {
            if (!message.hasPendingSyncOperation()) {
                localMessages.add(message);
            }
        }

        localMessages.addAll(getMailbox().getMovingMessages());

        return localMessages;
    }

    /**
     * The while loop rechecks syncInProgress after each wake-up, so a spurious wake-up does not
     * end the wait; if the flag is already false, the method returns at once.
     */
    private void awaitSyncDone() throws InterruptedException {
        try {
            lock.lock();
            while (syncInProgress) {
                syncDone.await();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Clears the flag and signals all waiters while holding the lock, so a waiter cannot miss the
     * change between its check of the flag and its await.
     */
    final void signalSyncDone() {
        try {
            lock.lock();
            syncInProgress = false;
            syncDone.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Keeps a message when it has flag 1024, or when its getSubject2() value is empty and its
     * local mailbox has type 5. Because && binds tighter than ||, the type check belongs only to
     * the second case. Entries are keyed by getUid(), so a later message with the same UID
     * replaces an earlier one.
     */
    private Map<String, Message> buildMessageMap(Collection<Message> messages) {
        Map<String, Message> localMessages = new HashMap<String, Message>();
        for (Message message : messages) {
            if (message.hasFlag(1024) ||
                    TextUtils.isEmpty(message.getSubject2()) &&
                            message.getLocalMailbox().getType() == 5) {
                localMessages.put(message.getUid(), message);
            }
        }

        return localMessages;
    }

    /**
     * Marks each message synced except those that lack flag 1024, have an empty getSubject2()
     * value and sit in a local mailbox of type 5; those are left as they are.
     */
    private void cleanUpMessages(Collection<Message> messages) {
        for (Message message : messages) {
            if (!message.hasFlag(1024) &&
                    TextUtils.isEmpty(message.getSubject2()) &&
                            message.getLocalMailbox().getType() == 5) {
                continue;
            }
            message.markSynced();
        }
    }

    /**
     * Only for mailbox type 3: every non-empty getSubject2() value of a message in the account's
     * special mailbox is removed from the remote set, so those UIDs are not downloaded. Nothing
     * changes when the special mailbox is null.
     */
    private void removeExistingUids(Set<String> remoteUids) {
        if (getMailbox().getType() == 3) {
            Mailbox outbox = getAccount().getSpecialMailbox();
            if (outbox != null) {
                for (Message message : outbox.getMessages()) {
                    if (!TextUtils.isEmpty(message.getSubject2())) {
                        remoteUids.remove(message.getSubject2());
                    }
                }
            }
        }
    }

    /**
     * Fetches server internal dates for the local messages' UIDs and returns each UID whose server
     * date is later than the local timestamp, marking that message synced in the callback. UIDs
     * with no local message are ignored, and with no UIDs no server call is made and the list is
     * empty.
     */
    private Collection<String> fetchChangedDateUids(Collection<Message> messages)
            throws ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException,
            IOException {
        final Mailbox mailbox = getMailbox();
        final LinkedList<String> variant = new LinkedList<String>();
        Collection<String> uids = collectUids(messages);
        if (!uids.isEmpty()) {
            imapClient.fetchInternalDates(getFolderName(), uids, new FetchDateCallback() {
                @Override public void onDateFetched(Pair<String, Long> pair) {
                    try {
                        Message message = (Message) mailbox.getMessageOrThrow(pair.first);
                        if (message.getTimestamp() < pair.second) {
                            message.markSynced();
                            variant.add(pair.first);
                        }
                    } catch (EntityNotFoundException e) {

                    }
                }
            });
        }

        return variant;
    }

    /**
     * Each call builds a new ImapMessageFetcher for one batch, passing getSyncWindowStart() as its
     * minimum timestamp along with the local message map.
     */
    private void fetchMessages(Collection<String> uids, Map<String, Message> localMessages)
            throws ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException,
            IOException {
        ImapMessageFetcher messageFetcher =
                new ImapMessageFetcher(imapClient, getFolderName(), getMailbox());
        messageFetcher.setUids(uids).setMinTimestamp(getSyncWindowStart())
                .setLocalMessages(localMessages).fetch();
    }

    /**
     * Returns 0 for a null or non-numeric UID instead of throwing, so such values count as 0 both
     * in the sort and in the max-UID check.
     */
    private long parseUid(String uid) {
        long ret = 0L;
        if (uid != null) {
            try {
                ret = Long.parseLong(uid);
            } catch (NumberFormatException e) {
                // no op
            }
        }

        return ret;
    }

    /**
     * Returns the remote UIDs within the current sync window and stores the resulting sync state
     * only if it changed. An empty folder returns an empty set and sets state 9, because 0 equals
     * the message count; state 9 is likewise stored whenever the search finds every message.
     */
    private Set<String> searchRemoteUids() throws AuthenticationException, ImapCmdBadException,
            ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException {
        int syncState = getSyncState();
        Set<String> uids;
        final int messageCount = imapClient.getMessageCount(getFolderName());
        if (messageCount == 0) {
            uids = Collections.emptySet();
        } else {
            if (getAccount().requiresAuthCheck(true) && getMailbox().getType() == 0 && messageCount == 1) {
                // A lone mailbox of type 0 holding one message means the QQ authorization expired
                List<MailboxData> mailboxEntities = imapClient.listMailboxes();
                if (mailboxEntities.size() == 1 && mailboxEntities.get(0).getType().intValue() == 0) {
                    String errorString = FailResponseParser.getInstance().getErrorText("imap_qq_000_01", Locale.CHINESE);
                    throw new AuthenticationException(errorString, ExceptionType.EXPIRED_AUTHORIZATION, "imap_qq_000_01", ProtocolType.IMAP);
                }
            }

            final int windowSize = 15;
            // With no sync state, the search starts at state 5 for 15 messages or fewer and at
            // state 1 otherwise. It then moves up one state per round until it finds all messages,
            // finds at least 15 UIDs, or reaches state 5. Example: with 40 messages, state 1 finds
            // 8 UIDs and state 2 finds 20, so the loop stops at state 2 because 20 ≥ 15.
            if (hasNoSyncState()) {
                // Widen the sync window until enough messages are found
                syncState =
                        messageCount <= windowSize ? 5 : 1;
                while (true) {
                    Date syncDate = toSyncDate(SyncWindow.getStartTime(syncState));
                    uids = imapClient.searchUidsByDate(getFolderName(), syncDate, null);

                    int searchCount = uids.size();
                    if (searchCount >= messageCount || searchCount >= windowSize ||
                            syncState == 5) {
                        break;
                    }

                    syncState ++;
                }
            } else {
                Date syncDate = toSyncDate(SyncWindow.getStartTime(syncState));
                uids = imapClient.searchUidsByDate(getFolderName(), syncDate, null);
            }
        }

        if (uids.size() == messageCount) {
            syncState = 9;
        }

        if (syncState != getSyncState()) {
            setSyncState(syncState);
        }

        return uids;
    }

    /**
     * A non-positive start time becomes null, and that null is what the UID search receives as its
     * date.
     */
    private Date toSyncDate(long timestamp) {
        return timestamp > 0 ? new Date(timestamp) : null;
    }

    /**
     * Fetches server flags for the local messages' UIDs and updates starred, read and replied only
     * where the local value differs from FLAGGED, SEEN and ANSWERED. A UID with no local message
     * prints a stack trace, and the remaining callbacks go on.
     */
    private void fetchFlags(Collection<Message> messages) throws ImapConnectionClosedException,
            ImapFolderNotExistException, ImapParseException, IOException {
        Collection<String> uids = collectUids(messages);
        if (!uids.isEmpty()) {
            imapClient.fetchFlags(getFolderName(), uids, new FetchFlagCallback() {
                @Override public void onFlagsFetched(final FlagHolder flags) {
                    try {
                        Message message = (Message) getMailbox().getMessageOrThrow(flags.getUid());
                        if (message.isFlagged() != flags.hasFlag(Flag.FLAGGED)) {
                            message.updateStarred(flags.hasFlag(Flag.FLAGGED));
                        }

                        if (message.isRead() != flags.hasFlag(Flag.SEEN)) {
                            message.updateRead(flags.hasFlag(Flag.SEEN));
                        }

                        if (message.isReplied() != flags.hasFlag(Flag.ANSWERED)) {
                            message.updateReplied(flags.hasFlag(Flag.ANSWERED));
                        }
                    } catch (EntityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns the non-empty getSubject2() values in message order; messages without one are left
     * out, so the result can be shorter than the input.
     */
    private Collection<String> collectUids(Collection<Message> messages) {
        List<String> uids = new ArrayList<String>();
        for (Message message : messages) {
            String uid = message.getSubject2();
            if (!TextUtils.isEmpty(uid)) {
                uids.add(uid);
            }
        }
        return uids;
    }
}

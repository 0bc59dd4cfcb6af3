/*
 * Runs one IMAP sync pass for a single mailbox, driven by fetchRemoteMessages. It opens the store
 * connection, reads the folder status and lets decideSyncFlags compare it with the SyncRecord
 * saved last time to choose whether to refresh flags, fetch new messages, both or neither. New
 * message ids come from one of two window pickers, selectWindowIds or pickMessageIds. Both store
 * the chosen window through setCachedState, and that value is saved into the next SyncRecord.
 * Missing messages are downloaded in batches through ImapMessageLoader. The new SyncRecord is then
 * stored, and the sync time is written in a finally block whenever a timestamp was recorded.
 */
package com.eldaren.email.sync.imap;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.common.FailResponseParser;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.SyncOptions;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.task.Task;
import com.eldaren.email.imap.ImapMailStore;
import com.eldaren.email.imap.MailboxState;
import com.eldaren.email.imap.ResultCallback;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.imap.exception.RetryableException;
import com.eldaren.email.imap.ImapModels.MessageInfo;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.SyncRecord;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.mime.MessageFlag;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.sync.DateRangeSyncJob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ImapEmailSyncJob extends DateRangeSyncJob {
    /**
     * Set from getTransport at the start of fetchRemoteMessages and used by every helper that
     * talks to the server, so those helpers work only after fetchRemoteMessages has opened it.
     */
    private ImapMailStore connection;
    /**
     * -1 means no sync time has been recorded, and the finally block in fetchRemoteMessages writes
     * only other values. downloadMessages sets it after every batch, so a failure after at least
     * one batch still records a time. Being a field, a value set in an earlier run on the same
     * instance also stays.
     */
    private long lastSyncTime = -1L;

    public ImapEmailSyncJob(Mailbox mailbox) {
        super(mailbox);
    }

    /**
     * The subject string is passed as the folder name in every server call. When it is empty,
     * fetchRemoteMessages does nothing at all.
     */
    private String getMailboxName() {
        return getMailbox().getSubject();
    }

    /**
     * Steps in order: open the connection, read the folder status (retrying once on a fresh
     * connection), decide, sync flags, select and download message ids, then save a new SyncRecord
     * and close. When neither flags nor messages need work, it only closes, stamps the time and
     * trims stale local messages.
     */
    @Override
    protected void fetchRemoteMessages() throws LoginException, MailException,
            StorageException, RemoteException2, ConfigException, ProtocolException2, ImapException, PopServerException, PopParseException, StoreException, LoginSecurityException, IOException {
        boolean isTaskJobFetchMore;
        if (!TextUtils2.isEmpty(getMailboxName())) {
            try {
                if (Logger2.enabled) {
                    Logger2.debug("ImapEmailSyncJob", "start to sync mailbox for : " + getMailboxName());
                }
                SyncRecord lastStatus = getMailbox().getSyncStatusObject();
                boolean isNetworkFree = PlatformServices.getInstance().isNetworkFree();
                connection = ((ImapMailStore) getTransport());
                connection.open();
                // A job counts as user-driven when its priority value is at least the UI priority.
                // That lifts the network and 3-hour limits in decideSyncFlags and enables the
                // drafts re-check below.
                isTaskJobFetchMore = getPriority().getValue() >= Task.TaskPriority.UI.getValue();
                MailboxState latestStatus;
                try {
                    latestStatus = connection.getFolderStatus(getMailboxName());
                } catch (RetryableException e) {
                    // a pooled connection the server has closed (the failure closed it): once more on a fresh one
                    connection.close();
                    connection.open();
                    latestStatus = connection.getFolderStatus(getMailboxName());
                }
                if (Logger2.enabled) {
                    Logger2.debug("ImapEmailSyncJob", "mailbox status for last sync is : " + lastStatus.toString());
                    Logger2.debug("ImapEmailSyncJob", "mailbox latest status is : " + latestStatus.toString());
                    Logger2.debug("ImapEmailSyncJob", "network free or not : " + isNetworkFree);
                    Logger2.debug("ImapEmailSyncJob", "job is UI request or not : " + isTaskJobFetchMore);
                }
                Pair2<Boolean, Boolean> syncPair = decideSyncFlags(lastStatus, latestStatus, isTaskJobFetchMore, isNetworkFree);
                boolean isSyncMessage = syncPair.key;
                boolean isSyncFlag = syncPair.value;
                if (isSyncMessage || isSyncFlag) {
                    Collection<MailMessage> messages = getMailbox().getVisibleMessages();
                    // Flags are refreshed only for visible local messages.
                    // lastStatus.getTimestamp() holds the highest mod-sequence saved by the
                    // previous run, so only changes after it are requested.
                    if (isSyncFlag && messages.size() > 0) {
                        syncFlags(messages, lastStatus.getTimestamp());
                        // This per-account, per-mailbox time is what decideSyncFlags reads for its
                        // 3-hour rule. It is written only when a flag fetch actually ran.
                        PlatformServices.getInstance().getSyncTimeStore().setLastSyncTime(getAccount().getId2(), getMailbox().getId2(), System.currentTimeMillis());
                    }
                    if (isSyncMessage) {
                        Set<String> messageIds;
                        // Both branches return the server ids to consider and persist the chosen
                        // window. selectWindowIds works from the local UID/timestamp index, while
                        // pickMessageIds uses date searches on the server.
                        if (getAccount().isEncryptionRequired(false)) {
                            messageIds = selectWindowIds(latestStatus.getExists());
                        } else {
                            messageIds = pickMessageIds(latestStatus.getExists());
                        }
                        // Outbox ids and invalid messages are dropped from the set before
                        // findUnSyncedMessages compares it with local messages, so they are never
                        // queued for download.
                        removeSkippedIds(messageIds);
                        removeInvalidMessages(messageIds, messages);
                        // Holds only messages with flag 1024, or sent messages without a server
                        // id. It is keyed by getMessageId2, and a later duplicate key replaces an
                        // earlier one.
                        Map<String, MailMessage> map = mapByServerId(messages);
                        if (!messageIds.isEmpty()) {
                            List<String> needFetchUids = findUnSyncedMessages(messageIds, messages);
                            if (Logger2.enabled) {
                                Logger2.log(Logger2.LogCategory.IMAP, "%d message(s) to download", needFetchUids.size());
                            }
                            // For drafts, ids whose server timestamp is newer than the local copy
                            // are added, so edited drafts are fetched again. This happens only on
                            // a free network or for a UI job.
                            if ((isNetworkFree || isTaskJobFetchMore) && getMailbox().isDrafts()) {
                                needFetchUids.addAll(fetchServerTimestamps(messages));
                            }
                            // The sort is ascending by numeric UID. A non-numeric id parses as 0
                            // and sorts first, e.g. "abc", "7", "120".
                            Collections.sort(needFetchUids, new Comparator<String>() {
                                @Override
                                public int compare(String left, String right) {
                                    return compareServerIds(left, right);
                                }

                                public int compareServerIds(String leftServerId, String rightServerId){
                                    long result = parseTimestamp(leftServerId) - parseTimestamp(rightServerId);
                                    return result > 0 ? 1 : result == 0 ? 0 : -1;
                                }
                            });

                            // Above 100 ids, the list is walked from the end, so the highest UIDs
                            // go first, in batches of 50. For 120 ids that is indices 119–70, then
                            // 69–20, then the last 20. Exactly 100 ids still go in one call.
                            if (needFetchUids.size() > 100) {
                                List<String> fetchUidList = new LinkedList<>();
                                for (int i = needFetchUids.size() - 1; i >= 0; i--) {
                                    fetchUidList.add(needFetchUids.get(i));
                                    if (fetchUidList.size() == 50) {
                                        downloadMessages(fetchUidList, map);
                                        fetchUidList.clear();
                                    }
                                }
                                if (!fetchUidList.isEmpty()) {
                                    downloadMessages(fetchUidList, map);
                                    fetchUidList.clear();
                                }
                            } else {
                                downloadMessages(needFetchUids, map);
                            }
                        }

                        // Entries left in the map after downloading are removed from the account,
                        // except sent messages without a server id that lack flag 1024.
                        saveUnsyncedMessages(map.values());
                    } else {
                        // Messages were not fetched this time, so only stale local entries are
                        // trimmed.
                        cleanupStaleMessages();
                    }

                    // The field mapping here is what decideSyncFlags reads next time: timestamp
                    // holds the highest mod-sequence, type holds the message count, retryCount
                    // holds UIDVALIDITY, and errorCode holds the cached window.
                    SyncRecord currentStatus = new SyncRecord();
                    currentStatus.setStatus(latestStatus.getUnseen());
                    currentStatus.setTimestamp(latestStatus.getHighestModSeq());
                    currentStatus.setType(latestStatus.getExists());
                    currentStatus.setRetryCount(latestStatus.getUidValidity());
                    currentStatus.setFlags(latestStatus.getRecent());
                    // getCachedState() is read after the window pickers may have changed it, so
                    // the saved value matches the window just used.
                    currentStatus.setErrorCode(getCachedState());
                    // lastModified moves forward only when flags were synced. If it lags behind
                    // timestamp, decideSyncFlags sees flags as still pending.
                    if (isSyncFlag) {
                        currentStatus.setLastModified(latestStatus.getHighestModSeq());
                    }

                    getMailbox().setSyncStatusObject(currentStatus);
                    connection.close();

                    lastSyncTime = System.currentTimeMillis();
                } else {
                    // No message or flag work is needed. The connection is closed before the local
                    // trimming, which needs no server access.
                    connection.close();

                    lastSyncTime = System.currentTimeMillis();

                    cleanupStaleMessages();
                }
            } finally {
                // This runs even when an exception leaves the method, so a time set by an earlier
                // batch is still stored.
                if (lastSyncTime != -1) {
                    getMailbox().setSyncTime(lastSyncTime);
                }
            }
        }
    }

    /**
     * Returns (sync messages, sync flags). Flags default to on and messages to off. A cached
     * window of -2, or one that differs from the saved errorCode, forces both on. Otherwise the
     * outcome depends on whether the server reports a mod-sequence, whether it changed, the job
     * priority, the network state and the 3-hour rule.
     */
    private Pair2<Boolean, Boolean> decideSyncFlags(SyncRecord lastStatus, MailboxState latestStatus, boolean isTaskJobFetchMore, boolean isNetworkFree) {
        boolean isSyncFlag = true;
        boolean isSyncMessages = false;
        if (getCachedState() == -2 || getCachedState() != lastStatus.getErrorCode()) {// A fresh or changed mailbox
            isSyncMessages = true;
        } else {
            // This branch runs when the server reports a mod-sequence, i.e. getHighestModSeq is
            // above -1.
            if (latestStatus.getHighestModSeq() > -1) {
                if (lastStatus.getTimestamp() == latestStatus.getHighestModSeq()) {
                    // Example: saved timestamp 500, current mod-sequence 500 and lastModified 500
                    // give (false, false), so fetchRemoteMessages only trims. With lastModified
                    // 480 for a background job on a free network whose last flag sync was 2 hours
                    // ago, the result is also (false, false). After 3 hours it becomes (false,
                    // true).
                    if (lastStatus.getLastModified() == latestStatus.getHighestModSeq()) {
                        isSyncFlag = false;
                    } else {
                        if (isTaskJobFetchMore) {
                            // UI job: flags are synced
                        } else {
                            if (isNetworkFree) {
                                Long lastSyncTime = PlatformServices.getInstance().getSyncTimeStore().getLastSyncTime(getAccount().getId2(), getMailbox().getId2());
                                // 3 * 3600 * 1000 is 10,800,000 ms, measured from the time written
                                // after the last flag fetch.
                                if (System.currentTimeMillis() >= lastSyncTime + 3 * 3600 * 1000L) {
                                    // Flags not synced for over 3 hours, so sync them again
                                } else {
                                    isSyncFlag = false;
                                }
                            } else {
                                isSyncFlag = false;
                            }
                        }
                    }
                } else { // HighestModSeq has changed
                    // Messages are refetched unless the count is unchanged and UIDVALIDITY is
                    // known (not -1) and equal to the saved value. For example, 40 messages before
                    // and after with validity 9 both times gives false.
                    boolean isChanged = !(lastStatus.getType() == latestStatus.getExists()
                            && -1 != latestStatus.getUidValidity()
                            && lastStatus.getRetryCount() == latestStatus.getUidValidity());
                    isSyncMessages = isChanged;
                    // Without capability 1024, a background job syncs flags only on a free network
                    // after 3 hours. A UI job, or a server with that capability, keeps flags on.
                    if (!connection.hasCapability(1024) && !isTaskJobFetchMore) {
                        isSyncFlag = false;
                        if (isNetworkFree) {
                            Long lastSyncTime = PlatformServices.getInstance().getSyncTimeStore().getLastSyncTime(getAccount().getId2(), getMailbox().getId2());
                            if (System.currentTimeMillis() >= lastSyncTime + 3 * 3600 * 1000L) {
                                isSyncFlag = true;
                            }
                            isSyncMessages = isChanged;
                        } else {
                            isSyncFlag = false;
                            isSyncMessages = isChanged;
                        }
                    }
                }
            } else {
                // Without a mod-sequence, the check is count plus UIDVALIDITY only. A background
                // job then gets flags only on a free network after 3 hours, while a UI job always
                // gets them.
                boolean isChanged = !(lastStatus.getType() == latestStatus.getExists()
                        && lastStatus.getRetryCount() == latestStatus.getUidValidity());
                isSyncMessages = isChanged;
                if (isTaskJobFetchMore) {
                    isSyncFlag = true;
                } else {
                    isSyncFlag = false;
                    if (isNetworkFree) {
                        Long lastSyncTime = PlatformServices.getInstance().getSyncTimeStore().getLastSyncTime(getAccount().getId2(), getMailbox().getId2());
                        if (System.currentTimeMillis() >= lastSyncTime + 3 * 3600 * 1000L) {
                            isSyncFlag = true;
                        }
                        isSyncMessages = isChanged;
                    } else {
                        isSyncFlag = false;
                        isSyncMessages = isChanged;
                    }
                }
            }
        }
        return new Pair2<>(isSyncMessages, isSyncFlag);
    }

    /**
     * Walks the message list from its last element toward its first, skipping messages with a
     * pending sync operation. It collects every message flagged 1024, and collects out-of-range
     * messages only until the first in-range one is reached. Push messages flagged 1024 are added
     * too. The result goes to groupByMailbox, the same call saveUnsyncedMessages uses.
     */
    private void cleanupStaleMessages() {
        List<MailMessage> allMessages = getMailbox().getMessages();
        List<MessageItem> staleMessages = new ArrayList<>();
        // This is cleared at the first message whose timestamp is within the range start.
        // Earlier-indexed out-of-range messages are then kept, though 1024-flagged ones are still
        // collected.
        boolean hitFirstRemoveCandidate = true;
        long startTimeMillis = getRangeStartMillis();
        int index = allMessages.size() - 1;
        for (; index >= 0; index--) {
            MailMessage m = allMessages.get(index);
            if (!m.hasPendingSyncOperation()) {
                if (m.hasFlags(1024)) {
                    staleMessages.add(m);
                } else {
                    if (hitFirstRemoveCandidate) {
                        if (!isTimestampInRange(m, startTimeMillis)) {
                            staleMessages.add(m);
                        } else {
                            hitFirstRemoveCandidate = false;
                        }
                    }
                }
            }
        }
        for (MailMessage m : getMailbox().getPushMessages()) {
            if (m.hasFlags(1024)) {
                staleMessages.add(m);
            }
        }
        getAccount().groupByMailbox(staleMessages);
    }

    /**
     * The same map is passed to every download batch as the loader's local messages, and whatever
     * is left in it afterwards goes to saveUnsyncedMessages.
     */
    private Map<String, MailMessage> mapByServerId(Collection<MailMessage> messages) {
            Map<String, MailMessage> map = new HashMap<>();
            for (MailMessage m : messages) {
                if (m.hasFlags(1024) || (TextUtils2.isEmpty(m.getServerId()) && m.getMailbox().isSent())) {
                    map.put(m.getMessageId2(), m);
                }
            }
            return map;
        }

    /**
     * Given mapByServerId's rule, an entry is skipped here only when it lacks flag 1024. If an
     * entry's flags and server id are unchanged since mapping, exactly the 1024-flagged entries
     * are passed on.
     */
    private void saveUnsyncedMessages(Collection<MailMessage> unsyncedMessages) {
        List<MessageItem> unsynced = new ArrayList<>();
        for (MailMessage m : unsyncedMessages) {
            if (!m.hasFlags(1024) && TextUtils2.isEmpty(m.getServerId()) && m.getMailbox().isSent()) {
                continue;
            }
            unsynced.add(m);
        }
        getAccount().groupByMailbox(unsynced);
    }

    /**
     * Only applies to a drafts mailbox. Server ids held by messages in the outbox are taken out of
     * the remote set, so those drafts are not downloaded again. With no outbox, the set is
     * unchanged.
     */
    private void removeSkippedIds(Set<String> remoteKeys) {
        if (getMailbox().isDrafts()) {
            Mailbox mailbox = getAccount().findOutbox();
            if (mailbox != null) {
                for (MailMessage message : mailbox.getMessages()) {
                    if (!TextUtils2.isEmpty(message.getServerId())) {
                        remoteKeys.remove(message.getServerId());
                    }
                }
            }
        }
    }

    /**
     * Asks the server for the timestamp of every local server id. An id is returned only if its
     * local message exists, is older than the server copy and has no pending sync operation.
     * Unknown ids are logged and ignored.
     */
    private Collection<String> fetchServerTimestamps(Collection<MailMessage> messages) throws ImapException, IOException {
        final Mailbox mailbox = getMailbox();
        final Collection<String> fetched = new LinkedList<>();
        final List<MessageItem> dups = new ArrayList<>();
        Collection<String> ids = getServerIds(messages);
        if (!ids.isEmpty()) {
            connection.fetchTimestamps(getMailboxName(), ids, new ResultCallback.LongPairCallback() {
                @Override
                public void onResult(Pair2<String, Long> result) {
                    MailMessage local = (MailMessage) mailbox.findMessage(result.key);
                    if (local == null) {
                        Logger2.warn("ImapEmailSyncJob", "Didn't find the message when download server time stamp, the message server id is "
                                + result.key + ", mailbox is " + mailbox.getSubject());
                    } else if ((local.getTimestamp() < result.value) &&!local.hasPendingSyncOperation()) {
                        fetched.add(result.key);
                    }
                }
            });
        }
        getMailbox().addMessages(dups);
        return fetched;
    }

    /**
     * The loader gets this batch's UIDs, the range start as the minimum timestamp, and the shared
     * local map. The sync time is stamped after each batch completes.
     */
    private void downloadMessages(Collection<String> fetchUidList, Map<String, MailMessage> map) throws ImapException, IOException {
        new ImapMessageLoader(connection, getMailboxName(), getMailbox())
                .setUids(fetchUidList)
                .setMinTimestamp(getRangeStartMillis())
                .setLocalMessages(map)
                .loadMessages();
        lastSyncTime = System.currentTimeMillis();
    }

    /**
     * Turns a UID string into a number for sorting, e.g. "120" gives 120. Null or non-numeric
     * input gives 0.
     */
    private long parseTimestamp(String uid) {
        long timestamp = 0;
        if (uid != null) {
            try {
                timestamp = Long.parseLong(uid);
            } catch (NumberFormatException ignore) {
                //keep 0 as default value if not a valid timestamp
            }
        }
        return timestamp;
    }

    /**
     * Window picker used when getAccount().isEncryptionRequired(false) is true. The first time, it
     * grows the window from 1 up to min(5, max sync window) until the cumulative count falls in
     * 15–30. Later runs reuse the cached window. An empty mailbox returns an empty set.
     */
    private Set<String> selectWindowIds(int exists) throws LoginException, ImapException, IOException {
        int currentWindow = getCachedState();
        int updatedWindow = currentWindow;
        Set<String> remoteKeys = new HashSet<>();
        if (exists != 0) {
            // Detect expired authorization for QQ
            if (getMailbox().isInbox() && exists == 1) {
                // A one-message inbox whose folder list is a single entry with importance 0 is
                // treated as expired authorization and ends the job with a LoginException.
                List<MessageOptions> options = connection.listFolders();
                if (options.size() == 1 && options.get(0).getImportance() == 0) {
                    String errorMessage = FailResponseParser.getInstance().getLocalizedText("imap_qq_000_01", Locale.CHINESE);
                    throw new LoginException(errorMessage, LoginException.LoginFailure.EXPIRED_AUTHORIZATION, "imap_qq_000_01", Protocol.IMAP);
                }
            }

            if (isUnset()) { // Initial state
                Mailbox.MessageKeyIndex keySet = fetchUidWindow();
                int size = keySet.size();
                // With 30 or fewer known UIDs, all of them are taken and the widest window, 5, is
                // stored.
                if (30 >= size) {
                    remoteKeys.addAll(keySet.getKeys());
                    updatedWindow = 5;
                } else {
                    int nextHead = size;
                    int previousWindowCount = 0;
                    int maxWindows =  Math.min(5, getAccount().getMaxSyncWindow());
                    for (int i = 1; i <= maxWindows; i++) {
                        // Keys are taken as index ranges, so each window adds [idx, nextHead), and
                        // the union after window i is [idx, size). windowCount is therefore
                        // cumulative.
                        int idx = keySet.lowerBoundWithin(nextHead - 1, SyncOptions.getStartTimeMillis(i));
                        int windowCount = size - idx;
                        if (15 <= windowCount && 30 >= windowCount) {
                            updatedWindow = i;
                            remoteKeys.addAll(keySet.getKeyRange(idx, nextHead));
                            break;
                        }

                        // Example: window 1 has 10 keys and window 2 has 45. previousDiff is
                        // |15−10|=5 and currentDiff is |45−30|=15, so window 1 is kept with its 10
                        // keys. With 35 in window 2, the diffs are 5 vs 5, and window 2 is used.
                        if (30 < windowCount) {
                            if (1 == i) { // first window contains too many messages
                                updatedWindow = i;
                                remoteKeys.addAll(keySet.getKeyRange(idx, nextHead));
                            } else {
                                int previousDiff = Math.abs(15 - previousWindowCount);
                                int currentDiff = Math.abs(windowCount - 30);
                                if (previousDiff < currentDiff) { // use previous window
                                    updatedWindow = i - 1;
                                    //keep remoteKeys
                                } else { // use current window
                                    updatedWindow = i;
                                    remoteKeys.addAll(keySet.getKeyRange(idx, nextHead));
                                }
                            }
                            break;
                        }

                        // Under 15 keys, the window's keys are kept and the next wider window is
                        // tried. If every window stays under 15, all keys through the last one are
                        // returned and the window value is left as it came in. If the max sync
                        // window is below 1, the loop never runs and no keys are chosen.
                        remoteKeys.addAll(keySet.getKeyRange(idx, nextHead));
                        nextHead = idx;
                        previousWindowCount = windowCount;
                    }
                }
            } else {
                long millis = SyncOptions.getStartTimeMillis(updatedWindow);
                remoteKeys.addAll(fetchUidWindow().getKeysAfter(millis));
            }
        }
        // A window still at -2 after selection becomes 5, so the next run sees a set value.
        if (updatedWindow == -2) {
            updatedWindow = 5;
        }
        if (updatedWindow != getCachedState()) {
            setCachedState(updatedWindow);
        }
        return remoteKeys;
    }

    /**
     * Fills the local UID-to-timestamp index. When it is empty, every UID is fetched. Otherwise it
     * drops UIDs the server no longer has, then fetches only UIDs above the highest one kept, e.g.
     * last key "340" gives start "341", or "1" if none are kept.
     */
    private Mailbox.MessageKeyIndex fetchUidWindow() throws ImapException, IOException {
        final Mailbox.MessageKeyIndex keySet = getMailbox().getMessageKeyIndex();
        if (keySet.isEmpty()) { // no local messages
            connection.fetchUidRange(getMailboxName(), null, null, new ResultCallback.LongPairCallback() {
                @Override
                public void onResult(Pair2<String, Long> result) {
                    keySet.put(result);
                }
            });
        } else {
            List<String> localUids = keySet.getKeys();
            Set<String> remoteUids = connection.searchUids(getMailbox().getSubject(), localUids);
            keySet.retainKeys(remoteUids);
            String start = TextUtils2.isEmpty(keySet.lastKey()) ? "1" : String.valueOf(Integer.parseInt(keySet.lastKey()) + 1);
            connection.fetchUidRange(getMailboxName(), start, null, new ResultCallback.LongPairCallback() {
                @Override
                public void onResult(Pair2<String, Long> result) {
                    keySet.put(result);
                }
            });
        }
        return keySet;
    }

    /**
     * Window picker based on the server's SEARCH SINCE. With more than 30 messages, each window is
     * searched in turn, and the first count in 15–30 wins. Counts under 15 move on to a wider
     * window. The first count over 30 stops the loop, choosing between it and the previous window.
     */
    private Set<String> pickMessageIds(int exists) throws ImapException {
        // This set is immutable. When exists is 0 or negative, it is returned as is and the window
        // becomes 5 if it was -2.
        Set<String> remoteKeys = Collections.emptySet();
        int currentWindow = getCachedState();
        int updatedWindow = currentWindow;
        if (exists > 0) {
            if (isUnset()) {
                if (30 < exists) {
                    int previousMessages = 0;
                    Set<String> previousKeys = remoteKeys;
                    int maxWindows = Math.min(5, getAccount().getMaxSyncWindow());
                    for (int i = 1; i <= maxWindows; i++) {
                        remoteKeys = fetchIdsSince(i);
                        int currentMessages = remoteKeys.size();
                        if (15 <= currentMessages && 30 >= currentMessages) {
                            updatedWindow = i;
                            break;
                        }

                        if (30 >= currentMessages) {
                            previousMessages = currentMessages;
                            previousKeys = remoteKeys;
                            continue;
                        }

                        // Example: 80 messages, window 1 returns 12 and window 2 returns 40. The
                        // diffs are |15−12|=3 vs |40−30|=10, so window 1 and its 12 ids are used.
                        // If window 1 alone returns over 30, it is used anyway.
                        if (1 != i) {
                            int previousDiff = Math.abs(15 - previousMessages);
                            int currentDiff = Math.abs(currentMessages - 30);
                            if (previousDiff < currentDiff) { // use previous window
                                updatedWindow = i - 1;
                                remoteKeys = previousKeys;
                            } else { // use current window, do nothing because we have keys already
                                updatedWindow = i;
                            }
                            break;
                        } else { // first window contains too many messages
                            updatedWindow = i;
                        }
                        break;
                    }
                } else { // at most 30 messages in total
                    // With 30 or fewer messages, the widest window is searched and stored.
                    updatedWindow = 5;
                    remoteKeys = fetchIdsSince(updatedWindow);
                }
            } else {
                // After the first run, the cached window is searched again without re-measuring.
                remoteKeys = fetchIdsSince(currentWindow);
            }
        }
        if (updatedWindow == -2) {
            updatedWindow = 5;
        }
        if (updatedWindow != getCachedState()) {
            setCachedState(updatedWindow);
        }
        return remoteKeys;
    }

    private Set<String> fetchIdsSince(int window) throws ImapException {
        long windowStart = SyncOptions.getStartTimeMillis(window);
        Date date = toDate(windowStart);
        return connection.searchSince(getMailboxName(), date, null);
    }

    /**
     * A start time of 0 or less becomes null rather than a date.
     */
    private Date toDate(long millis) {
        return (millis > 0) ? new Date(millis) : null;
    }

    /**
     * Fetches flags changed since the saved mod-sequence for all local server ids. For each
     * returned UID found locally, starred, read and replied are copied from FLAGGED, SEEN and
     * ANSWERED, and a setter is called only when the value differs.
     */
    private void syncFlags(Collection<MailMessage> messages, long sinceTimestamp) throws ImapException {
        Collection<String> serverIds = getServerIds(messages);
        if (!serverIds.isEmpty()) {
            connection.fetchFlags(getMailboxName(), serverIds, sinceTimestamp, new ResultCallback.ListCallback() {
                @Override
                public void onResult(MessageInfo info) {
                    MailMessage message = (MailMessage) getMailbox().findMessage(info.getUid());
                    if ( message == null) {
                        Logger2.warn("ImapEmailSyncJob", "Didn't find the message when sync flag, the message server id is " + info.getUid()
                                              + ", mailbox is " + getMailbox().getSubject());
                    } else {
                        if (message.isFavorite() != info.hasFlag(MessageFlag.FLAGGED)) {
                            message.setStarred(info.hasFlag(MessageFlag.FLAGGED));
                        }

                        if (message.isRead() != info.hasFlag(MessageFlag.SEEN)) {
                            message.setReadFlag(info.hasFlag(MessageFlag.SEEN));
                        }

                        if (message.isReplied() != info.hasFlag(MessageFlag.ANSWERED)) {
                            message.setRepliedFlag(info.hasFlag(MessageFlag.ANSWERED));
                        }
                    }
                }
            });
        }
    }

    /**
     * Keeps the input order and drops messages without a server id. Duplicates are not removed.
     */
    private Collection<String> getServerIds(Collection<MailMessage> messages) {
        List<String> serverIds = new ArrayList<>();
        for (MailMessage message : messages) {
            String serverIdToPerform = message.getServerId();
            if (!TextUtils2.isEmpty(serverIdToPerform)) {
                serverIds.add(serverIdToPerform);
            }
        }
        return serverIds;
    }
}

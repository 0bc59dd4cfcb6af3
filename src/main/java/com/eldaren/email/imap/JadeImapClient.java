/*
 * Implements an IMAP client on top of an ImapConnection obtained from ImapConnectionManager and a
 * JadeImapCmdOperator that issues the commands on it; createConnection acquires both and
 * releaseConnection hands them back. Nearly every public method calls ensureOpen, selects a folder
 * read-write through the operator and then delegates, so the selected folder is shared state that
 * each call resets. The upsync methods setFlags, moveMessages and verifyMessages report a per-uid
 * UpSyncResult of SUCCESS, FAIL_RETRY or FAIL_UNDO instead of throwing. When the server does not
 * report new uids after a move, copy or append, fetchMessages matches local MessageData against
 * destination messages fetched from the UIDNEXT read before the operation.
 */
package com.eldaren.email.imap;

import android.text.TextUtils;
import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.CertificationException;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.oauth.IProxyHelper;
import com.eldaren.email.api.protocol.SearchParams;
import com.eldaren.email.imap.CommandCallback.EnvelopeCallback;
import com.eldaren.email.imap.CommandCallback.FetchDateCallback;
import com.eldaren.email.imap.CommandCallback.FetchEmailCallback;
import com.eldaren.email.imap.CommandCallback.FetchFlagCallback;
import com.eldaren.email.imap.ImapParser.FlagHolder;
import com.eldaren.email.imap.ImapParser.SelectResult;
import com.eldaren.email.imap.ImapParser.UidCopyResult;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapCmdFailException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapFolderNotExistException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.protocol.AbsNonExchangeClient;
import com.eldaren.email.protocol.BaseConnection;
import com.eldaren.email.protocol.ConnectionInfo;
import com.eldaren.email.protocol.LiteralCallback;
import com.eldaren.email.protocol.ProxySocketTimeoutException;
import com.eldaren.email.protocol.Rfc822;
import com.eldaren.email.protocol.data.MailboxData;
import com.eldaren.email.protocol.data.MessageData;
import com.eldaren.email.protocol.mail.Body;
import com.eldaren.email.protocol.mail.Flag;
import com.eldaren.email.protocol.mime.MimeUtility;
import com.eldaren.email.utils.email.ProgressCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JadeImapClient extends AbsNonExchangeClient implements ImapClient {
    /**
     * Set in createConnection; null before that and after releaseConnection.
     */
    private ImapConnection connection;
    /**
     * Built around connection and assigned and cleared together with it, so both refer to the same
     * session.
     */
    private ImapCmdOperator operator;

    /**
     * Delegates with a null account id.
     */
    public JadeImapClient(ConnectionInfo connectionInfo) {
        this(null, connectionInfo);
    }

    public JadeImapClient(String accountId, ConnectionInfo info) {
        super(accountId, info);
    }

    /**
     * Returns the connection to ImapConnectionManager and drops both references; with no
     * connection held it does nothing, so repeated calls are harmless.
     */
    @Override
    protected void releaseConnection() {
        if (connection != null) {
            ImapConnectionManager.getInstance().releaseConnection(connection);
            connection = null;
            operator = null;
        }
    }

    @Override
    protected BaseConnection createConnection() throws AuthenticationException, CertificationException, OAuthAuthenticateException, ServerUnreachableException,
            StartTlsUnsupportedException, ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapParseException, IOException {
        try {
            // The operator is created only after the connection exists, because it wraps that
            // connection.
            connection = ImapConnectionManager.getInstance().getConnection(info);
            operator = new JadeImapCmdOperator(connection);
            int connectionFlag = connection.getFlags();
            // When username is empty, sessionId is the connection's flag bits; otherwise username
            // is parsed as a decimal integer and ANDed with them. For example, username "48"
            // (0x30) with flags 0x70 gives 0x30. hasExtraFlag reads this value later.
            this.sessionId = TextUtils.isEmpty(username)?connectionFlag:Integer.valueOf(Integer.parseInt(username)) & connectionFlag;
            return connection;
        } catch (SocketTimeoutException e) {
            if (info.getOAuthHelper() != null) {
                IProxyHelper proxy = info.getOAuthHelper().getProxyHelper();
                if (proxy != null && proxy.isProxyEnabled()) {
                    throw new ProxySocketTimeoutException(info.getUsername(), info.getPort());
                }
            }

            throw e;
        }
    }

    /**
     * Sets DELETED on the uids in folderName and reports, per uid, whether the deletion took
     * effect. Errors never propagate: a missing folder gives FAIL_UNDO for every uid, and any
     * other failure gives FAIL_RETRY.
     */
    @Override
    public Map<String, UpSyncResult> verifyMessages(String folderName, Collection<String> uids) {
        ensureOpen();

        Map<String, UpSyncResult> results;
        // An empty input returns an immutable empty map without selecting the folder.
        if (uids.isEmpty()) {
            results = Collections.emptyMap();
            return results;
        } else {
            results = new HashMap<String, UpSyncResult>();
        }

        List<FlagHolder> deletedResults;
        try {
            operator.selectFolder(folderName, ImapCmdOperator.OpenMode.READ_WRITE);

            // For hosts ending in this suffix, FLAGGED is cleared before DELETED is set.
            if (info.getHost().trim().toLowerCase().endsWith("gmail.com")) {
                operator.setMessageFlags(uids, Flag.FLAGGED, false);
            }
            // Only the FlagHolders returned by this DELETED store are examined below.
            deletedResults = operator.setMessageFlags(uids, Flag.DELETED, true);
            operator.listFolderNames();
        } catch (ImapFolderNotExistException e) {
            for (String uid : uids) {
                results.put(uid, new UpSyncResult(UpSyncResult.ResultStatus.FAIL_UNDO, e, null));
            }

            return results;
        } catch (Exception e) {
            LogUtils.e(LogCategory.IMAP, e.toString());
            for (String uid : uids) {
                results.put(uid, new UpSyncResult(UpSyncResult.ResultStatus.FAIL_RETRY, e, null));
            }

            return results;
        }

        // Starts as every requested uid and loses each uid that the server echoed back with
        // DELETED; whatever remains still needs checking.
        Set<String> fetchedUids = new HashSet<String>(uids);
        int dupUidCount = 0;
        for (FlagHolder holder : deletedResults) {
            if (holder.hasFlag(Flag.DELETED)) {
                String uid = holder.getUid();
                // A DELETED response without a uid cannot be tied to a request, so it is only
                // counted.
                if (TextUtils.isEmpty(uid)) {
                    ++dupUidCount;
                } else {
                    results.put(uid, new UpSyncResult(UpSyncResult.ResultStatus.SUCCESS, null, null));
                    fetchedUids.remove(uid);
                }
            }
        }

        // Example: three uids and three DELETED responses without a uid give a count of 3, which
        // equals the size. Any shortfall falls through to the existence check on the leftover
        // uids.
        if (dupUidCount == uids.size()) {
            // Every deleted flag came back without a uid, so just mark all as success
            for (String uid : uids) {
                results.put(uid, new UpSyncResult(UpSyncResult.ResultStatus.SUCCESS, null, null));
            }
        } else if (!fetchedUids.isEmpty()) {
            // For hosts ending in this suffix, the leftover uids are reported SUCCESS without
            // asking the server.
            if (info.getHost().trim().toLowerCase().endsWith("@189.cn")) {
                for (String uid : fetchedUids) {
                    results.put(uid, new UpSyncResult(UpSyncResult.ResultStatus.SUCCESS, null, null));
                }
            } else {
                Collection<String> filteredUids;
                try {
                    // A failure here marks only the leftovers FAIL_RETRY; SUCCESS entries already
                    // set stay in the returned map.
                    filteredUids = operator.filterExistingUids(fetchedUids);
                } catch (Exception e) {
                    LogUtils.e(LogCategory.IMAP, e.toString());

                    for (String uid : fetchedUids) {
                        results.put(uid, new UpSyncResult(UpSyncResult.ResultStatus.FAIL_RETRY, e, null));
                    }

                    return results;
                }

                // A uid no longer present counts as deleted. Example: leftovers {3, 4} with 4
                // still on the server give 3 SUCCESS and 4 FAIL_RETRY.
                for (String uid : fetchedUids) {
                    if (!filteredUids.contains(uid)) {
                        results.put(uid, new UpSyncResult(UpSyncResult.ResultStatus.SUCCESS, null, null));
                    } else {
                        results.put(uid, new UpSyncResult(UpSyncResult.ResultStatus.FAIL_RETRY, null, null));
                    }
                }
            }
        }

        return results;
    }

    /**
     * Applies one flag value to every uid in a single store, so the outcome is all-or-nothing:
     * every uid is SUCCESS, or every uid is FAIL_UNDO (missing folder) or FAIL_RETRY (any other
     * error).
     */
    @Override
    public Map<String, UpSyncResult> setFlags(SetFlagParams params) {
        ensureOpen();
        List<String> uids = params.getUids();

        Map<String, UpSyncResult> results;
        // An empty uid list returns an immutable map at once, before any folder is selected.
        if (uids.isEmpty()) {
            results = Collections.emptyMap();
            return results;
        } else {
            results = new HashMap<String, UpSyncResult>();
        }

        try {
            operator.selectFolder(params.getFolder(), ImapCmdOperator.OpenMode.READ_WRITE);
            operator.setMessageFlags(uids, params.getFlag(), params.isValue());
        } catch (ImapFolderNotExistException e) {
            for (String uid : uids) {
                results.put(uid, new UpSyncResult(UpSyncResult.ResultStatus.FAIL_UNDO, e, null));
            }

            return results;
        } catch (Exception e) {
            LogUtils.e(LogCategory.IMAP, e.toString());
            for (String uid : uids) {
                results.put(uid, new UpSyncResult(UpSyncResult.ResultStatus.FAIL_RETRY, e, null));
            }

            return results;
        }

        for (String uid : uids) {
            results.put(uid, new UpSyncResult(UpSyncResult.ResultStatus.SUCCESS, null, null));
        }

        return results;
    }

    /**
     * Moves uids between folders. When connection flag 64 is set it uses operator.moveMessages;
     * otherwise it copies and then flags the originals deleted through markSuccess. Entries set
     * early, such as FAIL_UNDO for vanished uids, can be overwritten by later steps.
     */
    @Override
    public Map<String, UpSyncResult> moveMessages(MoveParams params) {
        ensureOpen();

        Set<String> msgUidSet = params.getMessageUids();

        Map<String, UpSyncResult> results;
        if (msgUidSet.isEmpty()) {
            results = Collections.emptyMap();
            return results;
        }

        String srcFolder = params.getFromFolder();
        String res = params.getToFolder();
        boolean moveSupport = connection.hasFlag(64);
        results = new HashMap<String, UpSyncResult>();
        int lastUidOnRemote;
        try {
            // UIDNEXT of the destination is read before anything moves, so later matching scans
            // only messages that arrived afterwards. getUidNext selects the destination, which is
            // why the source is selected again below.
            lastUidOnRemote = getUidNext(res);
        } catch (Exception e) {
            LogUtils.e(LogCategory.IMAP, e.toString());
            if (e instanceof ImapFolderNotExistException) {
                fillResult(results, msgUidSet, new UpSyncResult(UpSyncResult.ResultStatus.FAIL_UNDO, e, null));
                return results;
            } else {
                fillResult(results, msgUidSet, new UpSyncResult(UpSyncResult.ResultStatus.FAIL_RETRY, e, null));
                return results;
            }
        }

        UidCopyResult copyResult;
        try {
            operator.selectFolder(srcFolder, ImapCmdOperator.OpenMode.READ_WRITE);

            if (moveSupport) {
                copyResult = operator.moveMessages(msgUidSet, res);
            } else {
                // Except for hosts ending in this suffix, uids no longer in the source are
                // reported FAIL_UNDO and dropped before copying. If none remain, every uid is
                // FAIL_UNDO and nothing is copied.
                if (!info.getHost().trim().toLowerCase().endsWith("@189.cn")) {
                    Set<String> existingUids = filterUids(srcFolder, msgUidSet);
                    if (existingUids.isEmpty()) {
                        fillResult(results, msgUidSet, new UpSyncResult(UpSyncResult.ResultStatus.FAIL_UNDO, null, null));
                        return results;
                    }

                    // Example: a request for {5, 6, 7} with the source still holding {5, 7} makes
                    // 6 FAIL_UNDO, and only {5, 7} are copied.
                    if (existingUids.size() != msgUidSet.size()) {
                        for (String uid : msgUidSet) {
                            if (!existingUids.contains(uid)) {
                                results.put(uid, new UpSyncResult(UpSyncResult.ResultStatus.FAIL_UNDO, null, null));
                            }
                        }

                        msgUidSet = existingUids;
                    }
                }

                copyResult = operator.copyMessages(msgUidSet, res);
            }
        } catch (Exception e) {
            LogUtils.e(LogCategory.IMAP, e.toString());
            fillResult(results, msgUidSet, new UpSyncResult(UpSyncResult.ResultStatus.FAIL_RETRY, e, null));
            return results;
        }

        // Each key of the copy result's uid map becomes SUCCESS, with its mapped value as the
        // server id.
        putServerIds(results, copyResult.getUidMap());
        // Failed uids are checked against the source after a move (still present means retry, gone
        // means undo); after a copy they are simply retried.
        if (moveSupport) {
            verifyMove(results, copyResult.getFailedUids(), srcFolder);
        } else {
            markRetry(results, copyResult.getFailedUids());
        }

        List<MessageData> missingMessages = new ArrayList<MessageData>();
        // Uids that the result left unaccounted for are looked up in params so that they can be
        // matched by message fields in the destination.
        for (String uid : copyResult.getUnprocessedUids()) {
            MessageData message = params.getMessage(uid);
            missingMessages.add(message);
        }

        // Unmatched moved messages go through verifyMove, while matchCopied still treats unmatched
        // copies as SUCCESS.
        if (moveSupport) {
            matchMoved(results, missingMessages, srcFolder, res, lastUidOnRemote);
        } else {
            matchCopied(results, missingMessages, res, lastUidOnRemote);
        }

        // After a copy the originals remain in the source. markSuccess flags every SUCCESS uid
        // deleted there and downgrades any whose deletion could not be confirmed.
        if (!moveSupport) {
            markSuccess(results, srcFolder);
        }

        return results;
    }

    /**
     * Stores the same UpSyncResult instance under every uid, replacing any earlier entry.
     */
    private void fillResult(Map<String, UpSyncResult> results, Collection<String> uids, UpSyncResult result) {
        for (String uid : uids) {
            results.put(uid, result);
        }
    }

    private void putServerIds(Map<String, UpSyncResult> results, Map<String, String> uidMap) {
        for (Map.Entry<String, String> entry : uidMap.entrySet()) {
            results.put(entry.getKey(), new UpSyncResult(UpSyncResult.ResultStatus.SUCCESS, null, entry.getValue()));
        }
    }

    /**
     * For uids whose move failed, chooses between retry and undo by checking whether each is still
     * in fromFolder. An empty list returns without contacting the server, and a failed check marks
     * every uid FAIL_RETRY.
     */
    private void verifyMove(Map<String, UpSyncResult> results, List<String> uids, String fromFolder) {
        if (uids.isEmpty()) {
            return;
        }

        try {
            // filterUids selects fromFolder again and returns the subset of uids still present
            // there.
            Set<String> unDeletedUids = filterUids(fromFolder, uids);
            for (String uid : uids) {
                if (unDeletedUids.contains(uid)) {
                    if (LogUtils.DEBUG) {
                        LogUtils.e(LogCategory.IMAP, "uid: %s move fail, but message is still in origin mailbox %s, so try to do it again",
                                uid, fromFolder);
                    }
                    // move fail, but the message still in original mailbox, so try to do it again.
                    // we can not determine the message move to remote mailbox, so try to do it again
                    results.put(uid, new UpSyncResult(UpSyncResult.ResultStatus.FAIL_RETRY, null, null));
                } else {
                    if (LogUtils.DEBUG) {
                        LogUtils.e(LogCategory.IMAP, "uid: %s move fail, because message is not in origin mailbox %s, so try to rollback the move operation",
                                uid, fromFolder);
                    }
                    // the message is not in origin mailbox, so try to rollback this operation.
                    results.put(uid, new UpSyncResult(UpSyncResult.ResultStatus.FAIL_UNDO, null, null));
                }
            }
        } catch (Exception e) {
            LogUtils.e(LogCategory.IMAP, e.toString());
            fillResult(results, uids, new UpSyncResult(UpSyncResult.ResultStatus.FAIL_RETRY, e, null));
            return;
        }
    }

    /**
     * Every given uid becomes FAIL_RETRY with no exception attached.
     */
    private void markRetry(Map<String, UpSyncResult> results, List<String> uids) {
        fillResult(results, uids, new UpSyncResult(UpSyncResult.ResultStatus.FAIL_RETRY, null, null));
    }

    /**
     * Each MessageData is keyed by its getSubject() value. A matched message becomes SUCCESS with
     * the remote record's getSubject() as the server id; unmatched ones are passed to verifyMove
     * to decide between retry and undo.
     */
    private void matchMoved(Map<String, UpSyncResult> results, List<MessageData> messages, String fromFolder, String toFolder, int lastUidOnRemote) {
        if (messages.isEmpty()) {
            return;
        }

        List<String> matchFailList = new ArrayList<String>();
        Map<String, MessageData> remoteMessages = fetchMessages(toFolder, lastUidOnRemote, messages);
        for (MessageData message : messages) {
            MessageData remoteMessage = remoteMessages.get(message.getSubject());
            if (remoteMessage != null) {
                results.put(
                        message.getSubject(),
                        new UpSyncResult(UpSyncResult.ResultStatus.SUCCESS, null,
                                remoteMessage.getSubject()));
            } else {
                matchFailList.add(message.getSubject());
            }
        }

        verifyMove(results, matchFailList, fromFolder);
    }

    /**
     * Uses the same matching as matchMoved, but an unmatched copy is still SUCCESS, only without a
     * server id.
     */
    private void matchCopied(Map<String, UpSyncResult> results, List<MessageData> messages, String toFolder, int lastUidOnRemote) {
        if (messages.isEmpty()) {
            return;
        }

        Map<String, MessageData> remoteMessages = fetchMessages(toFolder, lastUidOnRemote, messages);
        for (MessageData message : messages) {
            MessageData remoteMessage = remoteMessages.get(message.getSubject());
            if (remoteMessage != null) {
                results.put(
                        message.getSubject(),
                        new UpSyncResult(UpSyncResult.ResultStatus.SUCCESS, null,
                                remoteMessage.getSubject()));
            } else {
                results.put(message.getSubject(),
                        new UpSyncResult(UpSyncResult.ResultStatus.SUCCESS, null, null));
            }
        }
    }

    /**
     * Runs verifyMessages on folder for every uid currently SUCCESS and copies back only
     * non-SUCCESS outcomes, so destination server ids set earlier survive. Example: 5 and 7 are
     * SUCCESS and 7 is still present afterwards, so 7 becomes FAIL_RETRY and 5 keeps its server
     * id.
     */
    private void markSuccess(Map<String, UpSyncResult> results, String folder) {
        Collection<String> successUids = new ArrayList<String>();
        for (Map.Entry<String, UpSyncResult> entry : results.entrySet()) {
            if (entry.getValue().getStatus() == UpSyncResult.ResultStatus.SUCCESS) {
                successUids.add(entry.getKey());
            }
        }

        Map<String, UpSyncResult> deleteResults = verifyMessages(folder, successUids);
        for (Map.Entry<String, UpSyncResult> entry : deleteResults.entrySet()) {
            if (entry.getValue().getStatus() != UpSyncResult.ResultStatus.SUCCESS) {
                results.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Returns the new uid, either as the server reports it or as found by matching; returns null
     * when neither yields one.
     */
    @Override
    public String appendMessage(String toMailboxId, Rfc822 rfcData, boolean verifyDup, FlagHolder flagHolder) throws ImapCmdBadException,
            ImapCmdFailException, ImapConnectionClosedException, ImapFolderNotExistException,
            ImapParseException {
        ensureOpen();
        // With verifyDup set, the message with the replaced uid is first flagged deleted in the
        // destination through verifyMessages, and the outcome is not checked.
        if (verifyDup && !TextUtils.isEmpty(rfcData.getReplacedUid())) {
            verifyMessages(toMailboxId, Collections.singletonList(rfcData.getReplacedUid()));
        }

        // Read before the append so that the fallback search starts no higher than the appended
        // message's uid.
        int lastUidOnRemote = getUidNext(toMailboxId);

        String appendedUid = operator.appendRawMessage(toMailboxId, rfcData, flagHolder);

        if (!TextUtils.isEmpty(appendedUid)) {
            return appendedUid;
        } else {
            return findAppendedId(toMailboxId, lastUidOnRemote, rfcData);
        }
    }

    /**
     * Converts the appended message to MessageData and looks it up through fetchMessages. Returns
     * the matched remote record's getSubject() value, or null when no unique match was found.
     */
    private String findAppendedId(String toMailboxId, int lastUidOnRemote, Rfc822 rfcData) {
        MessageData msgData = rfcData.toMessageData();
        List<MessageData> messages = new ArrayList<MessageData>();
        messages.add(msgData);
        Map<String, MessageData> remoteMessages = fetchMessages(toMailboxId, lastUidOnRemote, messages);

        MessageData remoteMsgData = remoteMessages.get(msgData.getSubject());
        if (remoteMsgData != null) {
            return remoteMsgData.getSubject();
        }

        return null;
    }

    /**
     * The fetch helpers here select the folder before delegating, because IMAP UID FETCH acts on
     * the currently selected mailbox.
     */
    @Override
    public void fetchInternalDates(String folder, Collection<String> uidList, FetchDateCallback callback) throws ImapConnectionClosedException,
            ImapFolderNotExistException, ImapParseException, IOException {
        ensureOpen();
        operator.selectFolder(folder, ImapCmdOperator.OpenMode.READ_WRITE);
        operator.fetchInternalDates(uidList, callback);
    }

    /**
     * Fetches the given fields for uids from startUid to endUid; fetchMessages calls it with a
     * null endUid.
     */
    public void fetchEnvelopeRange(String folder, String startUid, String endUid,
            List<FetchField> fields, EnvelopeCallback callback)
            throws ImapConnectionClosedException, ImapFolderNotExistException,
            ImapParseException, IOException {
        ensureOpen();
        operator.selectFolder(folder, ImapCmdOperator.OpenMode.READ_WRITE);
        operator.fetchMessageFields(startUid, endUid, fields, callback);
    }

    @Override
    public void fetchEnvelopeData(String folder, Collection<String> uids,
            EnvelopeCallback callback) throws ImapConnectionClosedException,
            ImapFolderNotExistException, ImapParseException, IOException {
        ensureOpen();
        operator.selectFolder(folder, ImapCmdOperator.OpenMode.READ_WRITE);
        operator.fetchEnvelopes(uids, callback);
    }

    @Override
    public void fetchEmails(String folder, Collection<String> uids,
            FetchEmailCallback callback) throws ImapConnectionClosedException,
            ImapFolderNotExistException, ImapParseException, IOException {
        ensureOpen();
        operator.selectFolder(folder, ImapCmdOperator.OpenMode.READ_WRITE);
        operator.fetchEmails(uids, callback);
    }

    /**
     * Delegates to fetchEmailStructures rather than fetchEmails.
     */
    @Override
    public void fetchEmailBodies(String folder, Collection<String> uids,
            FetchEmailCallback callback) throws ImapConnectionClosedException,
            ImapFolderNotExistException, ImapParseException, IOException {
        ensureOpen();
        operator.selectFolder(folder, ImapCmdOperator.OpenMode.READ_WRITE);
        operator.fetchEmailStructures(uids, callback);
    }

    /**
     * The folder passed to fetchBody is the one in fetchPartParams, and the length is narrowed to
     * int. Returns null when no body came back; otherwise returns the body decoded for the params'
     * MIME type and extra.
     */
    @Override
    public String fetchPart(String folderName, FetchPartParams fetchPartParams, ProgressCallback callback) throws ImapCmdBadException,
            ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException {
        ensureOpen();
        operator.selectFolder(folderName, ImapCmdOperator.OpenMode.READ_WRITE);

        Body body = operator.fetchBody(fetchPartParams.getFolder(), fetchPartParams.getPartId(),
                fetchPartParams.getUid(), (int) fetchPartParams.getLength(), callback);
        return body == null ? null : MimeUtility.decodeBody(body, fetchPartParams.getMimeType(),
                fetchPartParams.getExtra());
    }

    @Override
    public void fetchPartLiteral(final String folder, final FetchPartParams fetchPartParams, final LiteralCallback callback)
            throws ImapCmdBadException, ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException {
        ensureOpen();
        operator.selectFolder(folder, ImapCmdOperator.OpenMode.READ_WRITE);

        // Wraps the caller's callback so that the literal is forwarded with the part's uid in
        // place of the md5 argument.
        operator.fetchPartLiteral(fetchPartParams, new LiteralCallback() {
            @Override
            public void onLiteral(InputStream literal, String md5) {
                callback.onLiteral(literal, fetchPartParams.getUid());
            }

            @Override
            public void onProgress(long progress, long total) {
                // For a ranged fetch (offset > -1 and length >= 0), both values are shifted by the
                // offset so progress is measured against the whole part. Example: offset 1000 with
                // 200 of 500 bytes read is reported as 1200 of 1500.
                if (fetchPartParams.getOffset() > -1 && fetchPartParams.getLength() >= 0) {
                    total += fetchPartParams.getOffset();
                    progress += fetchPartParams.getOffset();
                }
                callback.onProgress(progress, total);
            }
        });
    }

    @Override
    public void fetchFlags(String mailboxId, Collection<String> uids, FetchFlagCallback callback) throws ImapConnectionClosedException,
            ImapFolderNotExistException, ImapParseException, IOException {
        ensureOpen();
        operator.selectFolder(mailboxId, ImapCmdOperator.OpenMode.READ_WRITE);
        operator.fetchFlags(uids, callback);
    }

    /**
     * Without connection flag 16 this throws ImapCmdFailException before touching the folder;
     * otherwise it selects the folder and returns operator.isMessageSeen(leastFlags).
     */
    @Override
    public boolean markRead(String folderName, int leastFlags) throws ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException,
            ImapFolderNotExistException, ImapParseException {
        ensureOpen();
        if (!connection.hasFlag(16)) {
            throw new ImapCmdFailException("IMAP idle not supported by " + info.getHost());
        }

        operator.selectFolder(folderName, ImapCmdOperator.OpenMode.READ_WRITE);
        return operator.isMessageSeen(leastFlags);
    }

    /**
     * Needs no folder selection.
     */
    @Override
    public List<MailboxData> listMailboxes() throws ImapCmdBadException,
            ImapConnectionClosedException, ImapParseException {
        ensureOpen();
        return operator.listMailboxes();
    }

    /**
     * Returns the Set from searchUids as a plain Collection.
     */
    @Override
    public Collection<String> search(String folderName, SearchParams searchParam) throws ImapCmdBadException,
            ImapCmdFailException, ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException {
        return searchUids(folderName, searchParam);
    }

    public Set<String> searchUids(String folderName, SearchParams searchParam) throws ImapCmdBadException,
            ImapCmdFailException, ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException {
        ensureOpen();
        operator.selectFolder(folderName, ImapCmdOperator.OpenMode.READ_WRITE);
        return operator.search(searchParam);
    }

    @Override
    public void fetchWithProgress(String folderName, Collection<String> uids, ProgressCallback callback) throws ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException, IOException {
        ensureOpen();
        operator.selectFolder(folderName, ImapCmdOperator.OpenMode.READ_WRITE);
        operator.fetchWithProgress(uids, callback);
    }

    /**
     * Sends NOOP first, then takes the count from the existsCount field of the SELECT response.
     */
    @Override
    public int getMessageCount(String folderName) throws ImapCmdBadException,
            ImapConnectionClosedException, ImapFolderNotExistException,
            ImapParseException {
        ensureOpen();
        operator.noop();
        SelectResult select = operator.selectFolder(folderName, ImapCmdOperator.OpenMode.READ_WRITE);
        return select.existsCount;
    }

    @Override
    public int getUidNext(String folderName) throws ImapCmdBadException, ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException {
        ensureOpen();
        operator.noop();

        SelectResult select = operator.selectFolder(folderName, ImapCmdOperator.OpenMode.READ_WRITE);
        // When the server gives no UIDNEXT (negative) and the folder is not empty, the value is
        // derived from the last message's uid. Example: 42 messages, where message 42 has uid
        // 1057, gives 1058. An empty folder or an empty uid lookup returns the negative value
        // unchanged.
        if (select.uidNext < 0 && select.existsCount > 0) {
            String lastUid = operator.getUidByIndex(select.existsCount);
            if (!TextUtils.isEmpty(lastUid)) {
                return Integer.valueOf(lastUid) + 1;
            }
        }

        return select.uidNext;
    }

    @Override
    public String getUidAt(String folderName, int index)
            throws ImapCmdBadException, ImapConnectionClosedException,
            ImapFolderNotExistException, ImapParseException {
        ensureOpen();
        operator.selectFolder(folderName, ImapCmdOperator.OpenMode.READ_WRITE);
        return operator.getUidByIndex(index);
    }

    /**
     * True when operator.getFolderPath returns non-empty text for uid.
     */
    @Override
    public boolean containsUid(String folderName, String uid)
            throws ImapCmdBadException, ImapConnectionClosedException,
            ImapFolderNotExistException, ImapParseException {
        ensureOpen();
        operator.selectFolder(folderName, ImapCmdOperator.OpenMode.READ_WRITE);
        return !TextUtils.isEmpty(operator.getFolderPath(uid));
    }

    /**
     * Returns the subset of uids present in folderName; moveMessages and verifyMove rely on it to
     * tell vanished messages from remaining ones.
     */
    public Set<String> filterUids(String folderName, Collection<String> uids) throws ImapCmdBadException, ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException {
        ensureOpen();
        operator.selectFolder(folderName, ImapCmdOperator.OpenMode.READ_WRITE);
        return operator.filterExistingUids(uids);
    }

    @Override
    public Set<String> searchUidsByDate(String folderName, Date from, Date before)
            throws ImapCmdBadException, ImapConnectionClosedException,
            ImapFolderNotExistException, ImapParseException {
        ensureOpen();
        operator.selectFolder(folderName, ImapCmdOperator.OpenMode.READ_WRITE);
        return operator.searchUidsByDate(from, before);
    }

    /**
     * Allowed before the client is open, or while open if info is already marked used; otherwise
     * it throws IllegalStateException.
     */
    @Override
    public void enableKeepAlive() {
        if (isOpen() && !info.isUsed()) {
            throw new IllegalStateException("Cannot enable KeepAlive on a open connection");
        }

        info.markUsed();
    }

    /**
     * Tests bit 0x10 of the sessionId computed in createConnection.
     */
    public boolean hasExtraFlag() {
        return ((sessionId & 0x10) != 0);
    }

    /**
     * Finds, for each local message, the single remote message it corresponds to, keyed by the
     * local getSubject() value; messages without a unique match are left out. Fetch errors are
     * only logged, so partial data yields fewer matches rather than an exception.
     */
    @Override
    public Map<String, MessageData> fetchMessages(String remoteFolder,
            int lastUidOnRemote, final List<MessageData> messages) {
        Map<String, MessageData> remoteMessages = new HashMap<String, MessageData>();

        if (messages.size() == 0) {
            return remoteMessages;
        }

        List<FetchField> fields = new ArrayList<FetchField>();
        fields.add(FetchField.INTERNALDATE);
        fields.add(FetchField.RFC822_SIZE);
        fields.add(FetchField.MESSAGEID);
        // A non-positive start uid, such as a negative UIDNEXT, is raised to 1 so the scan begins
        // at the first uid.
        if (lastUidOnRemote <= 0) {
            lastUidOnRemote = 1;
        }
        // Remote envelopes are indexed twice, by getServerId() and by getSentTime(), with each key
        // mapping to every envelope that shares it.
        final Map<String, List<MessageData>> serverIdMap = new HashMap<String, List<MessageData>>();
        final Map<Long, List<MessageData>> timeMap = new HashMap<Long, List<MessageData>>();
        try {
            // The callback runs once per fetched envelope and only fills the two index maps.
            fetchEnvelopeRange(remoteFolder, String.valueOf(lastUidOnRemote), null, fields, new CommandCallback.EnvelopeCallback() {
                @Override
                public void onEnvelope(MessageData message) {
                    String remoteMessageId = message.getServerId();
                    Long remoteMessageTime = message.getSentTime();
                    List<MessageData> dataFromMessageId = serverIdMap.get(remoteMessageId);
                    if (dataFromMessageId == null) {
                        dataFromMessageId = new ArrayList<MessageData>();
                        serverIdMap.put(remoteMessageId, dataFromMessageId);
                    }
                    dataFromMessageId.add(message);

                    List<MessageData> dataFromTime = timeMap.get(remoteMessageTime);
                    if (dataFromTime == null) {
                        dataFromTime = new ArrayList<MessageData>();
                        timeMap.put(remoteMessageTime, dataFromTime);
                    }
                    dataFromTime.add(message);
                }
            });
        } catch (Exception e) {
            LogUtils.e(LogCategory.IMAP, "findServerIdFromServer: download message field fail." + e.getMessage());
        }

        // Nothing fetched means there is nothing to match.
        if (serverIdMap.isEmpty() && timeMap.isEmpty()) {
            return remoteMessages;
        }

        for (MessageData localData : messages) {
            String oldServerId = localData.getSubject();
            String localMessageId = localData.getServerId();
            Long localSentTime = localData.getSentTime();
            Integer localFlags = localData.getFlags();

            // Matching uses getServerId() first and falls back to getSentTime() only when no
            // remote envelope shares that id.
            List<MessageData> remoteMessageIdList = serverIdMap.get(localMessageId);
            if (remoteMessageIdList == null) {
                // message id is empty
                LogUtils.d(LogCategory.IMAP, "oldServerId: %s, exist empty messageId", oldServerId);
                List<MessageData> remoteTimeList = timeMap.get(localSentTime);
                if (remoteTimeList == null) {
                    LogUtils.e(LogCategory.IMAP, "oldServerId: %s, the local time and server time is not the same", oldServerId);
                    continue;
                } else {
                    // Several remote messages at the same time are accepted only if exactly one of
                    // them also has equal getFlags(); zero or several such matches leave the
                    // message unmatched.
                    if (remoteTimeList.size() > 1) {
                        // duplicate exists：compare flags
                        MessageData matchData = null;
                        int count = 0;
                        for (MessageData data : remoteTimeList) {
                            Integer flags = data.getFlags();
                            if (localFlags.equals(flags)) {
                                count ++;
                                matchData = data;
                            }
                        }

                        if (count == 1) {
                            remoteMessages.put(oldServerId, matchData);
                        } else {
                            LogUtils.e(LogCategory.IMAP, "oldServerId: %s, match size failed", oldServerId);
                        }
                    } else {
                        // only one message
                        remoteMessages.put(oldServerId, remoteTimeList.get(0));
                    }
                }
            } else {
                // message id is not empty
                if (remoteMessageIdList.size() > 1) {
                    // duplicate exists：compare time and flags
                    MessageData matchData = null;
                    // Example: two remote messages share the id and the local time, with flags 1
                    // and 0, while the local flags are 1. The count ends at 1, so the first one is
                    // chosen.
                    int count = 0;
                    for (MessageData data : remoteMessageIdList) {
                        Long remoteSentTime = data.getSentTime();
                        Integer remoteFlags = data.getFlags();
                        if (localSentTime.equals(remoteSentTime)
                                && localFlags.equals(remoteFlags)) {
                            count ++;
                            matchData = data;
                        }
                    }
                    if (count == 1) {
                        remoteMessages.put(oldServerId, matchData);
                    } else {
                        LogUtils.e(LogCategory.IMAP, "oldServerId: %s, match time and size failed", oldServerId);
                    }
                } else {
                    // only one message
                    remoteMessages.put(oldServerId, remoteMessageIdList.get(0));
                }
            }
        }

        return remoteMessages;
    }
}

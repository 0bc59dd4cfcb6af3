/*
 * Pushes locally queued mailbox changes to an IMAP server in one session. fetchMessages takes the
 * store from getTransport, opens it, runs appends, deletes, flag changes and moves in that fixed
 * order, and closes it in a finally block. The delete, flag and move phases split their operations
 * into chunks of at most 50 and send each chunk as one request. Every phase then settles each
 * operation from a result map keyed by server id by dispatching, retrying or giving it up. The
 * phases share the imap field, set before any of them runs, and syncException, which holds the
 * last ImapProtocolException seen and is rethrown once the store is closed.
 */
package com.eldaren.email.sync.imap;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.imap.ImapMailStore;
import com.eldaren.email.imap.ImapMailStore.FetchBatch;
import com.eldaren.email.imap.ImapMailStore.Snapshot;
import com.eldaren.email.imap.ImapMailStore.SyncResult2;
import com.eldaren.email.imap.ImapModels;
import com.eldaren.email.imap.ResultCallback;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.imap.exception.ImapProtocolException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.mime.MessageFlag;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Operation;
import com.eldaren.email.model.Operation.AppendOperation;
import com.eldaren.email.model.Operation.MarkOperation;
import com.eldaren.email.model.Operation.MoveOperation;
import com.eldaren.email.model.OperationType;
import com.eldaren.email.model.UnitOfWork;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.sync.MessageGroupSyncJob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Sync job that sends queued operations of one account upward to the server; a failing operation
 * is settled and processing goes on with the next one instead of stopping the whole run.
 */
public class ImapEmailUpSyncJob extends MessageGroupSyncJob {
    private static final String TAG = "ImapEmailUpSyncJob";
    private ImapMailStore imap;
    /**
     * Last ImapProtocolException reported by any phase; later ones overwrite earlier ones, and it
     * is only thrown by fetchMessages after the connection has been closed.
     */
    private ImapProtocolException syncException = null;

    public ImapEmailUpSyncJob(Account2 account) {
        super(account);
    }

    @Override
    protected void fetchMessages() throws LoginException, MailException, StorageException,
            RemoteException2, ConfigException, ProtocolException2, BadResponseException,
            NoResponseException, ImapProtocolException, PopServerException, PopParseException,
            StoreException, LoginSecurityException, IOException {
        // When both getAliases() and getMessagesByMailbox() are empty there is nothing to send, so
        // no connection is opened at all.
        if (getAccount().getAliases().isEmpty() && getAccount().getMessagesByMailbox().isEmpty()) {
            return;
        }

        // The transport must be an ImapMailStore, otherwise this cast throws ClassCastException
        // before anything is opened.
        imap = (ImapMailStore) getTransport();
        imap.open();
        try {
            // If a phase throws, the later phases are skipped, but the finally block still closes
            // the store.
            appendMessages();
            deleteMessages();
            flagMessages();
            moveMessages();
        } finally {
            imap.close();
        }

        // Thrown only after close, so the connection is released first; if a phase threw directly,
        // this check is never reached.
        if (syncException != null) {
            throw syncException;
        }
    }

    /**
     * The account's delete operations are grouped by their own mailbox, so each delete request
     * names that mailbox's subject as its folder.
     */
    private void deleteMessages() {
        // Groups the operations by mailbox so that each request covers one folder.
        Map<Mailbox, List<Operation>> deletes = new HashMap<Mailbox, List<Operation>>();
        for (Operation op : getAccount().getAliases()) {
            List<Operation> opsOfFolder = deletes.get(op.getMailbox());
            if (opsOfFolder == null) {
                opsOfFolder = new ArrayList<Operation>();
                deletes.put(op.getMailbox(), opsOfFolder);
            }
            opsOfFolder.add(op);
        }
        for (Entry<Mailbox, List<Operation>> entry : deletes.entrySet()) {
            Mailbox folder = entry.getKey();
            List<Operation> ops = entry.getValue();
            // Chunks of at most 50: for 120 operations the sub-lists are 0–50, 50–100 and 100–120.
            // subList returns views of ops, so ops must not change while they are sent.
            for (int i = 0; i < ops.size(); i += 50) {
                List<Operation> subBatch = ops.subList(i, Math.min(i + 50,
                        ops.size()));
                sendDeletes(folder.getSubject(), subBatch);
            }
        }
    }

    /**
     * Collects the server ids of the chunk, sends them in one delete request, then settles each
     * operation by looking up its own id in the returned map; two operations with the same server
     * id get the same result.
     */
    private void sendDeletes(String folderName, List<? extends Operation> ops) {
        if (ops.isEmpty()) {
            return;
        }
        List<String> ids = new ArrayList<String>();
        for (Operation op : ops) {
            ids.add(op.getMessageServerId());
        }
        Map<String, SyncResult2> results = imap.deleteMessages(folderName, ids);
        for (Operation op : ops) {
            SyncResult2 result = results.get(op.getMessageServerId());
            // A missing result counts as a failure and the operation is given up rather than
            // retried.
            if (result == null) {
                Logger2.e(TAG, "lose the result, operation: " + op);
                op.giveUp();
                continue;
            }

            // SUCCESS dispatches, FAIL_RETRY retries until the operation's own limit gives up, and
            // FAIL_UNDO or any other outcome gives up at once.
            switch (result.getOutcome()) {
                case SUCCESS:
                    op.dispatch();
                    break;
                case FAIL_RETRY:
                    op.retryOrGiveUp();
                    break;
                case FAIL_UNDO:
                    op.giveUp();
                    break;
                default:
                    Logger2.e(TAG, "invalid result status, status: " + result.getOutcome());
                    op.giveUp();
                    break;
            }

            // The exception is checked after the outcome is settled; only ImapProtocolException is
            // kept for rethrowing, other types are just logged.
            Exception ex = result.getException();
            if (ex != null) {
                if (ex instanceof ImapProtocolException) {
                    syncException = (ImapProtocolException) ex;
                }
                Logger2.d(TAG, "Exception occur when delete message: " + ex.toString());
            }
        }
    }

    /**
     * For each folder, uploads every message that has a pending APPEND operation and then fetches
     * its timestamp, conversation id and Gmail id. It clears the folder's sync-running flag when
     * an upload returned no server id.
     */
    private void appendMessages() {
        Map<Mailbox, Collection<MailMessage>> messages = getAccount().getMessagesByMailbox();
        for (Entry<Mailbox, Collection<MailMessage>> entry : messages.entrySet()) {
            Mailbox folder = entry.getKey();
            boolean folderChanged = false;
            for (MailMessage message : entry.getValue()) {
                AppendOperation append = (AppendOperation) message
                        .findOperation(OperationType.APPEND);
                if (append != null) {
                    // An append that failed before is removed from the message, not given up,
                    // unless the job has UI priority or the platform reports cellular only; in
                    // those cases it is tried again.
                    if (append.getFailureCount() > 0 && !isUiPriority()
                            && !PlatformServices.getInstance().isCellularOnly()) {
                        message.removeOperation(append.getOperator());
                        continue;
                    }

                    if (Logger2.DEBUG) {
                        Logger2.log(LogCategory.LOG, "opt: " + append.toString());
                    }

                    // The message to upload comes from the operation's callback, not from the loop
                    // variable.
                    MailMessage msg = append.getCallback();
                    if (needsAppend(append)) {
                        final MessageBody body;
                        // If the RFC form cannot be built, retrying cannot help, so the operation
                        // is given up and the loop moves on to the next message.
                        try {
                            body = MessageBody.load(msg.buildRfcMessage());
                        } catch (Exception e) {
                            Logger2.e(TAG,
                                    "create RFC message fail before append: " + e.toString());
                            append.giveUp();
                            continue;
                        }
                        try {
                            // The third argument is true when the message already has a server id.
                            // Exceptions that are not ImapException are not caught here and end
                            // the whole job.
                            String id = imap
                                    .appendMessage(
                                            folder.getSubject(),
                                            body,
                                            !TextUtils2.isEmpty(msg.getServerId()),
                                            new ImapModels.MessageInfo(msg.toRfcHeaders(), msg
                                                    .isDraft()));
                            // The append is dispatched before the follow-up fetches; those fetches
                            // catch their own exceptions, so a failure there never changes the
                            // append's outcome.
                            append.dispatch();
                            msg.setServerId(id);

                            if (!TextUtils2.isEmpty(id)) {
                                fetchServerTimestamp(folder, msg);
                                fetchConversationId(folder, msg);
                                fetchGmailMessageId(folder.getSubject(), msg);
                            } else {
                                Logger2.d(TAG, "message lose server id when append");
                                msg.addFlag(1024);
                                folderChanged = true;
                            }
                        } catch (ImapException e) {
                            Logger2.d(TAG, "Exception occur when append message: " + e.toString());
                            if (e instanceof ImapProtocolException) {
                                syncException = (ImapProtocolException) e;
                                append.giveUp();
                            } else {
                                append.retryOrGiveUp();
                            }
                        }
                    }
                }
            }
            // Only a folder with sync enabled has its running flag cleared, and only when it
            // actually changed in this pass.
            if (folder.isSyncEnabled() && folderChanged) {
                folder.setSyncRunning(false);
            }
        }
    }

    /**
     * Only for the sent folder, this first looks for the message already on the server by index and
     * message id. When a copy is found, it fills in the server id, timestamp and conversation id,
     * dispatches the append and returns false. The Gmail id is not fetched on this path.
     */
    private boolean needsAppend(AppendOperation append) {
        MailMessage message = append.getCallback();
        Mailbox folder = append.getMailbox();
        if (folder.isSent()) {
            String id = appendWithIndex(folder, message, append.getUidNext());
            if (id != null) {
                message.setServerId(id);
                fetchServerTimestamp(folder, message);
                fetchConversationId(folder, message);
                append.dispatch();
                return false;
            }
        }
        // Folders other than sent, and sent messages with no copy found on the server, still need
        // the upload.
        return true;
    }

    private String appendWithIndex(Mailbox folder, MailMessage msg, int uidNext) {
        // Uses uidNext when it is positive, else the folder's highest message number plus one; for
        // example uidNext 0 and a maximum of 41 gives index 42.
        int index = uidNext > 0 ? uidNext : folder.getMaxMessageNumber() + 1;
        return imap.findServerIdFromServer(folder.getSubject(), index, msg.getMessageId2());
    }

    /**
     * Asks for the timestamp of this single server id; the callback writes result.value onto msg.
     * Any exception is only logged, so a missing timestamp does not fail the job.
     */
    private void fetchServerTimestamp(Mailbox folder, final MailMessage msg) {
        try {
            imap.fetchTimestamps(folder.getSubject(),
                    Collections.singletonList(msg.getServerId()),
                    new ResultCallback.LongPairCallback() {
                        @Override
                        public void onResult(final Pair2<String, Long> result) {
                            msg.setServerTimeStamp(result.value);
                        }
                    });
        } catch (Exception e) {
            Logger2.d(TAG, "download server time stamp of message fail: " + e.toString());
        }
    }

    /**
     * Same pattern as the timestamp fetch: the callback stores the returned conversation id on
     * msg, and failures are logged and swallowed.
     */
    private void fetchConversationId(Mailbox folder, final MailMessage msg) {
        try {
            imap.fetchConversationId(folder.getSubject(), msg.getServerId(),
                    new ResultCallback<String>() {

                        @Override
                        public void onResult(String result) {
                            msg.setConversationId(result);
                        }
                    });
        } catch (Exception e) {
            Logger2.d(TAG, "download conversion id of message fail: " + e.toString());
        }
    }

    /**
     * Requests the Gmail id for a one-element set holding the message's server id; the callback
     * stores result.value and failures are only logged.
     */
    private void fetchGmailMessageId(String folderName, final MailMessage msg) {
        try {
            imap.fetchGmailMessageIds(folderName, Collections.singleton(msg.getServerId()),
                    new ResultCallback.PairCallback() {

                        @Override
                        public void onResult(final Pair2<String, String> result) {
                            msg.setGmailId(result.value);
                        }
                    });
        } catch (Exception e) {
            Logger2.d(TAG, "download Gmail message id of message fail: " + e.toString());
        }
    }

    /**
     * For each folder, turns the messages' mark operations into batches of one flag and one value
     * each, sends them in chunks of 50, and clears the folder's sync-running flag when some
     * operation was undone.
     */
    private void flagMessages() {
        for (Entry<Mailbox, Collection<MailMessage>> entry : getAccount().getMessagesByMailbox()
                .entrySet()) {
            Mailbox folder = entry.getKey();
            boolean folderChanged = false;
            Collection<MailMessage> messages = entry.getValue();
            List<FlagBatch> flagBatches = buildFlagBatches(folder.getSubject(), messages);
            for (FlagBatch batch : flagBatches) {
                for (int i = 0; i < batch.size(); i += 50) {
                    FlagBatch subBatch = batch.subBatch(i, Math.min(i + 50,
                            batch.size()));
                    // The |= keeps folderChanged true once any chunk reports an undo, while every
                    // later chunk is still sent.
                    folderChanged |= flagBatch(subBatch);
                }
            }
            if (folder.isSyncEnabled() && folderChanged) {
                folder.setSyncRunning(false);
            }
        }
    }

    /**
     * Sends one flag update for the chunk and settles each operation by its server id. Returns
     * true only when some operation got FAIL_UNDO; a missing result or an unknown outcome gives
     * the operation up but does not mark the folder changed.
     */
    private boolean flagBatch(FlagBatch batch) {
        boolean folderChanged = false;
        if (batch.isEmpty()) {
            return folderChanged;
        }

        Map<String, SyncResult2> results = imap.updateFlags(batch.toRequest());
        for (Operation op : batch.operations) {
            SyncResult2 result = results.get(op.getMessageServerId());
            if (result == null) {
                Logger2.e(TAG, "lose the result, operation: " + op);
                op.giveUp();
                continue;
            }

            switch (result.getOutcome()) {
                case SUCCESS:
                    op.dispatch();
                    break;
                case FAIL_RETRY:
                    op.retryOrGiveUp();
                    break;
                case FAIL_UNDO:
                    op.giveUp();
                    folderChanged = true;
                    break;
                default:
                    Logger2.e(TAG, "invalid result status, status:" + result.getOutcome());
                    op.giveUp();
                    break;
            }

            // Only ImapProtocolException is kept for the final rethrow; other exceptions are
            // logged and the loop goes on.
            Exception ex = result.getException();
            if (ex != null) {
                if (ex instanceof ImapProtocolException) {
                    syncException = (ImapProtocolException) ex;
                }
                Logger2.d(TAG, "Exception occur when flag message: " + ex.toString());
            }
        }
        return folderChanged;
    }

    /**
     * Splits the operations into six batches, one for each flag (SEEN, FLAGGED, ANSWERED) set to
     * true or false. A message with MARK_READ true and MARK_STAR false lands in readBatch and
     * unstarBatch. An empty message collection gives an immutable empty list.
     */
    private List<FlagBatch> buildFlagBatches(String folderName, Collection<MailMessage> messages) {
        List<FlagBatch> batches;
        if (messages.isEmpty()) {
            batches = Collections.emptyList();
        } else {
            FlagBatch readBatch = new FlagBatch(folderName, MessageFlag.SEEN, true);
            FlagBatch unreadBatch = new FlagBatch(folderName, MessageFlag.SEEN, false);
            FlagBatch starBatch = new FlagBatch(folderName, MessageFlag.FLAGGED, true);
            FlagBatch unstarBatch = new FlagBatch(folderName, MessageFlag.FLAGGED, false);
            FlagBatch repliedBatch = new FlagBatch(folderName, MessageFlag.ANSWERED, true);
            FlagBatch unrepliedBatch = new FlagBatch(folderName, MessageFlag.ANSWERED, false);

            for (MailMessage msg : messages) {
                Collection<MarkOperation> ops = msg.getOperations();
                if (!ops.isEmpty()) {
                    for (MarkOperation opt : ops) {
                        switch (opt.getOperator()) {
                            case MARK_READ:
                                if (opt.getMarkValue()) {
                                    readBatch.add(opt);
                                } else {
                                    unreadBatch.add(opt);
                                }
                                break;
                            case MARK_REPLY:
                                if (opt.getMarkValue()) {
                                    repliedBatch.add(opt);
                                } else {
                                    unrepliedBatch.add(opt);
                                }
                                break;
                            case MARK_STAR:
                                if (opt.getMarkValue()) {
                                    starBatch.add(opt);
                                } else {
                                    unstarBatch.add(opt);
                                }
                                break;
                            // An operation of any other kind is logged but placed in no batch, so
                            // it is neither sent nor settled here.
                            default:
                                Logger2.e(TAG, "invalid flag operation, operation: " + opt);
                        }

                        if (Logger2.DEBUG) {
                            Logger2.log(LogCategory.LOG, "opt: " + opt.toString());
                        }
                    }
                }
            }

            // Only non-empty batches are kept, in the order read, unread, replied, unreplied,
            // star, unstar, which is the order the requests are sent.
            batches = new ArrayList<FlagBatch>();
            if (!readBatch.isEmpty()) {
                batches.add(readBatch);
            }
            if (!unreadBatch.isEmpty()) {
                batches.add(unreadBatch);
            }
            if (!repliedBatch.isEmpty()) {
                batches.add(repliedBatch);
            }
            if (!unrepliedBatch.isEmpty()) {
                batches.add(unrepliedBatch);
            }
            if (!starBatch.isEmpty()) {
                batches.add(starBatch);
            }
            if (!unstarBatch.isEmpty()) {
                batches.add(unstarBatch);
            }
        }

        return batches;
    }

    /**
     * For each source folder, groups the pending moves by target folder and sends them in chunks
     * of 50, clearing the source folder's sync-running flag when some move was undone.
     */
    private void moveMessages() {
        Map<Mailbox, Collection<MailMessage>> messages = getAccount().getMessagesByMailbox();
        for (Entry<Mailbox, Collection<MailMessage>> entry : messages.entrySet()) {
            Mailbox folder = entry.getKey();
            boolean folderChanged = false;
            Map<Mailbox, List<MoveOperation>> moves = groupMovesByFolder(entry.getValue());
            Set<Entry<Mailbox, List<MoveOperation>>> moveSets = moves.entrySet();
            for (Entry<Mailbox, List<MoveOperation>> subEntry : moveSets) {
                Mailbox targetFolder = subEntry.getKey();
                List<MoveOperation> ops = subEntry.getValue();
                for (int i = 0; i < ops.size(); i += 50) {
                    List<MoveOperation> subBatch = ops.subList(i,
                            Math.min(i + 50, ops.size()));
                    folderChanged |= sendMoves(folder.getSubject(),
                            targetFolder.getSubject(), subBatch);
                }
            }
            if (folder.isSyncEnabled() && folderChanged) {
                folder.setSyncRunning(false);
            }
        }
    }

    /**
     * Builds a snapshot mapping each server id to the message's RFC headers, sends one move
     * request from one folder to another, then settles each operation by its server id. Returns
     * true only when some move got FAIL_UNDO.
     */
    private boolean sendMoves(String fromFolderName, String toFolderName, List<MoveOperation> ops) {
        boolean folderChanged = false;
        if (ops.isEmpty()) {
            return folderChanged;
        }

        Snapshot snapshot = new Snapshot(fromFolderName, toFolderName);
        for (MoveOperation op : ops) {
            snapshot.putEntry(op.getMessageServerId(), op.getCallback().toRfcHeaders());
        }
        Map<String, SyncResult2> results = imap.moveMessages(snapshot);
        for (MoveOperation op : ops) {
            SyncResult2 result = results.get(op.getMessageServerId());
            if (result == null) {
                Logger2.e(TAG, "lose the result, operation: " + op);
                op.giveUp();
                continue;
            }

            // Each operation's outcome is handled inside its own unit of work, which is committed
            // in the finally block even when settling throws.
            UnitOfWork.begin();
            try {
                switch (result.getOutcome()) {
                    case SUCCESS:
                        op.dispatch();
                        // On success the result's message is the id in the target folder and
                        // replaces the old server id; an empty one gets flag 1024, as in the
                        // append path.
                        String msgServerId = result.getMessage();
                        op.getCallback().setServerId(msgServerId);

                        if (TextUtils2.isEmpty(msgServerId)) {
                            op.getCallback().addFlag(1024);
                        }
                        break;
                    case FAIL_RETRY:
                        op.retryOrGiveUp();
                        break;
                    case FAIL_UNDO:
                        op.giveUp();
                        folderChanged = true;
                        break;
                    default:
                        Logger2.e(TAG, "invalid result status, status: " + result.getOutcome());
                        op.giveUp();
                        break;
                }
            } finally {
                UnitOfWork.current().commit();
            }

            // The exception is checked after the commit; only ImapProtocolException is kept for
            // rethrowing.
            Exception ex = result.getException();
            if (ex != null) {
                if (ex instanceof ImapProtocolException) {
                    syncException = (ImapProtocolException) ex;
                }
                Logger2.d(TAG, "Exception occur when move message: " + ex.toString());
            }
        }
        return folderChanged;
    }

    // Groups the pending move operations of the messages by their target mailbox.
    private Map<Mailbox, List<MoveOperation>> groupMovesByFolder(Collection<MailMessage> messages) {
        // Each message gives at most one move, the one findOperation returns. The HashMap sets no
        // order among target folders, so the order of their requests is not fixed.
        Map<Mailbox, List<MoveOperation>> result = new HashMap<Mailbox, List<MoveOperation>>();
        for (MailMessage message : messages) {
            Operation opt = message.findOperation(OperationType.MOVE);
            if (opt != null) {
                Mailbox targetFolder = ((MoveOperation) opt).getTargetMailbox();
                List<MoveOperation> movesToOneFolder = result.get(targetFolder);
                if (movesToOneFolder == null) {
                    movesToOneFolder = new ArrayList<MoveOperation>();
                    result.put(targetFolder, movesToOneFolder);
                }
                if (Logger2.DEBUG) {
                    Logger2.log(LogCategory.LOG, "opt: " + opt.toString());
                }
                movesToOneFolder.add((MoveOperation) opt);
            }
        }
        return result;
    }

    /**
     * A set of mark operations that all apply one flag with one value in one folder, so the whole
     * set can go out as a single update request.
     */
    private class FlagBatch {
        private final String folder;
        private final MessageFlag flag;
        private final boolean flagValue;
        private final List<MarkOperation> operations = new ArrayList<MarkOperation>();

        public FlagBatch(String folderName, MessageFlag messageFlag, boolean value) {
            folder = folderName;
            flag = messageFlag;
            flagValue = value;
        }

        public void add(MarkOperation op) {
            operations.add(op);
        }

        public int size() {
            return operations.size();
        }

        public boolean isEmpty() {
            return operations.size() == 0;
        }

        /**
         * Checks the bounds the same way List.subList does, then copies the range into a new batch
         * with the same folder, flag and value, so the sub-batch does not share its list with this
         * one.
         */
        public FlagBatch subBatch(int fromIndex, int toIndex) {
            if (fromIndex < 0) {
                throw new IndexOutOfBoundsException("startIndex = " + fromIndex);
            }

            if (toIndex > size()) {
                throw new IndexOutOfBoundsException("endIndex = " + toIndex);
            }

            if (fromIndex > toIndex) {
                throw new IllegalArgumentException("startIndex(" + fromIndex + ") > endIndex("
                        + toIndex + ")");
            }
            FlagBatch batch = new FlagBatch(folder, flag, flagValue);
            batch.operations.addAll(operations.subList(fromIndex, toIndex));
            return batch;
        }

        /**
         * Builds the server request with the same folder, flag and value, adding one server id for
         * each operation in list order; duplicate ids are kept.
         */
        public FetchBatch toRequest() {
            FetchBatch request = new FetchBatch(folder, flag, flagValue);
            for (MarkOperation op : operations) {
                request.getIds().add(op.getMessageServerId());
            }
            return request;
        }
    }
}

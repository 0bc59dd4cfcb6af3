/*
 * Pushes an account's queued local changes to an IMAP server over one client connection. doUpSync
 * opens the connection, shares it through the imapClient field, and closes it after four fixed
 * steps: appends, the pending-operation batch checked with verifyMessages, flag changes, and
 * moves. The batch steps group operations per mailbox and send at most 50 uids per server call.
 * They settle each operation from the result keyed by its detail: applyLocal on success,
 * syncToServer on an undo failure, process on a retry failure. A missing-folder error seen inside
 * a step is stored rather than thrown, then rethrown after close. A syncable mailbox whose
 * appends, flags or moves report failure is set invisible.
 */
package com.eldaren.email.job.imap;

import android.text.TextUtils;
import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.CertificationException;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.model.factory.ModelFactory;
import com.eldaren.email.imap.ImapClient;
import com.eldaren.email.imap.ImapParser;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapCmdFailException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.imap.exception.ImapFolderNotExistException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.job.AbsEmailUpSyncJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.model.Operation;
import com.eldaren.email.model.Operation$AppendOperation;
import com.eldaren.email.model.Operation$FLagOperation;
import com.eldaren.email.model.Operation$MoveOperation;
import com.eldaren.email.model.Operator;
import com.eldaren.email.pop.exception.PopCmdFailException;
import com.eldaren.email.pop.exception.PopParseException;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.protocol.Rfc822;
import com.eldaren.email.protocol.data.MessageData;
import com.eldaren.email.protocol.mail.Flag;
import com.eldaren.email.smtp.exception.SmtpParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Iterator;

public class ImapEmailUpSyncJob extends AbsEmailUpSyncJob {
    private static final String LOG_TAG = ImapEmailUpSyncJob.class.getSimpleName();
    /**
     * Set from getClient() and opened in doUpSync; every helper below calls through it, so they
     * only work between that open and the close in the finally block.
     */
    private ImapClient imapClient;
    /**
     * Holds the most recent missing-folder error from any step; a later one overwrites an earlier
     * one, and doUpSync throws whichever is left.
     */
    private ImapFolderNotExistException folderNotExistError = null;

    public ImapEmailUpSyncJob(Account account) {
        super(account);
    }

    @Override
    protected void doUpSync() throws AuthenticationException, CertificationException,
            OAuthAuthenticateException, ServerUnreachableException,
            StartTlsUnsupportedException, UserPasswordException, ImapCmdBadException,
            ImapCmdFailException, ImapConnectionClosedException, ImapFolderNotExistException,
            ImapParseException, PopCmdFailException, PopParseException, CancelException,
            SmtpParseException, IOException {
        // With no pending operations and an empty map from markPersisted there is nothing to push,
        // so no connection is opened.
        if(getAccount().getPendingOperations().isEmpty()
                && getAccount().markPersisted().isEmpty()) {
            return;
        }

        // The cast throws ClassCastException if getClient() returns another client type, before
        // anything is opened.
        imapClient = ImapClient.class.cast(getClient());
        imapClient.open();

        // Any exception that escapes a step skips the steps after it; the client is still closed.
        try {
            upSyncAppends();
            upSyncDeletes();
            upSyncFlags();
            upSyncMoves();
        } finally {
            imapClient.close();
        }

        // Thrown only here, after close, so one missing folder neither leaves the connection open
        // nor stops the other steps.
        if(folderNotExistError != null) {
            throw folderNotExistError;
        }
    }

    /**
     * Sends every pending operation, grouped per mailbox by the inherited
     * groupOperationsByMailbox, to the server in slices; each operation's detail is used as the
     * message uid.
     */
    private void upSyncDeletes() {
        Map<Mailbox, List<Operation>> operationsMap = groupOperationsByMailbox(getAccount()
                .getPendingOperations());

        for(Map.Entry<Mailbox, List<Operation>> entry : operationsMap.entrySet()) {
            Mailbox mailbox = entry.getKey();
            List<Operation> operations = entry.getValue();
            List<Operation> batchOperations;

            // Slices of at most 50: for 120 operations the calls cover indices 0–50, 50–100 and
            // 100–120. subList returns views of the same list, so nothing is copied.
            for(int i = 0; i < operations.size(); i += 50) {
                batchOperations = operations.subList(i, Math.min(i + 50, operations.size()));
                applyDeleteResults(mailbox.getServerId(), batchOperations);
            }
        }
    }

    /**
     * One verifyMessages call per slice; the returned map is keyed by uid, so each operation finds
     * its result through getDetail(), and operations with the same uid share one result.
     */
    private void applyDeleteResults(String mailboxId, List<Operation> operations) {
        if(operations.isEmpty()) {
            return;
        }

        List<String> uids = new ArrayList<String>();
        for(Operation operation : operations) {
            uids.add(operation.getDetail());
        }

        Map<String, ImapClient.UpSyncResult> results = imapClient.verifyMessages(mailboxId, uids);
        for(Operation operation : operations) {
            ImapClient.UpSyncResult result = results.get(operation.getDetail());
            // A uid left out of the server answer is handled with syncToServer, like FAIL_UNDO,
            // and its exception check is skipped.
            if(result == null) {
                LogUtils.warn(LOG_TAG, "lose the result, operation: " + operation);
                operation.syncToServer();
                continue;
            }

            // SUCCESS calls applyLocal, FAIL_UNDO and any unknown status call syncToServer, and
            // FAIL_RETRY calls process; unlike the flag and move steps, no failure is reported
            // upward from here.
            switch (result.getStatus()) {
                case SUCCESS:
                    operation.applyLocal();
                    break;
                case FAIL_UNDO:
                    operation.syncToServer();
                    break;
                case FAIL_RETRY:
                    operation.process();
                    break;
                default:
                    LogUtils.warn(LOG_TAG, "invalid result status, status: " + result.getStatus());
                    operation.syncToServer();
                    break;
            }

            // The exception is checked whatever the status was; only a missing-folder error is
            // kept for doUpSync, others are just logged.
            Exception e = result.getException();
            if(e != null) {
                if(e instanceof ImapFolderNotExistException) {
                    folderNotExistError = (ImapFolderNotExistException) e;
                }

                LogUtils.e(LOG_TAG, "Exception occur when delete message: " + e.toString());
            }
        }
    }

    /**
     * Uploads each message that has an APPEND operation, per mailbox from markPersisted.
     * tryResolveAppend may settle the operation without an upload; otherwise the message is
     * serialized to RFC 822, appended, and given the returned uid and the server's internal date.
     */
    private void upSyncAppends() {
        Map<Mailbox, Collection<Message>> messages = getAccount().markPersisted();

        for(Map.Entry<Mailbox, Collection<Message>> entry : messages.entrySet()) {
            Mailbox mailbox = entry.getKey();
            boolean hasFailedMessages = false;

            for(Message message : entry.getValue()) {
                Operation operation = message.takeOperation(Operator.APPEND);
                // takeOperation yields null for messages with nothing to append; those are
                // skipped.
                if(operation == null) {
                    continue;
                }

                if(LogUtils.DEBUG) {
                    LogUtils.debug(LogUtils.LogCategory.LOG, "opt: " + operation.toString());
                }

                // The cast relies on takeOperation(APPEND) returning an Operation$AppendOperation.
                Operation$AppendOperation appendOperation = (Operation$AppendOperation) operation;
                Message opMessage = appendOperation.getMessage();

                if(!tryResolveAppend(appendOperation)) {
                    continue;
                }

                // A message whose MIME data cannot be built gets syncToServer rather than process,
                // and the mailbox is not marked failed.
                Rfc822 rfc822Message = null;
                try {
                    rfc822Message = Rfc822.create(opMessage.buildMimeData(false));
                } catch (Exception e) {
                    LogUtils.warn(LOG_TAG, "create RFC message fail before append: " + e.toString());
                    appendOperation.syncToServer();
                    continue;
                }

                try {
                    // The third argument is true when getSubject2() is non-empty; the FlagHolder
                    // passes the message id and isRead2() state along with the upload.
                    String uid = imapClient.appendMessage(mailbox.getServerId(), rfc822Message,
                            !TextUtils.isEmpty(opMessage.getSubject2()), new ImapParser.FlagHolder(opMessage
                                    .getMessageId(), opMessage.isRead2()));
                    // applyLocal runs as soon as the append returns, with or without a uid.
                    // Without one the server id is not set, the message gets a size limit of 1024
                    // and the mailbox counts as failed.
                    appendOperation.applyLocal();
                    if(!TextUtils.isEmpty(uid)) {
                        opMessage.setServerId(uid);
                        fetchServerDate(mailbox, opMessage);
                    } else {
                        LogUtils.e(LOG_TAG, "message lose server id when append");
                        hasFailedMessages = true;
                        opMessage.setSizeLimit(1024);
                    }
                } catch (ImapException e) {
                    LogUtils.e(LOG_TAG, "Exception occur when append message: " + e.toString());

                    if(e instanceof ImapFolderNotExistException) {
                        folderNotExistError = (ImapFolderNotExistException) e;
                        appendOperation.syncToServer();
                        continue;
                    }

                    appendOperation.process();
                }
            }

            // Hidden only when syncable and at least one message got no uid; serialization and
            // IMAP errors do not count.
            if(mailbox.isSyncable() && hasFailedMessages) {
                mailbox.setVisible(false);
            }
        }
    }

    /**
     * Returns true when the caller should upload the message and false when the operation was
     * settled or dropped here. Checks run in order: the forwarded-attachment guard, then a server
     * lookup chosen by the origin mailbox type, 3 or 5; other types always upload.
     */
    private boolean tryResolveAppend(Operation$AppendOperation operation) {
        Message message = operation.getMessage();
        Mailbox mailbox = operation.getOriginMailbox();

        // A forwarded message with any attachment that is not read-only is not uploaded: its
        // operator is removed from the message's pending operators and false is returned.
        if(message.isForwarded()) {
            boolean attachmentReady = true;
            for(Attachment attachment : message.getAttachments()) {
                if(!attachment.isReadOnly()) {
                    attachmentReady = false;
                    break;
                }
            }

            if(!attachmentReady) {
                message.removePendingOperator(operation.getOperator());
                return false;
            }
        }

        // Skip the append when the server copy is newer or the message is already found there
        if(mailbox.getType() == 3) {
            // When the uid is found and its envelope fetched, a null or older local date settles
            // the append without upload. With server 2000 and local 1000, the message built from
            // the server envelope is removed, the operation applied and the message marked synced.
            // With server 1000 and local 2000, it falls through and uploads.
            if(existsOnServer(mailbox.getServerId(), message)) {
                String uid = message.getSubject2();
                MessageData msgData = fetchMessageData(mailbox.getServerId(), uid);
                if(msgData != null) {
                    Long serverTimestamp = msgData.getDate();
                    Long localTimestamp = message.getTimestampValue();

                    // A null server date with a non-null local date fails this test, so that
                    // message is uploaded.
                    if(localTimestamp == null || (serverTimestamp != null && serverTimestamp > localTimestamp)) {
                        mailbox.removeMessageAsync((Message) ModelFactory.getInstance()
                                .createMessageFromData(msgData));
                        operation.applyLocal();
                        message.markSynced();
                        return false;
                    }
                }
            }
        } else if(mailbox.getType() == 5) {
            // A server id found by searching for the message id counts as an earlier upload: the
            // message takes that id and the server date, and the operation is applied without
            // sending again.
            String serverId = fetchServerId(mailbox, message, operation.getAttempts());
            if(serverId != null) {
                message.setServerId(serverId);
                fetchServerDate(mailbox, message);
                operation.applyLocal();
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false without asking the server for the marker "LOCAL" or an empty uid, and also
     * when the search throws, so in tryResolveAppend a failed lookup leads to an upload.
     */
    private boolean existsOnServer(String mailboxId, Message message) {
        boolean contains = false;
        String uid = message.getSubject2();
        if("LOCAL".equals(uid)) {
            return false;
        }

        try {
            if(!TextUtils.isEmpty(uid)) {
                contains = imapClient.containsUid(mailboxId, uid);
            }
        } catch (Exception e) {
            LogUtils.e(LogUtils.LogCategory.IMAP, "search uid fail when append message.\n" + e.toString());
        }

        return contains;
    }

    /**
     * Fetches the envelope of one uid through the ImapEmailUpSyncJob$1 callback, which collects
     * results into a local list. Data is returned only when exactly one envelope arrives;
     * otherwise, or on any exception, null.
     */
    private MessageData fetchMessageData(String mailboxId, final String uid) {
        MessageData msgData = null;
        if(!TextUtils.isEmpty(uid)) {
            final List list = new ArrayList();

            try {
                imapClient.fetchEnvelopeData(mailboxId, Collections.singletonList(uid),
                        new ImapEmailUpSyncJob$1(this, list));
            } catch (Exception e) {
                LogUtils.e(LogUtils.LogCategory.IMAP, "fetch message fail when append message.\n" + e.toString());
            }

            if(list.size() == 1) {
                msgData = (MessageData)list.get(0);
            }
            return msgData;
        }
        return msgData;
    }
    
    /**
     * The search starts at the attempts count when positive, else one past the mailbox's highest
     * uid: maxUid 40 with no attempts starts at 41, and 7 attempts start at 7. The result map is
     * looked up by getSubject2(), and the found entry's getSummary() is returned, or null.
     */
    private String fetchServerId(Mailbox mailbox, Message message, int appendAttempts) {
        int startUid = appendAttempts <= 0 ? mailbox.getMaxUid() + 1 : appendAttempts;

        Map<?, ?> dataMap = imapClient.fetchMessages(mailbox.getServerId(), startUid,
                Collections.singletonList(message.getMessageId()));
        MessageData messageData = (MessageData) dataMap.get(message.getSubject2());
        return messageData == null ? null : messageData.getSummary();
    }

    /**
     * Copies the server's internal date for the message's getSubject2() uid into its timestamp
     * through the ImapEmailUpSyncJob$2 callback; a failure is only logged and leaves the timestamp
     * as it was.
     */
    private void fetchServerDate(Mailbox mailbox, final Message message) {
        try {
            imapClient.fetchInternalDates(mailbox.getServerId(), Collections.singletonList(message
                    .getSubject2()), new ImapEmailUpSyncJob$2(this, message));
        } catch (Exception e) {
            LogUtils.e(LOG_TAG, "download server time stamp of message fail: " + e.toString());
        }
    }

    /**
     * For each mailbox from markPersisted, flag changes are split into sets that share one flag
     * and value, then sent 50 uids per setFlags call; any batch with an undo failure hides a
     * syncable mailbox.
     */
    private void upSyncFlags() {
        Map<Mailbox, Collection<Message>> messages = getAccount().markPersisted();

        for(Map.Entry<Mailbox, Collection<Message>> entry : messages.entrySet()) {
            Mailbox mailbox = entry.getKey();
            boolean hasFailedFlag = false;

            List<ImapEmailUpSyncJob.FlagOperationSet> operationSets = groupFlagOperations(mailbox.getServerId(),
                    entry.getValue());
            ImapEmailUpSyncJob.FlagOperationSet batchSet;

            for(ImapEmailUpSyncJob.FlagOperationSet operationSet : operationSets) {
                for(int i = 0; i < operationSet.size(); i += 50) {
                    batchSet = operationSet.subSet(i,
                            Math.min(i + 50, operationSet.size()));
                    // The |= keeps a failure from any earlier batch once set.
                    hasFailedFlag |= applyFlagSet(batchSet);
                }
            }

            if(mailbox.isSyncable() && hasFailedFlag) {
                mailbox.setVisible(false);
            }
        }
    }

    /**
     * Sends one setFlags call for the batch and settles each operation by the result stored under
     * its uid. Returns true only when a FAIL_UNDO was seen; missing results and unknown statuses
     * also get syncToServer but do not count.
     */
    private boolean applyFlagSet(ImapEmailUpSyncJob.FlagOperationSet operationSet) {
        boolean hasFailedMessages = false;

        if (!operationSet.isEmpty()) {
            Map<String, ImapClient.UpSyncResult> results = imapClient.setFlags(operationSet
                    .toSetFlagParams());

            for (Operation operation : operationSet.operations) {
                ImapClient.UpSyncResult result = results.get(operation.getDetail());
                if(result == null) {
                    LogUtils.warn(LOG_TAG, "lose the result, operation: " + operation);
                    operation.syncToServer();
                    continue;
                }

                switch (result.getStatus()) {
                    case SUCCESS:
                        operation.applyLocal();
                        break;
                    case FAIL_UNDO:
                        operation.syncToServer();
                        hasFailedMessages = true;
                        break;
                    case FAIL_RETRY:
                        operation.process();
                        break;
                    default:
                        LogUtils.warn(LOG_TAG, "invalid result status, status:" + result.getStatus());
                        operation.syncToServer();
                        break;
                }

                // As in the other result loops, a missing-folder exception is recorded for
                // doUpSync whatever the status.
                Exception e = result.getException();
                if(e != null) {
                    if(e instanceof ImapFolderNotExistException) {
                        folderNotExistError = (ImapFolderNotExistException) e;
                    }

                    LogUtils.e(LOG_TAG, "Exception occur when flag message: " + e.toString());
                }
            }

        }

        return hasFailedMessages;
    }

    /**
     * Routes each message's flag operations into six sets by operator and isFlagged(): MARK_READ
     * to SEEN, MARK_REPLY to ANSWERED, MARK_STAR to FLAGGED, each with one set for true and one
     * for false. Other operators are logged and dropped. An empty message collection returns an
     * immutable empty list.
     */
    private List<ImapEmailUpSyncJob.FlagOperationSet> groupFlagOperations(String mailboxId, Collection<Message> messages) {
        if(messages.isEmpty()) {
            return Collections.emptyList();
        }

        ImapEmailUpSyncJob.FlagOperationSet readSet = new ImapEmailUpSyncJob.FlagOperationSet(this, mailboxId, Flag.SEEN, true);
        ImapEmailUpSyncJob.FlagOperationSet unreadSet = new ImapEmailUpSyncJob.FlagOperationSet(this, mailboxId, Flag.SEEN, false);
        ImapEmailUpSyncJob.FlagOperationSet starSet = new ImapEmailUpSyncJob.FlagOperationSet(this, mailboxId, Flag.FLAGGED, true);
        ImapEmailUpSyncJob.FlagOperationSet unstarSet = new ImapEmailUpSyncJob.FlagOperationSet(this, mailboxId, Flag.FLAGGED, false);
        ImapEmailUpSyncJob.FlagOperationSet replySet = new ImapEmailUpSyncJob.FlagOperationSet(this, mailboxId, Flag.ANSWERED, true);
        ImapEmailUpSyncJob.FlagOperationSet unreplySet = new ImapEmailUpSyncJob.FlagOperationSet(this, mailboxId, Flag.ANSWERED, false);

        for(Message message : messages) {
            Collection<Operation$FLagOperation> flagOperations = message.getFlagOperations();
            if(flagOperations.isEmpty()) {
                continue;
            }

            for(Operation$FLagOperation operation : flagOperations) {
                switch(operation.getOperator()) {
                    case MARK_READ:
                        if(operation.isFlagged()) {
                            readSet.add(operation);
                        } else {
                            unreadSet.add(operation);
                        }
                        break;
                    case MARK_REPLY:
                        if(operation.isFlagged()) {
                            replySet.add(operation);
                        } else {
                            unreplySet.add(operation);
                        }
                        break;
                    case MARK_STAR:
                        if(operation.isFlagged()) {
                            starSet.add(operation);
                        } else {
                            unstarSet.add(operation);
                        }
                        break;
                    default:
                        LogUtils.warn(LOG_TAG, "invalid flag operation, operation: " + operation);
                        break;
                }

                if(LogUtils.DEBUG) {
                    LogUtils.debug(LogUtils.LogCategory.LOG, "opt: " + operation.toString());
                }
            }
        }

        // Empty sets are left out, and the rest are sent in this order: read, unread, reply,
        // unreply, star, unstar. If one message has both a true and a false SEEN operation, the
        // true one is sent first.
        List<ImapEmailUpSyncJob.FlagOperationSet> operationSets = new ArrayList<ImapEmailUpSyncJob.FlagOperationSet>();
        if(!readSet.isEmpty()) {
            operationSets.add(readSet);
        }
        if(!unreadSet.isEmpty()) {
            operationSets.add(unreadSet);
        }
        if(!replySet.isEmpty()) {
            operationSets.add(replySet);
        }
        if(!unreplySet.isEmpty()) {
            operationSets.add(unreplySet);
        }
        if(!starSet.isEmpty()) {
            operationSets.add(starSet);
        }
        if(!unstarSet.isEmpty()) {
            operationSets.add(unstarSet);
        }

        return operationSets;
    }

    /**
     * For each source mailbox from markPersisted, move operations are grouped by target mailbox
     * and sent 50 per moveMessages call; an undo failure in any batch hides a syncable source
     * mailbox.
     */
    private void upSyncMoves() {
        Map<Mailbox, Collection<Message>> messages = getAccount().markPersisted();

        for(Map.Entry<Mailbox, Collection<Message>> entry : messages.entrySet()) {
            Mailbox oldMailbox = entry.getKey();
            boolean hasFailedMessages = false;

            Map<Mailbox, List<Operation$MoveOperation>> moveOperations = groupMoveOperations(entry.getValue());
            List<Operation$MoveOperation> batchOperations;

            for(Map.Entry<Mailbox, List<Operation$MoveOperation>> moveEntry : moveOperations.entrySet()) {
                Mailbox newMailbox = moveEntry.getKey();
                List<Operation$MoveOperation> operations = moveEntry.getValue();

                for(int i = 0; i < operations.size(); i += 50) {
                    batchOperations = operations.subList(i, Math.min(i + 50, operations.size()));
                    hasFailedMessages |= applyMoveBatch(oldMailbox.getServerId(),
                            newMailbox.getServerId(), batchOperations);
                }
            }

            if(oldMailbox.isSyncable() && hasFailedMessages) {
                oldMailbox.setVisible(false);
            }
        }
    }

    /**
     * Builds one MoveParams from source to target, keyed by each operation's uid with its message
     * id. It makes one moveMessages call and settles each operation by the result under its uid.
     * Returns true only on FAIL_UNDO.
     */
    private boolean applyMoveBatch(String oldMailboxId, String newMailboxId,
            List<Operation$MoveOperation> operations) {
        boolean hasFailedMessages = false;

        if(!operations.isEmpty()) {
            ImapClient.MoveParams moveParams = new ImapClient.MoveParams(oldMailboxId, newMailboxId);
            for(Operation$MoveOperation operation : operations) {
                moveParams.putMessage(operation.getDetail(), operation.getMessage().getMessageId());
            }

            Map<String, ImapClient.UpSyncResult> results = imapClient.moveMessages(moveParams);

            for(Operation$MoveOperation operation : operations) {
                ImapClient.UpSyncResult result = results.get(operation.getDetail());
                if(result == null) {
                    LogUtils.warn(LOG_TAG, "lose the result, operation: " + operation);
                    operation.syncToServer();
                    continue;
                }

                switch (result.getStatus()) {
                    case SUCCESS:
                        operation.applyLocal();
                        // The message's server id becomes the uid in the result even when that is
                        // empty; an empty uid also sets a size limit of 1024 but is not counted as
                        // a failure.
                        String uid = result.getUid();
                        operation.getMessage().setServerId(uid);
                        if(TextUtils.isEmpty(uid)) {
                            operation.getMessage().setSizeLimit(1024);
                        }
                        break;
                    case FAIL_UNDO:
                        operation.syncToServer();
                        hasFailedMessages = true;
                        break;
                    case FAIL_RETRY:
                        operation.process();
                        break;
                    default:
                        LogUtils.warn(LOG_TAG, "invalid result status, status: " + result.getStatus());
                        operation.syncToServer();
                        break;
                }

                Exception e = result.getException();
                if(e != null) {
                    if(e instanceof ImapFolderNotExistException) {
                        folderNotExistError = (ImapFolderNotExistException) e;
                    }

                    LogUtils.e(LOG_TAG, "Exception occur when move message: " + e.toString());
                }
            }
        }

        return hasFailedMessages;
    }

    /**
     * takeOperation(MOVE) gives each message at most one move here. Operations are grouped in a
     * HashMap by target Mailbox, so grouping follows Mailbox equals and hashCode, and the map's
     * iteration order decides which target goes first.
     */
    private Map<Mailbox, List<Operation$MoveOperation>> groupMoveOperations(Collection<Message> messages) {
        Map<Mailbox, List<Operation$MoveOperation>> moveOperationsMap = new HashMap<Mailbox, List<Operation$MoveOperation>>();

        for (Message message : messages) {
            Operation$MoveOperation operation = (Operation$MoveOperation) message
                    .takeOperation(Operator.MOVE);
            if (operation != null) {
                Mailbox targetMailbox = operation.getTargetMailbox();

                List<Operation$MoveOperation> moveOperations = moveOperationsMap
                        .get(targetMailbox);
                if (moveOperations == null) {
                    moveOperations = new ArrayList<Operation$MoveOperation>();
                    moveOperationsMap.put(targetMailbox, moveOperations);
                }

                if(LogUtils.DEBUG) {
                    LogUtils.debug(LogUtils.LogCategory.LOG, "opt: " + operation.toString());
                }

                moveOperations.add(operation);
            }
        }

        return moveOperationsMap;
    }

    /**
     * A batch of flag operations that all set one flag to one value in one folder, so it maps onto
     * a single SetFlagParams call.
     */
    static class FlagOperationSet {
        final ImapEmailUpSyncJob owner;
        final List<Operation.FLagOperation> operations;
        private final String folder;
        private final Flag flag;
        private final boolean value;

        public FlagOperationSet(ImapEmailUpSyncJob owner, String folder, Flag flag, boolean value) {
            this.owner = owner;
            operations = new ArrayList<Operation.FLagOperation>();
            this.folder = folder;
            this.flag = flag;
            this.value = value;
        }

        public void add(Operation.FLagOperation operation) {
            operations.add(operation);
        }

        public int size() {
            return operations.size();
        }

        public boolean isEmpty() {
            return operations.size() == 0;
        }

        /**
         * Copies the operations in [startIndex, endIndex) into a new set with the same folder,
         * flag and value; for a set of 120, subSet(100, 120) holds 20. Out-of-range or reversed
         * bounds throw before anything is copied.
         */
        public FlagOperationSet subSet(int startIndex, int endIndex) {
            if (startIndex < 0) {
                throw new IndexOutOfBoundsException((new StringBuilder()).append("startIndex = ").append(startIndex).toString());
            }
            if (endIndex > size()) {
                throw new IndexOutOfBoundsException((new StringBuilder()).append("endIndex = ").append(endIndex).toString());
            }
            if (startIndex > endIndex) {
                throw new IllegalArgumentException((new StringBuilder()).append("startIndex(").append(startIndex).append(") > endIndex(").append(endIndex).append(")").toString());
            } else {
                FlagOperationSet operationset = new FlagOperationSet(owner, folder, flag, value);
                operationset.operations.addAll(operations.subList(startIndex, endIndex));
                return operationset;
            }
        }

        /**
         * Adds each operation's detail, in list order, to the uids of a new SetFlagParams; the for
         * loop's update clause does the add after next() has assigned the operation.
         */
        public ImapClient.SetFlagParams toSetFlagParams() {
            ImapClient.SetFlagParams setflagparams = new ImapClient.SetFlagParams(folder, flag, value);
            Operation.FLagOperation fLagOperation;
            for (Iterator<Operation.FLagOperation> iterator = operations.iterator(); iterator.hasNext(); setflagparams.getUids().add(fLagOperation.getDetail())) {
                fLagOperation = iterator.next();
            }
            return setflagparams;
        }
    }
}

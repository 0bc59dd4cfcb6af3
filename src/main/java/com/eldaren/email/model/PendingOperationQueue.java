/*
 * Tracks the outstanding server work of one mail message: per kind, at most one pending and one
 * running append, move and follow-up, and one of each flag kind, plus a delete that freezes the
 * queue. addOperation validates a new operation and storeOperation folds it into any pending one
 * of the same kind. extractOperation or extractAllFlagOperations then moves pending work into the
 * running slot for sending, and mergeByType or discardOperation later settles that running slot.
 * storeOperation adds the message to the account store's list under its server mailbox when the
 * queue stops being empty. removeOperation, the merge and discard paths and clear remove it when
 * they leave the queue empty, and moves keep the message indexed in that mailbox.
 */
package com.eldaren.email.model;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.task.Task;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Operation.AppendOperation;
import com.eldaren.email.model.Operation.DeleteOperation;
import com.eldaren.email.model.Operation.FollowUpOperation;
import com.eldaren.email.model.Operation.MarkOperation;
import com.eldaren.email.model.Operation.MoveOperation;
import com.eldaren.email.eas.ProtocolVersion;
import com.eldaren.email.send.dto.TaskFlag;
import com.eldaren.email.sync.PendingSyncTracker;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.helper.Equality;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Keeps the pending and running server operations of a single message.
 */
public class PendingOperationQueue {
    /**
     * The message these operations apply to; its flags, server id and mailboxes drive the checks,
     * and getStore() reaches the store through it.
     */
    private final MailMessage account;

    /**
     * Set only by storeOperation for a DELETE, after the queue is frozen; clear and updateServerId
     * drop it again, and isEmpty does not count it.
     */
    private Operation.DeleteOperation deleteOperation = null;
    /**
     * Each kind has a running slot, for an operation handed out by extractOperation, and a pending
     * slot, for one not yet handed out; the pending slot absorbs later operations of the same
     * kind.
     */
    private Operation.AppendOperation runningAppend = null;
    private Operation.AppendOperation pendingAppend = null;
    /**
     * Keyed by operation type, so each flag kind has at most one running and one pending
     * operation.
     */
    private Map<OperationType, Operation.MarkOperation> runningFlags = new HashMap<OperationType, Operation.MarkOperation>();
    private Map<OperationType, Operation.MarkOperation> pendingFlags = new HashMap<OperationType, Operation.MarkOperation>();
    private Operation.MoveOperation runningMove = null;
    private Operation.MoveOperation pendingMove = null;
    private Operation.FollowUpOperation runningFollowup = null;
    private Operation.FollowUpOperation pendingFollowup = null;

    /**
     * Set by freeze; addOperation then rejects everything, and nothing in this class sets it back
     * to false.
     */
    private boolean frozen = false;

    PendingOperationQueue(MailMessage account) {
        this.account = account;
    }

    /**
     * Returns the pending slot only; DELETE and MARK_FWD have no case and give null, as do kinds
     * with nothing pending.
     */
    Operation getOperation(OperationType type) {
        Operation result;
        switch (type) {
            case APPEND:
                result = pendingAppend;
                break;
            case FOLLOWUP:
                result = pendingFollowup;
                break;
            case MARK_READ:
            case MARK_STAR:
            case MARK_REPLY:
                result = pendingFlags.get(type);
                break;
            case MOVE:
                result = pendingMove;
                break;
            default:
                result = null;
                break;
        }

        return result;
    }

    /**
     * The running slot of the type, the counterpart of getOperation.
     */
    Operation getRunningOperation(OperationType type) {
        switch (type) {
            case APPEND:
                return runningAppend;
            case FOLLOWUP:
                return runningFollowup;
            case MARK_READ:
            case MARK_STAR:
            case MARK_REPLY:
                return runningFlags.get(type);
            case MOVE:
                return runningMove;
            default:
                return null;
        }
    }

    /**
     * Moves the pending operation of the given type to the running state and returns it,
     * or returns null when it can not be sent to the server yet.
     */
    Operation extractOperation(OperationType type) {
        Operation.RetryableOperation result;
        // While the message has flag 1024 nothing is handed out and every slot stays as it is.
        if (account.hasFlag(1024)) {
            result = null;
        } else {
            switch (type) {
                case APPEND:
                    // A running append here breaks the one-at-a-time rule: it is passed to
                    // executeIfSaved, its slot is cleared and the call fails, so a running
                    // operation has to be settled through mergeByType or discardOperation before
                    // the next extraction of that kind.
                    if (runningAppend != null) {
                        runningAppend.executeIfSaved();
                        runningAppend = null;
                        throw new RuntimeException("append operation is running, Can't call extractOperation");
                    }

                    // The append is released only once the milliseconds since its timestamp reach
                    // getUid(): with timestamp 10000 and getUid() 3000, a current time of 12000
                    // gives a gap of 2000 and null is returned, while at 13000 it goes on.
                    if (pendingAppend != null && System.currentTimeMillis() - pendingAppend.getTimestamp() >= pendingAppend.getUid()) {
                        final PendingSyncTracker tracker = new PendingSyncTracker(account);
                        // If any mailbox is still unsynced, a full sync is queued serially at UI
                        // priority and null is returned, leaving the append pending for a later
                        // call.
                        if (!tracker.isAllSynced()) {
                            TaskExecutor.executeSerial(new Runnable() {
                                @Override
                                public void run() {
                                    tracker.syncAllMailboxes();
                                }
                            }, Task.TaskPriority.UI);
                            result = null;
                        } else {
                            runningAppend = pendingAppend;
                            pendingAppend = null;
                            result = runningAppend;
                        }
                    } else {
                        result = null;
                    }
                    break;
                case FOLLOWUP:
                    if (runningFollowup != null) {
                        runningFollowup.executeIfSaved();
                        runningFollowup = null;
                        throw new RuntimeException("followup operation is running, Can't call extractOperation");
                    }

                    // Move, follow-up and flag operations need the message server id on the
                    // operation; without it they stay pending until updateServerId fills it in.
                    if (pendingFollowup == null || TextUtils2.isEmpty(pendingFollowup.getMessageServerId())) {
                        result = null;
                    } else {
                        runningFollowup = pendingFollowup;
                        pendingFollowup = null;
                        result = runningFollowup;
                    }
                    break;
                case MARK_READ:
                case MARK_STAR:
                case MARK_REPLY:
                    // The running flag is removed before the check, so a leftover one is both
                    // taken out of the map and passed to executeIfSaved before the exception.
                    Operation.MarkOperation runningOp = runningFlags.remove(type);
                    if (null != runningOp) {
                        runningOp.executeIfSaved();
                        throw new RuntimeException("flag operation is running, Can't call extractOperation");
                    }

                    Operation.MarkOperation op = pendingFlags.get(type);
                    if (op == null || TextUtils2.isEmpty(op.getMessageServerId())) {
                        result = null;
                    } else {
                        pendingFlags.remove(type);
                        runningFlags.put(type, op);

                        result = op;
                    }
                    break;
                case MOVE:
                    if (runningMove != null) {
                        runningMove.executeIfSaved();
                        runningMove = null;
                        throw new RuntimeException("move operation is running, Can't call extractOperation");
                    }

                    if (pendingMove == null || TextUtils2.isEmpty(pendingMove.getMessageServerId())) {
                        result = null;
                    } else {
                        runningMove = pendingMove;
                        pendingMove = null;
                        result = runningMove;
                    }
                    break;
                default:
                    result = null;
                    break;
            }
        }

        return result;
    }

    Collection<Operation.MarkOperation> extractAllFlagOperations() {
        final Collection<Operation.MarkOperation> result;
        // Either flag 524288 or flag 1024 on the message yields an empty list and leaves both maps
        // untouched.
        if (account.hasFlag(524288) || account.hasFlag(1024)) {
            result = Collections.emptyList();
        } else {
            // As in extractOperation, a leftover running flag is an error: every running flag is
            // passed to executeIfSaved and the map is cleared before the throw.
            if (!runningFlags.isEmpty()) {
                for (Operation op : runningFlags.values()) {
                    op.executeIfSaved();
                }
                runningFlags.clear();
                throw new RuntimeException("flag operation is running, Can't call extractAllFlagOperations");
            }

            // Only entries that carry a message server id move to runningFlags; the rest stay
            // pending. Since runningFlags was empty on entry, the returned copy holds exactly the
            // moved operations: a pending READ with an id and a STAR without one give a
            // one-element list holding READ.
            for (Iterator<Map.Entry<OperationType, Operation.MarkOperation>> iterator = pendingFlags.entrySet().iterator(); iterator.hasNext();) {
                final Map.Entry<OperationType, Operation.MarkOperation> entry = iterator.next();
                if (!TextUtils2.isEmpty(entry.getValue().getMessageServerId())) {
                    runningFlags.put(entry.getKey(), entry.getValue());
                    iterator.remove();
                }
            }

            result = new ArrayList<Operation.MarkOperation>(runningFlags.values());
        }

        return result;
    }

    /**
     * Only validates; nothing is stored here, and storeOperation does the storing without
     * repeating these checks. Every rejection is a SimpleException carrying the operation text. A
     * DELETE needs either a message server id or an append in this queue, and any other kind needs
     * a positive row id, a non-POP store and an origin mailbox server id.
     */
    @SneakyThrows
    void addOperation(Operation operation) {
        if (operation == null) {
            throw new SimpleException("Operation is null");
        }

        if (frozen) {
            throw new SimpleException("Invalid operation, the operation list is frozen:" + operation);
        }

        if (operation.getOperator() == OperationType.DELETE) {
            if (TextUtils2.isEmpty(operation.getMessageServerId()) && !hasAppend()) {
                throw new SimpleException("the message server id of the operation is null and not exist append operation: " + operation);
            }
        } else {
            if (operation.getMessageRowId() <= 0) {
                throw new SimpleException("Invalid operation, the non-delete operation with invalid messageRowId is invalid:" + operation);
            }

            if (getStore().isPop3()) {
                throw new SimpleException("Invalid operation, the non-delete operation type is invalid in POP:" + operation);
            }

            if (TextUtils2.isEmpty(operation.getMailboxServerId())) {
                throw new SimpleException("Invalid operation, the origin mailbox of the operation has no server id:" + operation);
            }

            // Only MARK_READ, MARK_STAR, MARK_REPLY, FOLLOWUP, APPEND and MOVE get past this
            // switch; MARK_FWD falls to the default and is rejected.
            switch (operation.getOperator()) {
                case FOLLOWUP:
                case MARK_READ:
                case MARK_STAR:
                case MARK_REPLY:
                    if (isLocalMessage()) {
                        throw new SimpleException("local message can not add operation: " + operation);
                    }
                    break;
                case APPEND:
                    // For EAS, only drafts may be appended, and only from protocol 16.0 on; other
                    // stores accept APPEND without these checks.
                    if (getStore().isEas()) {
                        if (!account.getMailbox().isDrafts()) {
                            throw new SimpleException("Invalid operation, cannot add any non-draft email items from the client to the server in EAS:" + operation);
                        }

                        // 160 stands for EAS protocol version 16.0
                        if (ProtocolVersion.parseVersion(getStore().getProtocolVersion()) < 160) {
                            throw new SimpleException("Invalid operation, cannot add any email items from the client to the server before EAS 16.0 :" + operation);
                        }
                    }
                    break;
                case MOVE:
                    if (isLocalMessage()) {
                        throw new SimpleException("local message can not add operation: " + operation);
                    }

                    Operation.MoveOperation moveOpt = (Operation.MoveOperation) operation;
                    if (TextUtils2.isEmpty(moveOpt.getTargetServerId())) {
                        throw new SimpleException("Invalid operation, the target mailbox of the operation has no server id:" + operation);
                    }

                    // A new move must start where the latest queued move ends, so successive moves
                    // form one chain that addMoveOperation and mergeMove can collapse.
                    if (!moveMatchesOrigin(operation)) {
                        throw new SimpleException("Invalid operation, the origin mailbox of the operation dose not match with the existed move operation. "
                                + "\nexisted moveOperation: " + runningMove
                                + ", \nexisted pendingMoveOpt: " + pendingMove
                                + ", \ncurrent opt: " + operation);
                    }
                    break;
                default:
                    throw new SimpleException("Invalid operation, the operation type is invalid:" + operation);
            }
        }
    }

    /**
     * A message counts as local when it has no server id, no append is queued to create it on the
     * server and flag 1024 is absent; such a message cannot take flag, follow-up or move
     * operations.
     */
    private boolean isLocalMessage() {
        return TextUtils2.isEmpty(account.getServerId()) && !hasAppend() && !account.hasFlag(1024);
    }

    /**
     * Compares the new origin with the target of the pending move if there is one, else with the
     * target of the running move; with neither, any origin passes. Running A to B with nothing
     * pending accepts a move from B and rejects one from C.
     */
    private boolean moveMatchesOrigin(Operation operation) {
        return pendingMove == null ? runningMove == null || TextUtils2.contentEquals(runningMove.getTargetServerId(), operation.getMailboxServerId()) :
                TextUtils2.contentEquals(pendingMove.getTargetServerId(), operation.getMailboxServerId());
    }

    /**
     * A DELETE first freezes the queue and registers the delete as an alias with the store. Other
     * kinds are merged into their pending slot, and comparing emptiness before and after tells
     * whether the message must join or leave the store's list for its server mailbox: the first
     * flag on an idle message adds it, and a flag that cancels the only pending one removes it.
     */
    void storeOperation(Operation operation) {
        if (operation.getOperator() == OperationType.DELETE) {
            freeze();
            getStore().addAlias(operation);
            this.deleteOperation = (DeleteOperation) operation;
        } else {
            boolean oldEmpty = isEmpty();
            switch (operation.getOperator()) {
                case MARK_READ:
                case MARK_STAR:
                case MARK_REPLY:
                    addFlagOperation((Operation.MarkOperation) operation);
                    break;
                case MOVE:
                    addMoveOperation((MoveOperation) operation);
                    break;
                case APPEND:
                    addAppendOperation((AppendOperation) operation);
                    break;
                case FOLLOWUP:
                    addFollowupOperation((Operation.FollowUpOperation) operation);
                    break;
            }

            boolean newEmpty = isEmpty();
            if (oldEmpty && !newEmpty) {
                getStore().addMessage(account.getServerMailbox(), account);
            } else if (!oldEmpty && newEmpty) {
                getStore().removeMessage(account.getServerMailbox(), account);
            }
        }
    }

    /**
     * Withdraws the pending slot of the operation's kind, whichever operation fills it, without
     * touching the running counterpart; then removes the message from the store list if nothing is
     * left and passes the operation to executeIfSaved. A DELETE is only logged but still reaches
     * those last steps.
     */
    void removeOperation(final Operation opt) {
        switch (opt.getOperator()) {
        case APPEND:
            pendingAppend = null;
            break;
        case MARK_READ:
        case MARK_STAR:
        case MARK_REPLY:
            pendingFlags.remove(opt.getOperator());
            break;
        case MOVE:
            pendingMove = null;
            // The index entry made by addMoveOperation is dropped only when no running move still
            // needs it.
            if (runningMove == null) {
                account.getServerMailbox().unindexMessage(account);
            }
            break;
        case FOLLOWUP:
            pendingFollowup = null;
            break;
        default:
            Logger2.error("Operation", "Invalid operation, the operation type is invalid:" + opt);
            break;
        }

        if (isEmpty()) {
            getStore().removeMessage(account.getServerMailbox(), account);
        }
        opt.executeIfSaved();
    }

    /**
     * An existing pending flag of the same kind makes the new one either a duplicate, when the
     * mark values match, or a cancellation, when they differ: pending read true followed by read
     * false leaves no pending read at all. In both cases the new operation is passed to
     * executeIfSaved and not kept.
     */
    private void addFlagOperation(MarkOperation operation) {
        MarkOperation oldOpt = pendingFlags.get(operation.getOperator());
        if (oldOpt != null) {
            if (oldOpt.getMarkValue() == operation.getMarkValue()) {
                Logger2.debug("Operation", "Invalid operation, the operation list of the message already contains the operation:" + operation);
            } else {
                pendingFlags.remove(oldOpt.getOperator());
                oldOpt.executeIfSaved();
            }
            operation.executeIfSaved();
        } else {
            pendingFlags.put(operation.getOperator(), operation);
            operation.prepareSave();
        }
    }

    /**
     * Folds the running flag of this kind back into the pending map. Equal mark values keep only
     * the pending one; differing values drop both, so running read true with pending read false
     * leaves nothing. With nothing pending, the running one returns to the pending slot to be
     * extracted again, and with no running flag nothing changes.
     */
    private void mergeFlagOperation(OperationType operationType) {
        MarkOperation oldOpt = runningFlags.remove(operationType);
        MarkOperation newOpt = pendingFlags.get(operationType);
        if (oldOpt != null) {
            if (newOpt != null) {
                if (oldOpt.getMarkValue() == newOpt.getMarkValue()) {
                    Logger2.debug("Operation", "Invalid operation, the operation list of the message already contains the operation:" + newOpt);
                    oldOpt.executeIfSaved();
                } else {
                    pendingFlags.remove(operationType);
                    oldOpt.executeIfSaved();
                    newOpt.executeIfSaved();

                    if (isEmpty()) {
                        getStore().removeMessage(account.getServerMailbox(), account);
                    }
                }
            } else {
                pendingFlags.put(operationType, oldOpt);
            }
        }
    }

    /**
     * A second append is dropped; only a later timestamp is carried onto the pending one through
     * getOperationMeta().
     */
    private void addAppendOperation(AppendOperation operation) {
        if (pendingAppend != null) {
            if (operation.getTimestamp() > pendingAppend.getTimestamp()) {
                pendingAppend.getOperationMeta().setTimestamp(operation.getTimestamp());
            }
            operation.executeIfSaved();
        } else {
            pendingAppend = operation;
            pendingAppend.prepareSave();
        }
    }

    /**
     * With an append already pending, the running one is dropped; otherwise the running one
     * becomes pending again so it can be extracted anew.
     */
    private void mergeAppend() {
        if (runningAppend != null) {
            if (pendingAppend != null) {
                runningAppend.executeIfSaved();
                runningAppend = null;
            } else {
                pendingAppend = runningAppend;
                runningAppend = null;
            }
        }
    }

    /**
     * A move onto its own origin is dropped. With a move already pending, the new one either
     * undoes it, as A to B then B to A drops both and the index entry, or extends it, as A to B
     * then B to C leaves one pending move A to C; the new operation is not kept in either case.
     * Only a first pending move adds the message to the server mailbox index.
     */
    private void addMoveOperation(MoveOperation operation) {
        if (TextUtils2.contentEquals(operation.getTargetServerId(), operation.getMailboxServerId())) {
            Logger2.debug("Operation", "Invalid operation, the target mailbox of the operation is the same as origin mailbox:" + operation);
            operation.executeIfSaved();
        } else {
            if (pendingMove != null) {
                if (TextUtils2.contentEquals(pendingMove.getMailboxServerId(), operation.getTargetServerId())) {
                    account.getServerMailbox().unindexMessage(account);

                    pendingMove.executeIfSaved();
                    pendingMove = null;
                } else {
                    pendingMove.setTargetMailbox(operation.getTargetMailbox());
                }
                operation.executeIfSaved();
            } else {
                account.getServerMailbox().addIndexedMessage(account);

                pendingMove = operation;
                pendingMove.prepareSave();
            }
        }
    }

    /**
     * Running A to B with pending B to A cancel out and the index entry goes; running A to B with
     * pending B to C becomes one pending move A to C because the pending one takes the running
     * origin; a lone running move returns to the pending slot.
     */
    private void mergeMove() {
        if (runningMove != null) {
            if (pendingMove != null) {
                if (TextUtils2.contentEquals(runningMove.getMailboxServerId(), pendingMove.getTargetServerId())) {
                    runningMove.executeIfSaved();
                    runningMove = null;

                    pendingMove.executeIfSaved();
                    pendingMove = null;

                    account.getServerMailbox().unindexMessage(account);

                    if (isEmpty()) {
                        getStore().removeMessage(account.getServerMailbox(), account);
                    }
                } else {
                    pendingMove.setMailbox(runningMove.getMailbox());
                    runningMove.executeIfSaved();
                    runningMove = null;
                }
            } else {
                pendingMove = runningMove;
                runningMove = null;
            }
        }
    }

    /**
     * A second follow-up is folded into the pending one: if its flag equals the state the pending
     * one started from, the change is undone and both are dropped; otherwise the pending one takes
     * the new flag and keeps its origin.
     */
    private void addFollowupOperation(FollowUpOperation operation) {
        if (pendingFollowup != null) {
            TaskFlag flag = operation.getFollowUp();
            if (Equality.equalsNullSafe(pendingFollowup.getFollowUpOrigin(), flag)) {
                pendingFollowup.executeIfSaved();
                pendingFollowup = null;
            } else {
                pendingFollowup.setFollowUp(flag);
            }
            operation.executeIfSaved();
        } else {
            pendingFollowup = operation;
            pendingFollowup.prepareSave();
        }
    }

    /**
     * When the running follow-up's origin equals the pending follow-up's flag the two cancel and
     * both are dropped; otherwise the pending one adopts the running origin so it spans the whole
     * change, and a lone running follow-up becomes pending again.
     */
    private void mergeFollowup() {
        if (runningFollowup != null) {
            if (pendingFollowup != null) {
                TaskFlag flag = runningFollowup.getFollowUpOrigin();
                if (Equality.equalsNullSafe(flag, pendingFollowup.getFollowUp())) {
                    runningFollowup.executeIfSaved();
                    runningFollowup = null;
                    pendingFollowup.executeIfSaved();
                    pendingFollowup = null;

                    if (isEmpty()) {
                        getStore().removeMessage(account.getServerMailbox(), account);
                    }
                } else {
                    pendingFollowup.setFollowUpOrigin(flag);
                    runningFollowup.executeIfSaved();
                    runningFollowup = null;
                }
            } else {
                pendingFollowup = runningFollowup;
                runningFollowup = null;
            }
        }
    }

    /**
     * Dispatches to the merge for the kind; DELETE and MARK_FWD are only logged with their code.
     */
    void mergeByType(OperationType type) {
        switch (type) {
            case MARK_READ:
            case MARK_STAR:
            case MARK_REPLY:
                mergeFlagOperation(type);
                break;
            case MOVE:
                mergeMove();
                break;
            case APPEND:
                mergeAppend();
                break;
            case FOLLOWUP:
                mergeFollowup();
                break;
            default:
                Logger2.error("Operation", "the operation type is invalid:" + type.getCode());
        }
    }

    /**
     * Retires the running operation of the given kind and, where the queue empties, removes the
     * message from the store list. For MOVE the target mailbox comes from the passed operation,
     * and afterwards the message is treated as living there.
     */
    void discardOperation(Operation operation) {
        switch (operation.getOperator()) {
            case MARK_READ:
            case MARK_STAR:
            case MARK_REPLY:
                MarkOperation markOperation = runningFlags.remove(operation.getOperator());
                if (markOperation != null) {
                    markOperation.executeIfSaved();
                    if (isEmpty()) {
                        getStore().removeMessage(account.getServerMailbox(), account);
                    }
                }
                break;
            case MOVE:
                // serverMailbox is read before setMailbox at the end, so unindexMessage and
                // removeMessage act on the old mailbox while indexing, reserved names and
                // addMessage use the target.
                Mailbox movedTarget = ((MoveOperation) operation).getTargetMailbox();
                Mailbox serverMailbox = account.getServerMailbox();
                if (runningMove != null) {
                    runningMove.executeIfSaved();
                    runningMove = null;
                }
                // Remaining pending operations and the delete are repointed at the target mailbox
                // before the store lists are updated.
                updateMailbox(movedTarget);
                serverMailbox.unindexMessage(account);

                // A still pending move keeps the message indexed, now under the target mailbox.
                if (pendingMove != null) {
                    movedTarget.addIndexedMessage(account);
                }

                // The delete's reserved message server id moves with the message from the old
                // mailbox to the target.
                if (deleteOperation != null) {
                    serverMailbox.removeReservedName(deleteOperation.getMessageServerId());
                    movedTarget.reserveName(deleteOperation.getMessageServerId());
                }

                getStore().removeMessage(serverMailbox, account);

                if (!isEmpty()) {
                    getStore().addMessage(movedTarget, account);
                }

                account.setMailbox(movedTarget);
                break;
            case APPEND:
                if (runningAppend != null) {
                    runningAppend.executeIfSaved();
                    runningAppend = null;

                    if (isEmpty()) {
                        getStore().removeMessage(account.getServerMailbox(), account);
                    }
                }
                break;
            case FOLLOWUP:
                if (runningFollowup != null) {
                    runningFollowup.executeIfSaved();
                    runningFollowup = null;

                    if (isEmpty()) {
                        getStore().removeMessage(account.getServerMailbox(), account);
                    }
                }
                break;
            default:
                Logger2.error("Operation", "Invalid operation, the operation type is invalid:" + operation);
                break;
        }
    }

    /**
     * Does nothing when no pending or running operation is left; running operations are not
     * repointed.
     */
    private void updateMailbox(Mailbox mailbox) {
        if (!isEmpty()) {
            if (deleteOperation != null) {
                deleteOperation.setMailbox(mailbox);
            }

            if (pendingMove != null) {
                pendingMove.setMailbox(mailbox);
            }

            for (Operation opt : pendingFlags.values()) {
                opt.setMailbox(mailbox);
            }

            if (pendingAppend != null) {
                pendingAppend.setMailbox(mailbox);
            }

            if (pendingFollowup != null) {
                pendingFollowup.setMailbox(mailbox);
            }
        }
    }

    /**
     * Copies a changed message server id onto the pending flag, move and follow-up operations,
     * while running ones and the append keep theirs. An empty new id cancels the delete and its
     * alias; otherwise the delete and its reserved name are renamed. The move index entry is
     * renamed whenever any move, pending or running, exists, and equal ids leave everything as it
     * is.
     */
    void updateServerId(String oldServerId, String newServerId) {
        if (!TextUtils2.contentEquals(oldServerId, newServerId)) {
            if (deleteOperation != null) {
                if (TextUtils2.isEmpty(newServerId)) {
                    getStore().removeAlias(deleteOperation);
                    deleteOperation = null;
                } else {
                    deleteOperation.setMessageServerId(newServerId);
                    account.getServerMailbox().updateReservedName(oldServerId, newServerId);
                }
            }

            for (Operation opt : pendingFlags.values()) {
                opt.setMessageServerId(newServerId);
            }

            if (runningMove != null || pendingMove != null) {
                if (pendingMove != null) {
                    pendingMove.setMessageServerId(newServerId);
                }

                account.getServerMailbox().renameIndexedMessage(account, oldServerId, newServerId);
            }

            if (pendingFollowup != null) {
                pendingFollowup.setMessageServerId(newServerId);
            }
        }
    }

    /**
     * Asks each pending operation to sync its mailbox server id; running operations and the delete
     * are left alone.
     */
    public void flush() {
        if (pendingAppend != null) {
            pendingAppend.syncMailboxServerId();
        }
        for (Operation opt : pendingFlags.values()) {
            opt.syncMailboxServerId();
        }
        if (pendingMove != null) {
            pendingMove.syncMailboxServerId();
        }
        if (pendingFollowup != null) {
            pendingFollowup.syncMailboxServerId();
        }
    }

    private Account2 getStore() {
        return account.getAccount();
    }

    /**
     * Counts running and pending slots only; deleteOperation and frozen do not affect it, so the
     * store list follows outstanding non-delete work.
     */
    private boolean isEmpty() {
        return runningAppend == null && runningMove == null && runningFlags.isEmpty() && runningFollowup == null
                && pendingAppend == null && pendingMove == null && pendingFlags.isEmpty() && pendingFollowup == null;
    }

    boolean hasAppend() {
        return runningAppend != null || pendingAppend != null;
    }

    /**
     * True when a move is outstanding that does not just undo the running move.
     */
    boolean hasPendingMoveConflict() {
        // Running A to B with pending B to A gives false, as does no move at all; running A to B
        // alone, pending A to B alone, or running A to B with pending B to C give true.
        return (runningMove == null || pendingMove == null
                || !TextUtils2.contentEquals(runningMove.getMailboxServerId(), pendingMove.getTargetServerId()))
                && (runningMove != null || pendingMove != null);
    }

    /**
     * With a delete present, only the delete and its alias are dropped. Otherwise every slot is
     * passed to executeIfSaved and cleared, the move index entry is dropped first if any move
     * exists, and the message leaves the store list.
     */
    void clear() {
        if (deleteOperation != null) {
            getStore().removeAlias(deleteOperation);
            deleteOperation = null;
        } else if (!isEmpty()) {
            if (pendingAppend != null) {
                pendingAppend.executeIfSaved();
                pendingAppend = null;
            }
            if (runningAppend != null) {
                runningAppend.executeIfSaved();
                runningAppend = null;
            }

            for (Operation opt : pendingFlags.values()) {
                opt.executeIfSaved();
            }
            pendingFlags.clear();
            for (Operation opt : runningFlags.values()) {
                opt.executeIfSaved();
            }
            runningFlags.clear();

            if (pendingMove != null || runningMove != null) {
                account.getServerMailbox().unindexMessage(account);

                if (pendingMove != null) {
                    pendingMove.executeIfSaved();
                    pendingMove = null;
                }
                if (runningMove != null) {
                    runningMove.executeIfSaved();
                    runningMove = null;
                }
            }

            if (pendingFollowup != null) {
                pendingFollowup.executeIfSaved();
                pendingFollowup = null;
            }
            if (runningFollowup != null) {
                runningFollowup.executeIfSaved();
                runningFollowup = null;
            }

            getStore().removeMessage(account.getServerMailbox(), account);
        }
    }

    /**
     * In storeOperation this runs before deleteOperation is set, so clear drops all other
     * operations unless an earlier delete is still held.
     */
    void freeze() {
        clear();
        frozen = true;
    }
}

/*
 * Tracks one message's queued mail operations: at most one append, one move and one flag operation
 * per flag operator, each either pending or running, plus a delete operation. The account tracks
 * the message in its server mailbox only while any pending or running operation exists.
 * putOperation and the merge helpers track or untrack the message whenever that set gains its
 * first operation or loses its last. A stored delete first freezes the organizer, which clears
 * everything else and makes addOperation reject any later operation. Pending operations become
 * running through extractOperation or extractAllFlagOperations, then leave through finishOperation
 * or go back through releaseOperation.
 */
package com.eldaren.email.model;

import android.text.TextUtils;
import com.eldaren.email.api.exception.OperationException;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Operation.AppendOperation;
import com.eldaren.email.model.Operation.FLagOperation;
import com.eldaren.email.model.Operation.MoveOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Keeps the pending and running operations of a single message. Running
 * operations are extracted from the pending ones and later either finished
 * or released back to pending.
 */
public class OperationOrganizer {
  private static final String tag = Operation.class.getSimpleName();

  /**
   * The message whose operations are kept; its account and server mailbox are resolved through it
   * on each use.
   */
  private final Message message;

  OperationOrganizer(Message message) {
    this.message = message;
  }

  /**
   * Looks only at the pending slots, never the running ones; DELETE, MARK_FWD or an empty slot
   * give null.
   */
  Operation getOperation(Operator operator) {
    Operation operation = null;
    switch (operator) {
      case APPEND:
        operation = appendOperation;
        break;
      case MOVE:
        operation = moveOperation;
        break;
      case MARK_READ:
      case MARK_STAR:
      case MARK_REPLY:
        operation = flagOperations.get(operator);
        break;
      default:
        break;
    }
    return operation;
  }

  Operation extractOperation(Operator operator) {
    // If the message has flag bit 524288 or 1024, nothing is extracted and no state changes.
    if (message.hasFlag(524288) || message.hasFlag(1024)) {
      return null;
    }

    Operation op = null;
    switch (operator) {
      case MOVE:
        // A move already running is submitted and cleared before the throw, so the next call finds
        // the running slot empty.
        if (runningMoveOperation != null) {
          runningMoveOperation.submit();
          runningMoveOperation = null;
          throw new RuntimeException("move operation is running, Can't call extractOperation");
        } else if (moveOperation == null
            || TextUtils.isEmpty(moveOperation.getDetail())) {
          // A pending move with an empty detail stays pending and is not extracted.
          return null;
        }

        // Emptying the pending slot lets putOperation queue a new move while this one runs;
        // releaseOperation later merges the two.
        runningMoveOperation = moveOperation;
        moveOperation = null;
        op = runningMoveOperation;
        break;
      case APPEND:
        if (runningAppendOperation != null) {
          runningAppendOperation.submit();
          runningAppendOperation = null;
          throw new RuntimeException("append operation is running, Can't call extractOperation");
        } // move append operation to running append
        else if (appendOperation != null
            && System.currentTimeMillis() - appendOperation.getTimestamp() >= appendOperation.getSequence()) {
          // Reached only once the sequence value, in milliseconds, has passed since the timestamp.
          // For example, timestamp 10000 and sequence 5000 allow extraction from 15000 on; before
          // that, op stays null and the append stays pending.
          runningAppendOperation = appendOperation;
          appendOperation = null;
          op = runningAppendOperation;
        }
        break;
      case MARK_READ:
      case MARK_STAR:
      case MARK_REPLY:
        // remove both tests and clears the running entry, so a later call for this operator after
        // the throw finds the slot empty. Like move and append, the running flag operation is
        // submitted.
        FLagOperation running = runningFlagOperations.remove(operator);
        if (running != null) {
          running.submit();
          // Dropping the running flag may leave nothing, so the message is untracked before the
          // throw.
          if (isEmpty()) {
            getAccount().untrackMessage(message.resolveServerMailbox(), message);
          }
          // pre operation not recover;
          throw new RuntimeException("flag operation is running, Can't call extractOperation");
        }

        Operation.FLagOperation operation = flagOperations.get(operator);
        // As with move, a flag operation with an empty detail stays pending.
        if (operation != null && !TextUtils.isEmpty(operation.getDetail())) {
          flagOperations.remove(operator);
          runningFlagOperations.put(operator, operation);
          op = operation;
        }
        break;
      default:
        break;
    }
    return op;
  }

  /**
   * Moves every pending flag operation that has a non-empty detail into running, and returns all
   * running flag operations. Entries with an empty detail stay pending. Returns an empty list
   * under the same two flag bits as extractOperation, and throws if any flag operation is already
   * running.
   */
  Collection<Operation.FLagOperation> extractAllFlagOperations() {
    List<Operation.FLagOperation> list;
    if (message.hasFlag(524288) || message.hasFlag(1024)) {
      list = Collections.emptyList();
    } else if (!runningFlagOperations.isEmpty()) {
      for (Operation operation : runningFlagOperations.values()) {
        operation.submit();
      }
      runningFlagOperations.clear();
      throw new RuntimeException("flag operation is running, Can't call extractAllFlagOperations");
    } else { // begin running all pending flag opt
      Iterator<Entry<Operator, FLagOperation>> iter = flagOperations.entrySet().iterator();
      while(iter.hasNext()) {
        Entry<Operator, FLagOperation> entry = iter.next();
        FLagOperation operation = entry.getValue();
        if (!TextUtils.isEmpty(operation.getDetail())) {
          runningFlagOperations.put(entry.getKey(), operation);
          // Removing through the iterator keeps the loop valid while entries leave the map.
          iter.remove();
        }
      }
      // The returned list is a copy, so later changes to the running map do not alter it.
      list = new ArrayList<Operation.FLagOperation>(runningFlagOperations.values());
    }
    return list;
  }

  /**
   * Only validates and never stores; putOperation stores. DELETE is accepted when it has a detail
   * or an append exists, before any of the later checks. Every other operator needs a positive
   * revision, a non-default account and a non-empty payload, and MOVE and the flag operators also
   * need a message that is not local only. Any throwable goes out unchanged through sneakyThrow,
   * so no throws clause is declared.
   */
  void addOperation(Operation operation) {
    try {
      if (operation == null) {
        throw new OperationException("Operation is null");
      } else if (frozen) {
        throw new OperationException("Invalid operation, the operation list is frozen:" + operation);
      } else if (operation.getOperator() == Operator.DELETE) {
        if (!TextUtils.isEmpty(operation.getDetail()) || hasAppendOperation()) {
          return;
        }
        throw new OperationException(
            "the message server id of the operation is null and not exist append operation: " + operation);
      } else if (operation.getRevision() <= 0) {
        throw new OperationException("Invalid operation, the non-delete operation with invalid messageRowId is invalid:"
            + operation);
      } else if (getAccount().isDefault()) {
        throw new OperationException("Invalid operation, the non-delete operation type is invalid in POP:" + operation);
      } else if (TextUtils.isEmpty(operation.getPayload())) {
        throw new OperationException(
            "Invalid operation, the origin mailbox of the operation has no server id:" + operation);
      } else {
        switch (operation.getOperator()) {
          case APPEND:
            break;
          case MOVE:
            if (isLocalOnly()) {
              throw new OperationException("local message can not add operation: " + operation);
            } else if (TextUtils.isEmpty(((Operation.MoveOperation) operation).getTargetKey())) {
              throw new OperationException(
                  "Invalid operation, the target mailbox of the operation has no server id:" + operation);
            } else if (!originMatchesMove(operation)) {
              throw new OperationException(
                  "Invalid operation, the origin mailbox of the operation dose not match with the existed move operation. \nexisted moveOperation: "
                      + runningMoveOperation + ", \nexisted pendingMoveOpt: " + moveOperation
                      + ", \ncurrent opt: " + operation);
            }
            break;
          case MARK_READ:
          case MARK_STAR:
          case MARK_REPLY:
            if (isLocalOnly()) {
              throw new OperationException("local message can not add operation: " + operation);
            }
            break;
          default:
            throw new OperationException("Invalid operation, the operation type is invalid:" + operation);
        }
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Counts as local only when subject2 is empty, no append exists and flag bit 1024 is not set.
   */
  private boolean isLocalOnly() {
    return TextUtils.isEmpty(message.getSubject2()) && !hasAppendOperation()
        && !message.hasFlag(1024);
  }

  /**
   * Compares against the pending move's target if there is one, otherwise against the running
   * move's target; with neither, any origin passes. For example, if the pending move targets B, a
   * new move with payload B passes and one with payload A fails.
   */
  private boolean originMatchesMove(Operation operation) {
    return moveOperation == null ?
    runningMoveOperation == null || TextUtils.equals(runningMoveOperation.getTargetKey(), operation.getPayload()) :
        TextUtils.equals(moveOperation.getTargetKey(), operation.getPayload());
  }

  void putOperation(Operation operation) {
    if (operation.getOperator() == Operator.DELETE) {
      // freeze runs before deleteOperation is assigned, so clearOperations clears the other
      // operations rather than removing a delete. With an earlier delete already held, that
      // earlier one is removed from the account instead.
      freeze();
      getAccount().addOperation(operation);
      deleteOperation = (Operation.DeleteOperation) operation;
      return;
    }

    // Merging can fill an empty set or empty it again, for example when a move back cancels the
    // pending move, so emptiness is compared before and after.
    boolean oldEmpty = isEmpty();

    switch (operation.getOperator()) {
      case APPEND:
        addAppendOperation((Operation.AppendOperation) operation);
        break;
      case MOVE:
        addMoveOperation((Operation.MoveOperation) operation);
        break;
      case MARK_READ:
      case MARK_STAR:
      case MARK_REPLY:
        addFlagOperation((Operation.FLagOperation) operation);
        break;
      default:
        break;
    }

    boolean newEmpty = isEmpty();
    if (oldEmpty && !newEmpty) {
      Mailbox mailbox = message.resolveServerMailbox();
      getAccount().trackMessage(mailbox, message);
    } else if (!oldEmpty && newEmpty) {
      Mailbox mailbox = message.resolveServerMailbox();
      getAccount().untrackMessage(mailbox, message);
    }
  }

  /**
   * Drops only the pending operation of this operator; running ones stay. For MOVE, the moving
   * mark is removed from the server mailbox only when no move is running. opt itself is submitted
   * last, whether or not it was the stored one.
   */
  void removeOperation(Operation opt) {
    switch(opt.getOperator()) {
      case APPEND:
        appendOperation = null;
        break;
      case MOVE:
        moveOperation = null;
          if(runningMoveOperation == null) {
              Mailbox mailbox = message.resolveServerMailbox();
              mailbox.removeMovingMessage(message);
          }
        break;
      case MARK_READ:
      case MARK_STAR:
      case MARK_REPLY:
        flagOperations.remove(opt.getOperator());
        break;
      default:
        LogUtils.f(tag, "Invalid operation, the operation type is invalid:" + opt);
        break;
    }

    if(isEmpty()) {
        Mailbox mailbox = message.resolveServerMailbox();
        getAccount().untrackMessage(mailbox, message);
    }

    opt.submit();
  }

  /**
   * Keeps at most one pending flag operation per operator. A duplicate with the same flagged state
   * is logged and submitted, and the old one is kept. An opposite state cancels both, so mark read
   * followed by mark unread leaves nothing pending. Only an operation that is actually stored gets
   * persistAndGetId.
   */
  private void addFlagOperation(FLagOperation operation) {
    FLagOperation old = flagOperations.get(operation.getOperator());
    if (old != null) {
      if (old.isFlagged() == operation.isFlagged()) {
        LogUtils.e(tag, "Invalid operation, the operation list of the message already contains the operation:"
            + operation);
      } else {
        flagOperations.remove(old.getOperator());
        old.submit();
      }
      operation.submit();
    } else {
      flagOperations.put(operation.getOperator(), operation);
      operation.persistAndGetId();
    }
  }

  /**
   * Puts the running flag operation back into pending, or does nothing if none runs. If a pending
   * one for the same operator was added meanwhile, the same flagged state keeps the pending one
   * and submits the running one. An opposite state submits and drops both, then untracks if that
   * left nothing.
   */
  private void restoreFlagOperation(Operator operator) {
    FLagOperation flagOperation = runningFlagOperations.remove(operator);
    FLagOperation newStatus = flagOperations.get(operator);

    if(flagOperation == null) {
      return;
    }

    if(newStatus == null) {
      flagOperations.put(operator, flagOperation);
    } else {
      if (flagOperation.isFlagged() == newStatus.isFlagged()) {
        LogUtils.e(tag, "Invalid operation, the operation list of the message already contains the operation:"
            + newStatus);
        flagOperation.submit();
      } else {
        flagOperations.remove(operator);
        flagOperation.submit();
        newStatus.submit();
        if (isEmpty()) {
          getAccount().untrackMessage(message.resolveServerMailbox(), message);
        }
      }
    }
  }

  /**
   * Keeps a single pending append. A later one only moves the kept timestamp forward and is then
   * submitted. For example, kept 1000 and new 3000 make the kept one 3000, which pushes back when
   * extractOperation's sequence check allows it.
   */
  private void addAppendOperation(AppendOperation operation) {
    if (appendOperation != null) {
      if (operation.getTimestamp() > appendOperation.getTimestamp()) {
        appendOperation.getMeta().setTimestamp(operation.getTimestamp());
      }
      operation.submit();
    } else {
      appendOperation = operation;
      appendOperation.persistAndGetId();
    }
  }

  /**
   * A running append goes back to pending unless a newer pending append exists; in that case the
   * running one is submitted and dropped.
   */
  private void promoteRunningAppend() {
    if (runningAppendOperation != null) {
      if (appendOperation != null) {
        runningAppendOperation.submit();
        runningAppendOperation = null;
      } else {
        appendOperation = runningAppendOperation;
        runningAppendOperation = null;
      }
    }
  }

  /**
   * A move to its own origin is logged and discarded. With a pending move A to B, a new move B to
   * A cancels both and removes the moving mark. A new move B to C retargets the pending move to C.
   * Otherwise the move becomes pending and the message is marked as moving in its server mailbox.
   */
  private void addMoveOperation(MoveOperation operation) {
    if (TextUtils.equals(operation.getTargetKey(), operation.getPayload())) {
      LogUtils.e(tag, "Invalid operation, the target mailbox of the operation is the same as origin mailbox:"
          + operation);
      operation.submit();
    } else if (moveOperation != null) {
      if (TextUtils.equals(moveOperation.getPayload(), operation.getTargetKey())) {
        Mailbox mailbox = message.resolveServerMailbox();
        mailbox.removeMovingMessage(message);
        moveOperation.submit();
        moveOperation = null;
      } else {
        moveOperation.setTargetMailbox(operation.getTargetMailbox());
      }
      operation.submit();
    } else {
      message.resolveServerMailbox().addMovingMessage(message);
      moveOperation = operation;
      moveOperation.persistAndGetId();
    }
  }

  /**
   * Equal ids change nothing. A non-empty new id updates the delete's detail and its pending key,
   * and drops a pending append that has no detail. If that leaves no operations, it untracks and
   * returns before the flag and move updates. Flag details and a pending move's detail take the
   * new id even when it is empty, and the moving entry is rekeyed while any move exists.
   */
  void updateServerId(String oldServerId, String newServerId) {
    if (TextUtils.equals(oldServerId, newServerId)) {
      return;
    } else {
      if (!TextUtils.isEmpty(newServerId)) {
        if (deleteOperation != null) {
          deleteOperation.setDetail(newServerId);
          message.resolveServerMailbox().replacePendingKey(oldServerId, newServerId);
        }
        if (appendOperation != null && TextUtils.isEmpty(appendOperation.getDetail())) {
          appendOperation.submit();
          appendOperation = null;
          if (isEmpty()) {
            getAccount().untrackMessage(message.resolveServerMailbox(), message);
            return;
          }
        }
      }

      for (FLagOperation operation : flagOperations.values()) {
        operation.setDetail(newServerId);
      }

      if (runningMoveOperation != null || moveOperation != null) {
        if (moveOperation != null) {
          moveOperation.setDetail(newServerId);
        }
        message.resolveServerMailbox().rekeyMovingMessage(message, oldServerId, newServerId);
      }

    }
  }

  /**
   * If the pending move targets the running move's payload, the two cancel: both are submitted,
   * the moving mark goes and the message is untracked if nothing is left. Otherwise the pending
   * move keeps its own target but takes the running move's origin mailbox, so it starts where the
   * running one started.
   */
  private void promoteRunningMove() {
    // current move operation is added after running move operation
    if (runningMoveOperation != null) {
      if (moveOperation != null) {
        // move back
        if (TextUtils.equals(runningMoveOperation.getPayload(), moveOperation.getTargetKey())) {
          runningMoveOperation.submit();
          runningMoveOperation = null;
          moveOperation.submit();
          moveOperation = null;
          message.resolveServerMailbox().removeMovingMessage(message);
          if (isEmpty()) {
            getAccount().untrackMessage(message.resolveServerMailbox(), message);
          }
        } else {
          moveOperation.setOriginMailbox(runningMoveOperation.getOriginMailbox());
          runningMoveOperation.submit();
          runningMoveOperation = null;
        }
      } else {
        // With no newer move, the running move simply becomes pending again.
        moveOperation = runningMoveOperation;
        runningMoveOperation = null;
      }
    }
  }

  /**
   * Returns the running operation of one operator to pending, merging it with any pending one
   * added since extraction. MARK_FWD and DELETE are only logged.
   */
  void releaseOperation(Operator operator) {
    switch (operator) {
      case MOVE:
        promoteRunningMove();
        break;
      case APPEND:
        promoteRunningAppend();
        break;
      case MARK_READ:
      case MARK_STAR:
      case MARK_REPLY:
        restoreFlagOperation(operator);
        break;
      default:
        LogUtils.f(tag, "the operation type is invalid:" + operator.getCode());
        break;
    }
  }

  void finishOperation(Operation operation) {
    switch (operation.getOperator()) {
      case MOVE:
        MoveOperation moveOperation = (MoveOperation) operation;
        Mailbox target = moveOperation.getTargetMailbox();
        // Read here, before setServerMailbox at the end of this case changes the message's
        // mailbox.
        Mailbox origin = message.resolveServerMailbox();
        if (runningMoveOperation != null) {
          // end the move operating
          runningMoveOperation.submit();
          runningMoveOperation = null;

          // Remaining pending move and flag operations now start from the target mailbox.
          applyMailbox(target);

          origin.removeMovingMessage(message);
          // The moving mark follows the message to the target only when another move is still
          // pending.
          if (this.moveOperation != null) {
            target.addMovingMessage(message);
          }

          // Always untracked from the origin; tracked again under the target only if operations
          // remain.
          getAccount().untrackMessage(origin, message);
          if (!isEmpty()) {
            getAccount().trackMessage(target, message);
          }
        } else if (deleteOperation != null) {
          if (TextUtils.isEmpty(message.getSubject2())) {
            getAccount().removeOperation(deleteOperation);
          } else {
            deleteOperation.setOriginMailbox(target);
            origin.unmarkKeyPending(message.getSubject2());
            target.markKeyPending(message.getSubject2());
          }
        }
        message.setServerMailbox(target);
        break;
      case APPEND:
        if (runningAppendOperation != null) {
          runningAppendOperation.submit();
          runningAppendOperation = null;
          if (isEmpty()) {
            getAccount().untrackMessage(message.resolveServerMailbox(), message);
          }
        }
        break;
      case MARK_READ:
      case MARK_STAR:
      case MARK_REPLY:
        FLagOperation flagOperation = runningFlagOperations.remove(operation.getOperator());
        if (flagOperation != null) {
          flagOperation.submit();
          if (isEmpty()) {
            getAccount().untrackMessage(message.resolveServerMailbox(), message);
          }
        }
        break;
      default:
        LogUtils.f(tag, "Invalid operation, the operation type is invalid:" + operation);
        break;
    }
  }

  /**
   * Repoints pending move and flag operations to a new origin mailbox; running operations are left
   * alone, and nothing happens when the set is empty.
   */
  private void applyMailbox(Mailbox mailbox) {
    if (isEmpty()) {
      return;
    }

    if (moveOperation != null) {
      moveOperation.setOriginMailbox(mailbox);
    }

    for (Operation operation : flagOperations.values()) {
      operation.setOriginMailbox(mailbox);
    }

    if (moveOperation != null) {
      moveOperation.setOriginMailbox(mailbox);
    }
  }

  private Account getAccount() {
    return message.resolveAccount();
  }

  /**
   * Covers pending and running append, move and flag operations; deleteOperation is not counted,
   * so a message with only a delete counts as empty.
   */
  private boolean isEmpty() {
    return runningAppendOperation == null
        && runningMoveOperation == null
        && runningFlagOperations.isEmpty()
        && appendOperation == null
        && moveOperation == null
        && flagOperations.isEmpty();
  }

  /**
   * Set only by putOperation, after freeze; the account also receives it, and updateServerId and
   * finishOperation keep it up to date.
   */
  private Operation.DeleteOperation deleteOperation = null;
  private Operation.AppendOperation runningAppendOperation = null;
  private Operation.AppendOperation appendOperation = null;
  /**
   * Running and pending flag maps hold at most one operation per operator; a key moves between
   * them, it is not copied.
   */
  private Map<Operator, Operation.FLagOperation> runningFlagOperations = new HashMap<Operator, Operation.FLagOperation>();
  private Map<Operator, Operation.FLagOperation> flagOperations = new HashMap<Operator, Operation.FLagOperation>();
  private Operation.MoveOperation runningMoveOperation = null;
  private Operation.MoveOperation moveOperation = null;

  boolean hasAppendOperation() {
    return runningAppendOperation != null || appendOperation != null;
  }

  /**
   * True when any move exists, except when both a running and a pending move exist and the pending
   * one targets the running one's payload. For example, running A to B with pending B to A gives
   * false, while pending B to C, or a pending move alone, gives true.
   */
  boolean hasConflictingMove() {
    return (runningMoveOperation == null || moveOperation == null
        || !TextUtils.equals(runningMoveOperation.getPayload(), moveOperation.getTargetKey()))
        && (runningMoveOperation != null || moveOperation != null);
  }

  /**
   * When a delete is held, only that delete is removed from the account. Otherwise every pending
   * and running operation is submitted and dropped, the moving mark is removed and the message is
   * untracked.
   */
  void clearOperations() {
    if (deleteOperation != null) {
      getAccount().removeOperation(deleteOperation);
    } else {
      if (!isEmpty()) {
        if (appendOperation != null) {
          appendOperation.submit();
          appendOperation = null;
        }

        if (runningAppendOperation != null) {
          runningAppendOperation.submit();
          runningAppendOperation = null;
        }

        for (FLagOperation operation : flagOperations.values()) {
          operation.submit();
        }
        flagOperations.clear();

        for (FLagOperation operation : runningFlagOperations.values()) {
          operation.submit();
        }
        runningFlagOperations.clear();

        if (moveOperation != null || runningMoveOperation != null) {
          message.resolveServerMailbox().removeMovingMessage(message);
          if (moveOperation != null) {
            moveOperation.submit();
            moveOperation = null;
          }
          if (runningMoveOperation != null) {
            runningMoveOperation.submit();
            runningMoveOperation = null;
          }
        }
        getAccount().untrackMessage(message.resolveServerMailbox(), message);
      }
    }
  }

  /**
   * Never reset in this class; once set, addOperation rejects every operation.
   */
  private boolean frozen = false;

  void freeze() {
    clearOperations();
    frozen = true;
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so the cast never fails and the original
    // throwable propagates; the return type only lets callers write throw.
    throw (T) thrown;
  }
}

/*
 * Pushes an account's locally queued mail operations to the server in three phases that
 * fetchMessages runs in order: appends, then per-mailbox deletes and read, star and follow-up
 * changes, then moves. Each server status is mapped by toSyncResult or toMoveResult to one of
 * three outcomes, which decides whether an operation is dispatched, given up or passed to
 * retryOrGiveUp. The mappers also share state with fetchMessages. They add mailboxes to
 * staleMailboxes, whose sync-running flag is cleared at the end, and they record a folder error
 * that is thrown once all three phases return. Flag changes go out in batches of 199 operations
 * and moves in batches of 999.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.EasException2;
import com.eldaren.email.eas.sync.MailboxParams;
import com.eldaren.email.eas.command.ItemOperations;
import com.eldaren.email.eas.command.ItemStatus;
import com.eldaren.email.exchange.eas.sync.mail.SendItemResult;
import com.eldaren.email.eas.move.MoveResult;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.status.MailboxStatus;
import com.eldaren.email.eas.status.NonRetryableException;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Operation;
import com.eldaren.email.model.OperationFactory;
import com.eldaren.email.model.OperationType;
import com.eldaren.email.model.UnitOfWork;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.MailboxInfo2;
import com.eldaren.email.sync.AccountStatusChecker;
import com.eldaren.email.sync.MessageGroupSyncJob;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Uploads pending appends, flag changes and moves of the account to the server.
public class UpSyncJob extends MessageGroupSyncJob{
    /**
     * Mailboxes that upSyncAppends or the status mappers mark during this run; fetchMessages
     * clears their sync-running flag after the three phases.
     */
    private Set<Mailbox> staleMailboxes = new HashSet<Mailbox>();
    /**
     * Folder-level status recorded by toSyncResult or toMoveResult; a later one overwrites an
     * earlier one, and fetchMessages throws whichever is left after the phases.
     */
    private MailboxStatus folderError = null;
    /**
     * Built once from the job's account; its needsSync and isNotLocalAccount decide whether the
     * job may run.
     */
    private final AccountStatusChecker throttle;

    public UpSyncJob(Account2 account) {
        super(account);
        this.throttle = new AccountStatusChecker(getAccount());
    }

    @Override
    protected void fetchMessages() throws BaseMailException, EasException2.EasParseException, UnsupportedEncodingException {
        // With no aliases and no messages grouped by mailbox there is nothing to send, so no
        // request goes out.
        if(getAccount().getAliases().isEmpty() && getAccount().getMessagesByMailbox().isEmpty()) {
            return;
        }

        // The order matters: a successful append registers a delete through addAlias before
        // upSyncFlags gathers the account's aliases. An exception from any phase ends the run
        // here, so the later phases, the stale reset and the folder error check are skipped.
        upSyncAppends();
        upSyncFlags();
        upSyncMoves();

        // Runs after all three phases, so mailboxes marked by any of them are cleared together.
        for(Mailbox mailbox : staleMailboxes) {
            mailbox.setSyncRunning(false);
        }

        // Thrown only after the stale reset, so the sync-running flags are cleared even when a
        // folder error ends the run.
        if(folderError != null) {
            throw folderError;
        }
    }

    @Override
    protected boolean isRunnable() {
        // Eligibility depends only on the checker, not on whether anything is queued; an empty
        // queue is handled in fetchMessages.
        return throttle.needsSync();
    }

    @Override
    protected boolean isRunnableNow() {
        // Both the base class conditions and a non-local account are required.
        return super.isRunnableNow() && throttle.isNotLocalAccount();
    }

    private void upSyncAppends() throws EasStatusException, EasException2.EasParseException, StoreException, UnsupportedEncodingException {
        // The mailbox of type 3 gates every append: while its sync key is initial, no message of
        // any mailbox is appended in this run, and that mailbox joins staleMailboxes.
        Mailbox sent = getAccount().findMailboxByType(3);
        if(sent.isSyncKeyInitial()) {
            staleMailboxes.add(sent);
            return;
        }

        EasClient easClient = (EasClient)getTransport();
        for(Map.Entry<Mailbox, Collection<MailMessage>> entry : getAccount().getMessagesByMailbox().entrySet()) {
            Mailbox mailbox = entry.getKey();
            Operation.AppendOperation opt = null;
            for(MailMessage message : entry.getValue()) {
                // Only the APPEND operation is handled here; other operations on the same message
                // are left to the flag and move phases.
                opt = (Operation.AppendOperation)message.findOperation(OperationType.APPEND);
                if(opt == null) {
                    continue;
                }

                // An append that already failed is dropped without a new attempt unless the job
                // runs at UI priority or the platform enables retries.
                if((opt.getFailureCount() > 0 && !isUiPriority() && !PlatformServices.getInstance().isRetryEnabled())) {
                    message.removeOperation(opt.getOperator());
                    continue;
                }

                try {
                    if(Logger2.DEBUG) {
                        Logger2.log(Logger2.LogCategory.LOG, "opt: " + opt.toString());
                    }

                    // The callback message supplies the RFC content and receives the server id,
                    // conversation id and attachment changes after success.
                    MailMessage mailMessage = opt.getCallback();

                    MessageBody msgBody;
                    // A message that cannot be built or loaded is given up, and the loop moves on
                    // to the next message instead of ending the phase.
                    try {
                        msgBody = MessageBody.load(mailMessage.buildRfcMessage());
                    } catch (Exception e) {
                        Logger2.e("EasEmailUpSyncJob", "create RFC message fail before append: " + e.toString());
                        opt.giveUp();
                        continue;
                    }

                    // One request per message, sent to the mailbox that keys the map; the
                    // response's status, server id, conversation id and sync key are all used
                    // below.
                    SendItemResult appendResponse = easClient.append(new MailboxParams(mailbox.toEntity()), opt.getCallbackId(), msgBody);

                    SyncResult2 upSyncResult = toSyncResult(appendResponse.getStatus(), mailbox);

                    switch (upSyncResult) {
                        case SUCCESS:{
                            opt.dispatch();

                            // the appended message is deleted from its original folder
                            try {
                                // When the message already has a server id, a delete is queued for
                                // its current mailbox before setServerId overwrites that id. A
                                // failure here is only logged and does not undo the append.
                                if (!TextUtils2.isEmpty(mailMessage.getServerId())) {
                                    Operation delOpt = OperationFactory.createDelete(mailMessage.getMailbox(), mailMessage);
                                    getAccount().addAlias(delOpt);
                                }
                            } catch (Exception e) {
                                Logger2.d("EasEmailUpSyncJob", "create delete operation fail when append success.");
                            }

                            mailMessage.setServerId(appendResponse.getServerId());
                            mailMessage.setConversationId(appendResponse.getConversationId());
                            for (Attachment attachment : mailMessage.getAttachmentList()) {
                                attachment.setContentUri(null);
                            }

                            mailbox.setSyncKey(appendResponse.getSyncKey());

                            break;
                        }
                        case FAIL_UNDO:
                            opt.giveUp();
                            break;
                        case FAIL_RETRY:
                            opt.retryOrGiveUp();
                            break;
                        default:
                            Logger2.e("EasEmailUpSyncJob", "invalid operation result");
                            opt.retryOrGiveUp();
                    }
                } catch (Exception e) {
                    opt.retryOrGiveUp();
                    throw e;
                }
            }
        }
    }

    private void upSyncFlags() {
        // checked exceptions are rethrown unchanged although the method does not declare them
        try {
            // Empty when no alias, mark or follow-up operation is pending, in which case nothing
            // is sent.
            Map<Mailbox, List<Operation>> ops = groupOperations();
            if(ops.isEmpty()) {
                return;
            }

            EasClient easClient = (EasClient)getTransport();

            MessageBatch messageBatch = new MessageBatch();
            // i counts the operations added since the last send, and the batch is sent and cleared
            // when it reaches 199. For 450 operations, two batches of 199 go out inside the loop
            // and the remaining 52 after it.
            int i = 0;
            // The first failed batch sets floodFlag. From then on each remaining operation goes
            // straight to retryOrGiveUp without being sent, and the batch's error is kept to be
            // thrown after the loop.
            boolean floodFlag = false;
            BaseMailException flagException = null;
            IOException flagIOException = null;
            for(Map.Entry<Mailbox, List<Operation>> entry : ops.entrySet()) {
                List<Operation> optList = entry.getValue();
                for(Operation operation : optList) {
                    if(!floodFlag) {
                        messageBatch.addOperation(operation);
                        if(++i >= 199) {
                            i = 0;
                            // A failed batch passes every operation it held to retryOrGiveUp; the
                            // last catch wraps any other exception in BaseMailException.
                            try {
                                upSyncBatch(easClient, messageBatch);
                            } catch(BaseMailException e) {
                                floodFlag = true;
                                flagException = e;
                                failAllOperations(messageBatch.opsByMailbox);
                            } catch (IOException e) {
                                floodFlag = true;
                                flagIOException = e;
                                failAllOperations(messageBatch.opsByMailbox);
                            } catch (Exception e) {
                                floodFlag = true;
                                flagException = new BaseMailException(e);
                                failAllOperations(messageBatch.opsByMailbox);
                            }
                            // Cleared after success and after failure alike, so after a failure
                            // the batch stays empty and the final send finds no requests.
                            messageBatch.clear();
                        }
                    } else {
                        operation.retryOrGiveUp();
                    }
                }
            }

            try {
                // Sends the 0 to 198 operations left over; an empty batch returns at once inside
                // upSyncBatch.
                upSyncBatch(easClient, messageBatch);
            } catch(BaseMailException e) {
                failAllOperations(messageBatch.opsByMailbox);
                throw e;
            } catch (IOException e) {
                failAllOperations(messageBatch.opsByMailbox);
                throw e;
            } catch (Exception e) {
                failAllOperations(messageBatch.opsByMailbox);
                throw new BaseMailException(e);
            }

            // Loop errors are thrown only after the final send, once every later operation has
            // gone through retryOrGiveUp. At most one of the two is set, because no batch is sent
            // after the first failure.
            if(flagException != null) {
                throw flagException;
            }
            if(flagIOException != null) {
                throw flagIOException;
            }
        } catch (Throwable t) {
            // Passes on the exact throwable, including the BaseMailException or IOException chosen
            // above.
            throw sneakyThrow(t);
        }
    }

    private void upSyncBatch(EasClient easClient, MessageBatch messageBatch) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        Map<MailboxParams, List<MailboxInfo2>> requests = messageBatch.toRequests();
        // Empty only when the batch holds no operations, as after a failed batch was cleared.
        if(requests.isEmpty()) {
            return;
        }

        // One request covers every mailbox in the batch, and the reply's per-mailbox responses are
        // looked up below by the mailbox's getSubject value.
        ItemOperations resp = easClient.upSyncEmail(requests);

        for(Map.Entry<Mailbox, List<Operation>> entry : messageBatch.opsByMailbox.entrySet()) {
            Mailbox mailbox = entry.getKey();
            ItemOperations.ItemOperationResponse itemOptResponse = resp.getResponses().get(mailbox.getSubject());
            // A mailbox missing from the reply counts as success for all of its operations.
            if(itemOptResponse == null){
                for(Operation operation : entry.getValue()) {
                    operation.dispatch();
                }
                continue;
            }

            // The mailbox-level status is checked first; item statuses are consulted only when it
            // maps to SUCCESS, and otherwise one outcome applies to all of the mailbox's
            // operations.
            SyncResult2 itemRespUpSyncResult = toSyncResult(itemOptResponse.getStatus(), mailbox);

            switch (itemRespUpSyncResult) {
                case SUCCESS:
                    for(Operation operation : entry.getValue()) {
                        ItemStatus result = null;
                        // Deletes are looked up in the delete statuses and read, star and
                        // follow-up changes in the change statuses, both by message server id. Any
                        // other operator gets no status and is dispatched below.
                        switch (operation.getOperator()) {
                            case DELETE:
                                result = itemOptResponse.getDeleteStatuses().get(operation.getMessageServerId());
                                break;
                            case MARK_READ:
                            case MARK_STAR:
                            case FOLLOWUP:
                                result = itemOptResponse.getChangeStatuses().get(operation.getMessageServerId());
                                break;
                            default:
                                Logger2.d("EasEmailUpSyncJob", "invalid operation, opt: " + operation);
                                break;
                        }

                        // A missing item status is treated as success.
                        if (result == null) {
                            operation.dispatch();
                        } else {
                            SyncResult2 optResult = toSyncResult(result, mailbox);
                            switch (optResult) {
                                case SUCCESS:
                                    operation.dispatch();
                                    break;
                                case FAIL_UNDO:
                                    operation.giveUp();
                                    break;
                                case FAIL_RETRY:
                                    operation.retryOrGiveUp();
                                    break;
                                default:
                                    Logger2.e("EasEmailUpSyncJob", "invalid operation result");
                                    operation.retryOrGiveUp();
                            }
                        }
                    }
                    // The sync key is taken whenever the mailbox status maps to SUCCESS, even if
                    // some of its items were given up or retried.
                    mailbox.setSyncKey(itemOptResponse.getSyncKey());
                    break;
                case FAIL_UNDO:
                    for (Operation operation : entry.getValue()) {
                        operation.giveUp();
                    }
                    break;
                case FAIL_RETRY:
                    for (Operation operation : entry.getValue()) {
                        operation.retryOrGiveUp();
                    }
                    break;
                default:
                    Logger2.e("EasEmailUpSyncJob", "invalid operation result");
                    for(Operation operation : entry.getValue()) {
                        operation.retryOrGiveUp();
                    }
            }
        }
    }


    /**
     * The mailbox may be null, which skips the mailbox changes below. Only RETRY, SERVER_ERROR,
     * INVALID_STATUS and unknown statuses lead to a retry; SUCCESS dispatches and every other
     * status gives the operation up.
     */
    private SyncResult2 toSyncResult(ItemStatus status, Mailbox mailbox) {
        if(Logger2.DEBUG && status != ItemStatus.SUCCESS) {
            if(mailbox != null) {
                Logger2.d("EasEmailUpSyncJob", "mailbox: %s, up sync fail, status:" + status.getCode(), mailbox.getName());
            } else {
                Logger2.d("EasEmailUpSyncJob", "up sync fail, status:" + status.getCode());
            }
        }

        switch (status) {
            case SUCCESS:
                return SyncResult2.SUCCESS;
            case INVALID_SYNC_KEY:
            {
                if (mailbox != null) {
                    // begin and commit bracket the reset of the sync key to "0" and the adding of
                    // flag 524288 to every message in the mailbox; the commit in finally runs even
                    // if a step throws. The mailbox also joins staleMailboxes.
                    UnitOfWork.begin();
                    try {
                        mailbox.setSyncKey("0");
                        for (MailMessage justAdded : mailbox.getMessages()) {
                            justAdded.addFlag(524288);
                        }
                    } finally {
                        UnitOfWork.current().commit();
                    }
                    staleMailboxes.add(mailbox);
                }
                return SyncResult2.FAIL_UNDO;
            }
            case PROTOCOL_ERROR:
                return SyncResult2.FAIL_UNDO;
            case OBJECT_NOT_FOUND:
                if(mailbox != null) {
                    staleMailboxes.add(mailbox);
                }
                return SyncResult2.FAIL_UNDO;
            case PARTIAL_REQUEST:
                return SyncResult2.FAIL_UNDO;
            case OUT_OF_SPACE:
                return SyncResult2.FAIL_UNDO;
            case INVALID_WAIT:
                return SyncResult2.FAIL_UNDO;
            case TOO_MANY_COLLECTIONS:
                return SyncResult2.FAIL_UNDO;
            case CONVERSION_ERROR:
                return SyncResult2.FAIL_UNDO;
            // Recorded rather than thrown, so the remaining operations are still processed;
            // fetchMessages throws it at the end.
            case STALE_FOLDER_HIERARCHY:
                folderError = new MailboxStatus(status.getCode(), "Folder hierarchy is stale when upSync email");
                return SyncResult2.FAIL_UNDO;
            case RETRY:
                return SyncResult2.FAIL_RETRY;
            case CONFLICT:
                return SyncResult2.FAIL_UNDO;
            case SERVER_ERROR:
                return SyncResult2.FAIL_RETRY;
            case INVALID_STATUS:
                return SyncResult2.FAIL_RETRY;
            default:
                Logger2.e("EasEmailUpSyncJob", "invalid sync status: " + status);
                return SyncResult2.FAIL_RETRY;
        }
    }

    /**
     * Account aliases come first, each keyed by the operation's own mailbox. Then each message
     * adds its mark operations and its FOLLOWUP operation under the mailbox it is listed under.
     * Lists are created only when something is added, so a mailbox with no operations never
     * appears as a key.
     */
    private Map<Mailbox, List<Operation>> groupOperations() {
        Map<Mailbox, List<Operation>> ops = new HashMap<Mailbox, List<Operation>>();

        for(Operation opt : getAccount().getAliases()) {
            List<Operation> optList = ops.get(opt.getMailbox());
            if(optList == null) {
                optList = new ArrayList<Operation>();
                ops.put(opt.getMailbox(), optList);
            }

            if(Logger2.DEBUG) {
                Logger2.log(Logger2.LogCategory.LOG, "opt: " + opt.toString());
            }
            optList.add(opt);
        }

        Collection<Operation.MarkOperation> marks = null;
        for(Map.Entry<Mailbox, Collection<MailMessage>> entry : getAccount().getMessagesByMailbox().entrySet()) {
            // Looked up once per mailbox and reused for all of its messages; it may already hold
            // that mailbox's aliases.
            List<Operation> optList = ops.get(entry.getKey());
            Operation opt = null;
            for(MailMessage message : entry.getValue()) {
                marks = message.getOperations();
                if (!marks.isEmpty()) {
                    if (optList == null) {
                        optList = new ArrayList<Operation>();
                        ops.put(entry.getKey(), optList);
                    }

                    if (Logger2.DEBUG) {
                        for (Operation.MarkOperation markOperation : marks) {
                            Logger2.log(Logger2.LogCategory.LOG, "opt: " + markOperation.toString());
                        }
                    }

                    optList.addAll(marks);
                }
                // Each message adds at most one FOLLOWUP operation, on top of any number of mark
                // operations.
                opt = message.findOperation(OperationType.FOLLOWUP);
                if (opt != null) {
                    if (optList == null) {
                        optList = new ArrayList<Operation>();
                        ops.put(entry.getKey(), optList);
                    }
                    optList.add(opt);
                }
            }
        }

        return ops;
    }

    private void upSyncMoves() throws BaseMailException, EasException2.EasParseException, UnsupportedEncodingException {
        List<Operation.MoveOperation> moves = collectMoves();
        if(moves.isEmpty()) {
            return;
        }

        EasClient easClient = (EasClient)getTransport();

        // i advances by 999 only after a batch succeeds; for 2500 moves the batches cover 0–998,
        // 999–1997 and 1998–2499. subList is a view, so a batch shares its elements with moves.
        for(int i = 0 ; i < moves.size() ; ) {
            int k = 999;
            List<Operation.MoveOperation> subMoves = moves.subList(i, Math.min(i + k, moves.size()));
            try {
                moveBatch(easClient, subMoves);
                i += k;
            } catch(NonRetryableException e) {
                for(; i < moves.size() ; ++i) {
                    moves.get(i).giveUp();
                }

                throw e;
            } catch(BaseMailException e) {
                for(; i < moves.size() ; ++i) {
                    moves.get(i).retryOrGiveUp();
                }

                throw e;
            } catch (IOException e) {
                for(; i < moves.size() ; ++i) {
                    moves.get(i).retryOrGiveUp();
                }

                throw e;
            } catch (Exception e) {
                for(; i < moves.size() ; ++i) {
                    moves.get(i).retryOrGiveUp();
                }

                throw new BaseMailException(e);
            }
        }
    }

    private void moveBatch(EasClient easClient, List<Operation.MoveOperation> moves) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        // All moves of the batch go out in one request, and the reply is keyed by each message's
        // current server id.
        Map<String, MoveResult> response = easClient.moveItems(toMoveRequests(moves));

        for(Operation.MoveOperation move : moves) {
            MoveResult result = response.get(move.getMessageServerId());
            // A move with no entry in the reply goes to retryOrGiveUp.
            if(result == null) {
                move.retryOrGiveUp();
                continue;
            }

            SyncResult2 moveResult = toMoveResult(result.getStatus(), move.getMailbox());
            switch (moveResult) {
                case SUCCESS:
                {
                    // The dispatch, the new server id, flag 524288 and, when the message has
                    // attachments, flag 16384 are set within one unit of work that is committed in
                    // finally.
                    UnitOfWork.begin();
                    try {
                        move.dispatch();
                        String serverId = result.getNewServerId();
                        MailMessage message = move.getCallback();
                        message.setServerId(serverId);
                        move.getCallback().addFlag(524288);
                        if (message.hasAttachments()) {
                            if (Logger2.DEBUG) {
                                Logger2.verbose("EasEmailUpSyncJob", "try to move a message %s with attachments, mark it as attachment stale");
                            }
                            move.getCallback().addFlag(16384);
                        }
                    } finally {
                        UnitOfWork.current().commit();
                    }
                    break;
                }
                case FAIL_UNDO:
                    move.giveUp();
                    break;
                case FAIL_RETRY:
                    move.retryOrGiveUp();
                    break;
                default:
                    Logger2.e("EasEmailUpSyncJob", "invalid operation result");
                    move.retryOrGiveUp();
            }
        }
    }

    /**
     * Collects at most one MOVE operation per message, in the iteration order of the account's
     * mailbox map; that order sets how batches are formed and where a failure starts applying.
     */
    private List<Operation.MoveOperation> collectMoves() {
        List<Operation.MoveOperation> moves = new ArrayList<Operation.MoveOperation>();
        Set<Map.Entry<Mailbox, Collection<MailMessage>>> allMessage = getAccount().getMessagesByMailbox().entrySet();

        for(Map.Entry<Mailbox, Collection<MailMessage>> entry : allMessage) {
            for(MailMessage message : entry.getValue()) {
                Operation.MoveOperation move = (Operation.MoveOperation)message.findOperation(OperationType.MOVE);
                if(move != null) {
                    if(Logger2.DEBUG) {
                        Logger2.log(Logger2.LogCategory.LOG, "opt: " + move.toString());
                    }
                    moves.add(move);
                }
            }
        }

        return moves;
    }

    /**
     * One request entry per move, in list order.
     */
    private List<MailboxInfo2> toMoveRequests(List<Operation.MoveOperation> moves) {
        List<MailboxInfo2> requests = new ArrayList<MailboxInfo2>();

        for(Operation move : moves) {
            requests.add(move.toSyncRequest());
        }
        
        return requests;
    }

    /**
     * SOURCE_DESTINATION_SAME counts as success. INVALID_SOURCE marks the mailbox stale and
     * NO_DESTINATION_FOLDER records a folder error, and both give the move up; only LOCKED and
     * unknown statuses lead to a retry.
     */
    private SyncResult2 toMoveResult(MoveResult.MoveStatus status, Mailbox mailbox) {
        if(Logger2.DEBUG && status != MoveResult.MoveStatus.SUCCESS) {
            Logger2.d("EasEmailUpSyncJob", "move fail, status:" + status.getCode());
        }
        
        switch (status) {
            case INVALID_SOURCE:
                if(mailbox != null) {
                    staleMailboxes.add(mailbox);
                }
                return SyncResult2.FAIL_UNDO;
            case SOURCE_DESTINATION_SAME:
            case SUCCESS:
                return SyncResult2.SUCCESS;
            case NO_DESTINATION_FOLDER:
                folderError = new MailboxStatus(status.getCode(), "The source or destination folder is not found when move");
                return SyncResult2.FAIL_UNDO;
            case INTERNAL_ERROR:
                return SyncResult2.FAIL_UNDO;
            case LOCKED:
                return SyncResult2.FAIL_RETRY;
            default:
                Logger2.e("EasEmailUpSyncJob", "invalid move status: " + status);
                return SyncResult2.FAIL_RETRY;
        }
    }

    /**
     * Used when a whole batch throws: every operation it held, across all of its mailboxes, goes
     * to retryOrGiveUp.
     */
    private void failAllOperations(Map<Mailbox, List<Operation>> opt) {
        for(List<Operation> opts : opt.values()) {
            for(Operation o : opts) {
                o.retryOrGiveUp();
            }
        }
    }

    /**
     * The cast to T is erased at runtime, so the original throwable is thrown as is, while at the
     * call site T is inferred as RuntimeException and no throws clause is required. The return
     * type only lets callers write throw sneakyThrow(t); the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds one list of operations per mailbox; toRequests builds one MailboxParams entry per
     * mailbox.
     */
    private class MessageBatch {
        /**
         * Keyed by each operation's own mailbox; upSyncFlags and upSyncBatch read it directly to
         * match responses and to fail the operations of a batch.
         */
        private Map<Mailbox, List<Operation>> opsByMailbox = new HashMap<Mailbox, List<Operation>>();

        public void addOperation(Operation opt) {
            List<Operation> operations = opsByMailbox.get(opt.getMailbox());
            if(operations == null) {
                operations = new ArrayList<Operation>();
                opsByMailbox.put(opt.getMailbox(), operations);
            }
            operations.add(opt);
        }

        /**
         * Each mailbox yields one MailboxParams key, built from its entity, mapped to the
         * toSyncRequest of each of its operations in insertion order.
         */
        public Map<MailboxParams, List<MailboxInfo2>> toRequests() {
            Map<MailboxParams, List<MailboxInfo2>> requests = new HashMap<MailboxParams, List<MailboxInfo2>>();
            for(Map.Entry<Mailbox, List<Operation>> entry : opsByMailbox.entrySet()) {
                MailboxParams commandParams = new MailboxParams(entry.getKey().toEntity());
                List<MailboxInfo2> mailboxInfo2List = new ArrayList<MailboxInfo2>();
                requests.put(commandParams, mailboxInfo2List);

                for(Operation operation : entry.getValue()){
                    mailboxInfo2List.add(operation.toSyncRequest());
                }
            }
            return requests;
        }

        public void clear() {
            opsByMailbox.clear();
        }
    }

    /**
     * Outcomes that every status maps to. Callers dispatch on SUCCESS, call giveUp on FAIL_UNDO,
     * and call retryOrGiveUp on FAIL_RETRY and on any unexpected value.
     */
    private enum SyncResult2 {
        SUCCESS,
        FAIL_UNDO,
        FAIL_RETRY,
    }
}

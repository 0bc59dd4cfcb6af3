/*
 * Pushes an account's queued mail changes to the server over EAS and settles each change by the
 * status the server returns. doUpSync runs two phases in order: non-move operations (the code
 * handles delete, mark-read and mark-star) are grouped by mailbox and sent as up-sync requests of
 * up to 199 operations, then moves are sent as move requests of up to 999. Every server status is
 * mapped to one of three outcomes, which lead to applyLocal, syncToServer or process on the
 * operation. Folder-list problems seen in either phase are stored in a shared field and thrown
 * only after both phases have finished.
 */
package com.eldaren.email.job.eas;

import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.commandstatus.BadSyncKeyException;
import com.eldaren.email.exchange.eas.commandstatus.EasStaleFolderListException;
import com.eldaren.email.exchange.eas.itemsync.MoveResult;
import com.eldaren.email.exchange.eas.itemsync.SyncCommand.SyncParams;
import com.eldaren.email.exchange.eas.itemsync.SyncStatus;
import com.eldaren.email.exchange.eas.itemsync.UpSyncResult;
import com.eldaren.email.job.AbsEmailUpSyncJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.model.Operation;
import com.eldaren.email.model.Operator;
import com.eldaren.email.protocol.data.OperationData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasEmailUpSyncJob extends AbsEmailUpSyncJob {
    private static final String TAG = EasEmailUpSyncJob.class.getSimpleName();
    /**
     * Set by resolveSyncStatus or resolveMoveStatus when a status reports a stale folder list; a
     * later such status replaces an earlier one. Nothing is thrown at that point: doUpSync throws
     * it once both phases have run.
     */
    private EasStaleFolderListException staleFolderException = null;

    public EasEmailUpSyncJob(Account account) {
        super(account);
    }

    @Override
    protected void doUpSync() throws EmailException, IOException {
        // Either source may hold work. Pending operations feed only the non-move phase, while the
        // messages returned by markPersisted supply both flag operations and move operations.
        if(!getAccount().getPendingOperations().isEmpty() || !getAccount().markPersisted().isEmpty()){
            // An EmailException or IOException thrown by the non-move phase stops this pass before
            // the move phase runs.
            syncNonMoveOperations();
            syncMoveOperations();

            // A stale-folder status aborts neither phase, so by the time it is thrown here every
            // collected operation has already been applied, undone or queued again.
            if(null != staleFolderException){
                throw staleFolderException;
            }
        }
    }

    private void syncNonMoveOperations() throws EmailException, IOException {
        // The map groups operations by mailbox, but a batch boundary can still split one mailbox's
        // list across two requests.
        Map<Mailbox, List<Operation>> optByKey = collectOperations();
        if(optByKey.isEmpty()){
            return;
        }

        // Only the first batch failure is kept. It is rethrown after the loop, so the loop can
        // keep walking and hand every later operation to process instead of sending it.
        EmailException emailException = null;
        IOException ioException = null;

        JadeEasClient client = (JadeEasClient)getClient();
        // One params object is reused for every batch. It is cleared after each full batch, so it
        // only ever holds operations that have not been sent yet.
        NonMoveParams params = new NonMoveParams();
        int operationCount = 0;
        boolean encounterError = false;
        // Operations are sent in batches; once a batch fails, the remaining operations are left for retry.
        for(Map.Entry<Mailbox, List<Operation>> entry : optByKey.entrySet()){
            for(Operation opt : entry.getValue()){
                if(!encounterError){
                    params.addOperation(opt);
                    ++operationCount;
                    // Batches hold 199 operations. For example, 450 operations go out as 199 and
                    // 199 here, and the final 52 are sent after the loop.
                    if(operationCount >= 199){
                        try {
                            sendNonMoveRequest(client, params);
                        } catch (EmailException e) {
                            emailException = e;
                            retryOperations(params.operationsByMailbox);
                            encounterError = true;
                        } catch (IOException e) {
                            ioException = e;
                            retryOperations(params.operationsByMailbox);
                            encounterError = true;
                        } catch(Exception e){
                            emailException = new EmailException(e);
                            retryOperations(params.operationsByMailbox);
                            encounterError = true;
                        }
                        // The batch is cleared whether or not the send failed, so the final
                        // request below never resends a failed batch.
                        params.clear();
                        operationCount = 0;
                    }
                }else{
                    // After a failure, operations are no longer added to params. Params stays
                    // empty, so the final send builds an empty request and makes no network call.
                    opt.process();
                }
            }
        }

        // Sends the tail batch. If nothing is left, buildSyncRequest returns an empty map and
        // nothing is sent.
        try {
            sendNonMoveRequest(client, params);
        } catch (EmailException e) {
            retryOperations(params.operationsByMailbox);
            throw e;
        } catch (IOException e) {
            retryOperations(params.operationsByMailbox);
            throw e;
        } catch(Exception e){
            retryOperations(params.operationsByMailbox);
            throw new EmailException(e);
        }

        // At most one of these two is set, because sending stops after the first failed batch.
        if(null != emailException){
            throw emailException;
        }

        if(null != ioException){
            throw ioException;
        }
    }

    /**
     * Sends one batch and settles each of its operations. The collection status is resolved
     * together with its mailbox, so an invalid sync key can reset that mailbox. Per-item statuses
     * are resolved without a mailbox.
     */
    private void sendNonMoveRequest(JadeEasClient client, NonMoveParams params) throws BadSyncKeyException, EasStaleFolderListException, IOException {
        Map<SyncParams, List<OperationData>> syncRequest = params.buildSyncRequest();
        if(!syncRequest.isEmpty()){
            UpSyncResult result = client.emailUpSync(syncRequest);
            for(Map.Entry<Mailbox, List<Operation>> entry : params.operationsByMailbox.entrySet()){
                Mailbox mailbox = entry.getKey();
                // Results are matched to mailboxes by server id. A mailbox missing from the
                // response takes the else branch, where all of its operations are applied locally.
                UpSyncResult.CollectionUpSyncResult collectionUpSyncResult = result.getCollectionResults().get(mailbox.getServerId());
                if(collectionUpSyncResult != null){
                    OperationResult operationResult = resolveSyncStatus(collectionUpSyncResult.getStatus(), mailbox);
                    switch (operationResult) {
                        case SUCCESS:{
                            // The collection succeeded, so each operation is settled by its own
                            // item status whenever the server sent one.
                            for(Operation opt : entry.getValue()){
                                SyncStatus tmpStatus = null;
                                switch (opt.getOperator()){
                                    case DELETE:
                                        // Item statuses are looked up by the operation's detail:
                                        // in the delete responses or in the change responses,
                                        // depending on the operator.
                                        tmpStatus = collectionUpSyncResult.getDeleteResponses().get(opt.getDetail());
                                        break;
                                    case MARK_READ:
                                    case MARK_STAR:
                                        tmpStatus = collectionUpSyncResult.getChangeResponses().get(opt.getDetail());
                                        break;
                                    default:
                                        // An unexpected operator leaves tmpStatus null, so the
                                        // operation still reaches applyLocal below.
                                        LogUtils.e(TAG, "invalid operation, opt: " + opt);
                                }

                                // When the server sent no item status, the operation is treated as
                                // succeeded.
                                if(tmpStatus == null){
                                    opt.applyLocal();
                                }else{
                                    OperationResult tmpResult = resolveSyncStatus(tmpStatus, null);
                                    switch (tmpResult) {
                                        case SUCCESS:
                                            opt.applyLocal();
                                            break;
                                        case FAIL_UNDO:
                                            opt.syncToServer();
                                            break;
                                        case FAIL_RETRY:
                                            opt.process();
                                            break;
                                        default:
                                            LogUtils.fatal(TAG, "invalid operation result");
                                            opt.process();
                                    }
                                }
                            }

                            break;
                        }
                        // A collection-level failure settles every operation of the mailbox the
                        // same way, without looking at item statuses.
                        case FAIL_UNDO:{
                            for(Operation opt : entry.getValue()){
                                opt.syncToServer();
                            }

                            break;
                        }
                        case FAIL_RETRY:{
                            for(Operation opt : entry.getValue()){
                                opt.process();
                            }
                            break;
                        }
                        default:{
                            LogUtils.fatal(TAG, "invalid operation result");
                            for(Operation opt : entry.getValue()){
                                opt.process();
                            }
                            break;
                        }
                    }

                    // The response's sync key is stored after every outcome, failures included,
                    // and the next request for this mailbox is built with it.
                    mailbox.setSyncKey(collectionUpSyncResult.getSyncKey());
                }else{
                    for(Operation opt : entry.getValue()){
                        opt.applyLocal();
                    }
                }
            }
        }
    }

    /**
     * Maps an EAS sync status to an outcome. The mailbox is non-null only for collection-level
     * statuses, where it is used for logging and for the invalid-sync-key reset.
     */
    private OperationResult resolveSyncStatus(SyncStatus syncStatus, Mailbox mailbox){
        // Failures are logged only when debug logging is on; the mapping below does not depend on
        // it.
        if(LogUtils.DEBUG_ENABLED && syncStatus != SyncStatus.SUCCESS){
            if(mailbox != null){
                LogUtils.e(TAG, "mailbox: %s, up sync fail, status:" + syncStatus.getCode(), mailbox.getFolderPath());
            }else{
                LogUtils.e(TAG, "up sync fail, status:" + syncStatus.getCode());
            }
        }

        OperationResult result;
        switch (syncStatus){
            case SUCCESS:
                result = OperationResult.SUCCESS;
                break;
            case RETRY:
            case SERVER_ERROR:
            case COMMON_ERROR:
                result = OperationResult.FAIL_RETRY;
                break;
            case PROTOCOL_ERROR:
            case CONVERSION_ERROR:
            case CONFLICT:
            case OUT_OF_SPACE:
            case PARTIAL_REQUEST:
            case INVALID_WAIT:
            case TOO_MANY_COLLECTIONS:
                result = OperationResult.FAIL_UNDO;
                break;
            case OBJECT_NOT_FOUND:
            case STALE_FOLDER_HIERARCHY:
                // The status is only recorded here, and the operation is undone right away.
                // doUpSync throws the exception after both phases end.
                this.staleFolderException = new EasStaleFolderListException(syncStatus.getCode());
                result = OperationResult.FAIL_UNDO;
                break;
            // The mailbox reset applies only to a collection-level status, where a mailbox is
            // passed. It sets the sync key to "0", sets every message's size limit to 524288 and hides
            // the mailbox.
            case INVALID_SYNCKEY:
                if(null != mailbox){
                    mailbox.setSyncKey("0");
                    for(Message message : mailbox.getMessages()){
                        message.setSizeLimit(524288);
                    }
                    mailbox.setVisible(false);
                }
                result = OperationResult.FAIL_UNDO;
                break;
            // An unknown status is retried rather than undone.
            default:
                LogUtils.fatal(TAG, "invalid sync status: " + syncStatus);
                result = OperationResult.FAIL_RETRY;
        }

        return result;
    }

    /**
     * Groups work by mailbox. Pending operations go under their origin mailbox, while flag
     * operations go under the mailbox key that markPersisted returned for their message.
     */
    private Map<Mailbox, List<Operation>> collectOperations(){
        Map<Mailbox, List<Operation>> optByKey = new HashMap<>();
        for(Operation operation : getAccount().getPendingOperations()){
            List<Operation> list = optByKey.get(operation.getOriginMailbox());
            if(null == list){
                list = new ArrayList<>();
                optByKey.put(operation.getOriginMailbox(), list);
            }
            if(LogUtils.DEBUG_ENABLED){
                LogUtils.debugCategory(LogCategory.LOG, "opt: " + operation.toString());
            }
            list.add(operation);
        }

        Map<Mailbox, Collection<Message>> messgaeWithFlags =  getAccount().markPersisted();
        for(Map.Entry<Mailbox, Collection<Message>> entry : messgaeWithFlags.entrySet()){
            // The list is looked up once per mailbox and created only when needed, so a mailbox
            // whose messages carry no flag operations adds no entry.
            List<Operation> list = optByKey.get(entry.getKey());
            for(Message message : entry.getValue()){
                Collection<Operation.FLagOperation> collection = message.getFlagOperations();
                if(!collection.isEmpty()){
                    if(list == null){
                        list = new ArrayList<>();
                        optByKey.put(entry.getKey(), list);
                    }
                    if(LogUtils.DEBUG_ENABLED){
                        for(Operation.FLagOperation opt : collection){
                            LogUtils.debugCategory(LogCategory.LOG, "opt: " + opt.toString());
                        }
                    }
                    list.addAll(collection);
                }
            }
        }

        return optByKey;
    }

    /**
     * Sends moves in slices of 999, taken as subList views of one list. For example, 2500 moves
     * give the slices [0,999), [999,1998) and [1998,2500).
     */
    private void syncMoveOperations() throws EmailException, IOException {
        List<Operation.MoveOperation> optList = collectMoveOperations();
        if(optList.isEmpty()){
            return;
        }

        JadeEasClient client = (JadeEasClient)getClient();
        int startPos = 0;
        int step = 999;
        int endPos = startPos + step;
        while(startPos < optList.size()){
            // Math.min keeps the last slice inside the list size.
            List<Operation.MoveOperation> tmpList = optList.subList(startPos, Math.min(endPos, optList.size()));
            try {
                sendMoveRequest(client, tmpList);
            } catch (EmailException e) {
                // On failure, every move from the start of the failed slice to the end of the list
                // is passed to process, and then the error is rethrown. Slices sent earlier keep
                // their settled state.
                while(startPos < optList.size()){
                    optList.get(startPos).process();
                    ++startPos;
                }
                throw e;
            } catch (IOException e) {
                while(startPos < optList.size()){
                    optList.get(startPos).process();
                    ++startPos;
                }
                throw e;
            } catch(Exception e){
                while(startPos < optList.size()){
                    optList.get(startPos).process();
                    ++startPos;
                }
                throw new EmailException(e);
            }

            // startPos and endPos advance together, so each slice spans exactly step items before
            // the size cap.
            startPos += step;
            endPos += step;
        }
    }

    /**
     * Matches each move to its result by the operation's detail. A move the server did not answer
     * is passed to process.
     */
    private void sendMoveRequest(JadeEasClient client, List<Operation.MoveOperation> moveOperationList) throws EmailException, IOException {
        Map<String, MoveResult> moveResults = client.moveItems(toOperationData(moveOperationList));
        for(Operation.MoveOperation opt : moveOperationList){
            MoveResult result = moveResults.get(opt.getDetail());
            if(null != result){
                OperationResult optResult = resolveMoveStatus(result.getStatus());
                switch (optResult){
                    case SUCCESS:
                        opt.applyLocal();
                        String newServerId = result.getNewServerId();
                        Message message = opt.getMessage();
                        // The server's new id for the moved item replaces the message's old server
                        // id.
                        message.setServerId(newServerId);
                        if(opt.getTargetMailbox().isUnassigned()){
                            if(LogUtils.DEBUG_ENABLED){
                                LogUtils.debug(TAG, "target mailbox is initial sync when move");
                            }
                            opt.getMessage().setSizeLimit(524288);
                        }
                        // Both size-limit changes run in order. A forwarded message moved into an
                        // unassigned mailbox therefore ends with 16384, the later value.
                        if(message.isForwarded()){
                            if(LogUtils.DEBUG_ENABLED){
                                LogUtils.debug(TAG, "try to move a message %s with attachments, mark it as attachment stale");
                            }
                            opt.getMessage().setSizeLimit(16384);
                        }
                        break;
                    case FAIL_UNDO:
                        opt.syncToServer();
                        break;
                    case FAIL_RETRY:
                        opt.process();
                        break;
                    default:
                        LogUtils.fatal(TAG, "invalid operation result");
                        opt.process();
                }
            }else{
                opt.process();
            }
        }
    }

    /**
     * Takes the MOVE operation from each message returned by markPersisted. The cast expects
     * takeOperation(Operator.MOVE) to return a MoveOperation or null, and null results are
     * skipped.
     */
    private List<Operation.MoveOperation> collectMoveOperations(){
        List<Operation.MoveOperation> optList = new ArrayList<>();
        Map<Mailbox, Collection<Message>> messgaeWithFlags =  getAccount().markPersisted();
        for(Map.Entry<Mailbox, Collection<Message>> entry : messgaeWithFlags.entrySet()){
            for(Message message : entry.getValue()){
                Operation.MoveOperation opt = (Operation.MoveOperation) message.takeOperation(Operator.MOVE);
                if(null != opt){
                    if(LogUtils.DEBUG_ENABLED){
                        LogUtils.debugCategory(LogCategory.LOG, "opt: " + opt.toString());
                    }
                    optList.add(opt);
                }
            }
        }

        return optList;
    }

    /**
     * List order is kept, though results are matched back by detail rather than by position.
     */
    private List<OperationData> toOperationData(final List<Operation.MoveOperation> operationList){
        List<OperationData> dataList = new ArrayList<>();
        for(Operation operation : operationList){
            dataList.add(operation.toData());
        }

        return dataList;
    }

    /**
     * Maps a move status to an outcome. SOURCE_DESTINATION_SAME is settled like a success.
     * INVALID_SOURCE and NO_DESTINATION_FOLDER also record the stale-folder exception.
     */
    private OperationResult resolveMoveStatus(MoveResult.MoveItemsStatus moveStatus){
        if(LogUtils.DEBUG_ENABLED && moveStatus != MoveResult.MoveItemsStatus.SUCCESS){
            LogUtils.e(TAG, "move fail, status:" + moveStatus.getCode());
        }

        OperationResult result;
        switch (moveStatus){
            case SUCCESS:
            case SOURCE_DESTINATION_SAME:
                result = OperationResult.SUCCESS;
                break;
            case INVALID_SOURCE:
            case NO_DESTINATION_FOLDER:
                this.staleFolderException = new EasStaleFolderListException(moveStatus.getCode());
                result = OperationResult.FAIL_UNDO;
                break;
            case INTERNAL_ERROR:
                result = OperationResult.FAIL_UNDO;
                break;
            case LOCKED:
            case COMMON_ERROR:
                result = OperationResult.FAIL_RETRY;
                break;
            default:
                LogUtils.fatal(TAG, "invalid move status: " + moveStatus);
                result = OperationResult.FAIL_RETRY;
                break;
        }

        return result;
    }

    /**
     * Passes every operation of a batch to process. Used when a whole request failed, so no
     * operation in it gets a server status.
     */
    private void retryOperations(final Map<Mailbox, List<Operation>> operationsByMailbox){
        for(List<Operation> operationList : operationsByMailbox.values()){
            for(Operation operation : operationList){
                operation.process();
            }
        }
    }

    /**
     * In every caller in this class, SUCCESS leads to applyLocal, FAIL_UNDO to syncToServer and
     * FAIL_RETRY to process.
     */
    enum OperationResult{
        SUCCESS, FAIL_UNDO, FAIL_RETRY
    }

    /**
     * Holds one batch of non-move operations, keyed by origin mailbox. syncNonMoveOperations
     * reuses one instance and clears it after each full batch.
     */
    class NonMoveParams{
        /**
         * The job reads this map directly to settle or retry exactly the operations of the current
         * batch.
         */
        Map<Mailbox, List<Operation>> operationsByMailbox;

        public NonMoveParams(){
            this.operationsByMailbox = new HashMap<>();
        }

        public void addOperation(Operation operation){
            List<Operation> list = operationsByMailbox.get(operation.getOriginMailbox());
            if(null == list){
                list = new ArrayList<>();
                operationsByMailbox.put(operation.getOriginMailbox(), list);
            }
            list.add(operation);
        }

        /**
         * Builds one SyncParams per mailbox from the mailbox's data and pairs it with its
         * operations' data in insertion order. An empty params object gives an empty map.
         */
        public Map<SyncParams, List<OperationData>> buildSyncRequest(){
            Map<SyncParams, List<OperationData>> syncRequest = new HashMap<>();
            for(Map.Entry<Mailbox, List<Operation>> entry : operationsByMailbox.entrySet()){
                SyncParams syncParams = new SyncParams(entry.getKey().toData());
                List<OperationData> dataList = new ArrayList<>();
                syncRequest.put(syncParams, dataList);
                for(Operation operation : entry.getValue()){
                    dataList.add(operation.toData());
                }
            }

            return syncRequest;
        }

        public void clear(){
            operationsByMailbox.clear();
        }
    }
}

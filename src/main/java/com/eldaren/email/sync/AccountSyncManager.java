/*
 * Loads what a MailMessage still needs before its task can go on: the attachments listed in its
 * send request and, when needed, the full body of its source message. syncMailboxes registers one
 * listener per attachment that is not yet downloaded. It also registers at most one listener on
 * the source message and asks for that message's full body. The listeners report back through
 * onMessageResult and onAccountResult. On SUCCESS the task is handed back to the account's syncer;
 * FAIL or CANCEL removes it and unregisters every listener. The listener map and accountListener
 * are shared state, read and changed only inside the synchronized methods.
 */
package com.eldaren.email.sync;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.sync.model.Recipient;
import com.eldaren.email.task.BaseTaskListener;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.send.SendMailRequest;
import com.eldaren.email.send.dto.MessageDetail;

import java.util.HashMap;
import java.util.Map;

public class AccountSyncManager {
    private final MailMessage account;
    /**
     * One listener per attachment being waited on. An entry is removed when that attachment
     * succeeds, and the whole map is cleared on FAIL or CANCEL.
     */
    private final Map<Attachment, MessageTaskListener> listenersByMessage = new HashMap<Attachment, MessageTaskListener>();
    /**
     * Non-null while a full-body request on the source message is outstanding. syncMailboxes
     * returns early while it is set, and clearAll resets it so a later call can ask again.
     */
    private AccountTaskListener accountListener = null;
    /**
     * The waiting task: it gets a FAIL result, is cancelled, or is passed to the account's syncer
     * with refreshJob or removeJob.
     */
    private Task taskQueue;

    public AccountSyncManager(MailMessage account, Task task){
        this.account = account;
        this.taskQueue = task;
    }

    public boolean isSyncable() {
        return account.hasAllAttachmentsLoaded();
    }

    public synchronized void syncMailboxes(){
        SendMailRequest request = account.createSendRequest(true);
        // Attachments not found on the account, already downloaded or already in the map are
        // skipped. Calling this twice therefore never puts a second listener on the same
        // attachment.
        for(MessageDetail dto : request.getAttachments()){
            Attachment message = account.findAttachmentById(dto.getItemId());
            if(message == null || message.isDownloaded() || listenersByMessage.containsKey(message)){
                continue;
            }
            MessageTaskListener listener = new MessageTaskListener(this, message);
            listenersByMessage.put(message, listener);
            message.addListener(listener);
            // The listener is stored and registered before the attachment is marked pending.
            message.setPending(true);
        }

        // No body request is made when there is no source message, when the request saves to sent,
        // or when the source is already loaded.
        if(((MailMessage) account.getSourceMessage()) == null
                || request.isSaveToSent()
                || ((MailMessage) account.getSourceMessage()).isLoaded()){
            return;
        }

        // A source message without a server id is left alone, because there is nothing to request
        // it by.
        if(TextUtils2.isEmpty(((MailMessage) account.getSourceMessage()).getServerId())){
            return;
        }

        if(accountListener != null){
            return; //duplicate task request;
        }

        // The field is set before requestFullBody, so any later syncMailboxes call stops at the
        // duplicate check above.
        accountListener = new AccountTaskListener(this, account);
        ((MailMessage) account.getSourceMessage()).addTaskListener(accountListener);
        ((MailMessage) account.getSourceMessage()).requestFullBody(true);
    }

    /**
     * SUCCESS drops only that attachment's entry and calls attachTask, so refreshJob runs once per
     * finished attachment and not only after the last one. FAIL copies the result onto the task.
     * CANCEL casts the task to SendJob and cancels its pending send. After FAIL or CANCEL the task
     * is taken off the syncer and every listener is detached.
     */
    synchronized void onMessageResult(Task.TaskResult result, Attachment message){
        switch (result.getType()) {
            case SUCCESS:
                listenersByMessage.remove(message);
                attachTask();
                break;
            case FAIL:
                taskQueue.setResult(result);
                detachTask();
                clearAll();
                break;
            case CANCEL:
                ((SendJob)taskQueue).cancelPendingSend();
                detachTask();
                clearAll();
                break;
        }
    }

    synchronized void onAccountResult(Task.TaskResult result){
        switch (result.getType()) {
            case SUCCESS:
                // The source message's recipient display name and nickname are copied onto the
                // account's recipient, but only when both recipients exist.
                if(((MailMessage) account.getSourceMessage()) != null){
                    Recipient receiver = account.getRecipient();
                    Recipient sender = ((MailMessage) account.getSourceMessage()).getRecipient();
                    if(receiver != null && sender != null){
                        receiver.setDisplayName(sender.getDisplayName());
                        receiver.setNickname(sender.getNickname());
                    }
                }
                attachTask();
                break;
            case FAIL:
                taskQueue.setResult(result);
                detachTask();
                clearAll();
                break;
            case CANCEL:
                // Here the task itself is cancelled, unlike the attachment CANCEL path, which
                // calls cancelPendingSend.
                taskQueue.cancel();
                detachTask();
                clearAll();
                break;
        }
    }

    private void attachTask(){
        account.getSyncer().refreshJob(taskQueue);
    }

    private void detachTask(){
        account.getSyncer().removeJob(taskQueue);
    }

    /**
     * Unregisters each attachment listener, empties the map, detaches the account listener from
     * the source message if that message still exists, and nulls the field.
     */
    private void clearAll(){
        for(MessageTaskListener listener : listenersByMessage.values()){
            listener.unregister();
        }
        listenersByMessage.clear();
        if(accountListener != null){
            MailMessage source = (MailMessage) account.getSourceMessage();
            if(source != null){
                source.removeTaskListener(accountListener);
            }
            accountListener = null;
        }
    }

    private class AccountTaskListener extends BaseTaskListener{
        private AccountSyncManager owner;
        private MailMessage ownerAccount;

        AccountTaskListener(AccountSyncManager owner, MailMessage ownerAccount){
            this.owner = owner;
            this.ownerAccount = ownerAccount;
        }

        @Override
        public void onRetryChanged(boolean doRetry) {}

        @Override
        public void onAdded() {}

        @Override
        public void onProgress(long total, long progress) {}

        @Override
        public void onStarted() {}

        /**
         * The owner handles the result before this listener removes itself from the source
         * message.
         */
        @Override
        public void onFinished(Task.TaskResult result) {
            owner.onAccountResult(result);
            MailMessage source = (MailMessage) ownerAccount.getSourceMessage();
            if(source != null){
                source.removeTaskListener(this);
            }
        }

    }

    private class MessageTaskListener implements TaskListener{
        private AccountSyncManager owner;
        private Attachment message;

        MessageTaskListener(AccountSyncManager owner, Attachment message){
            this.owner = owner;
            this.message = message;
        }

        @Override
        public void onRetryChanged(Task task, boolean doRetry) {}

        @Override
        public void onAdded(Task task) {}

        @Override
        public void onProgress(Task task, long total, long progress) {}

        @Override
        public void onStarted(Task task) {}

        /**
         * The attachment listener reports first and then unregisters itself. The owner has already
         * dropped its map entry on SUCCESS, or cleared the map on FAIL or CANCEL.
         */
        @Override
        public void onFinished(Task task, Task.TaskResult result) {
            owner.onMessageResult(result, message);
            unregister();
        }

        @Override
        public void onReady(Task task) {}

        @Override
        public void onRemoved(Task task) {}

        /**
         * Only detaches from the attachment; the owner's map is left to the owner.
         */
        void unregister(){
            message.removeListener(this);
        }
    }

}

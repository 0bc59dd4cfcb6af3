/*
 * Pushes local task changes for one task mailbox to an EAS server and applies the per-item
 * results. It runs only when the mailbox holds a non-initial sync key, its sync window still
 * matches the one seen at construction, and task sync is on for the account. The server's response
 * for this mailbox is looked up by the mailbox subject. Successful adds get their server ids,
 * successful changes are marked clean, deletes are passed to the mailbox, and the returned sync
 * key is stored. An invalid sync key makes the job commit local tasks and reset the key to "0".
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.sync.changes.ChangeSet;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Task;
import com.eldaren.email.model.TaskMailbox;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.EasException2;
import com.eldaren.email.eas.command.ItemStatus;
import com.eldaren.email.eas.command.ItemOperations.ItemOperationResponse;
import com.eldaren.email.eas.command.ItemOperations.ItemOperationResult;
import com.eldaren.email.eas.task.TasksUpSyncCommand;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.status.PolicyStatus;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.AccountConfig;
import com.eldaren.email.sync.AccountStatusChecker;
import com.eldaren.email.sync.MailboxJob;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class EasTasksUpSyncJob extends MailboxJob {
    private final AccountStatusChecker retryGate;
    private final int syncType;

    public EasTasksUpSyncJob(Mailbox mailbox) {
        super(mailbox);
        retryGate = new AccountStatusChecker(getAccount());
        syncType = mailbox.getSyncWindow();
    }

    @Override
    protected boolean doMailboxWork() throws EasStatusException, EasException2.EasParseException, StoreException, UnsupportedEncodingException {
        if (getMailbox().isSyncKeyInitial() || getMailbox().getSyncWindow() != syncType) {
            return true;
        }

        if(!getAccount().isSyncTask()) {
            return true;
        }

        boolean resetMailbox = false;
        EasClient easClient = (EasClient) getTransport();

        try {
            upSyncTasks(easClient);
        } catch (PolicyStatus e) {
            resetMailbox = true;
            Logger2.warn("EasTasksUpSyncJob", "Sync key is invalid when up sync task(mailbox: %s, account: %s)",
                    getMailbox().getSubject(), getAccount().getEmailAddress());
        }

        if (resetMailbox) {
            ((TaskMailbox) getMailbox()).commitAll();
            getMailbox().setSyncKey("0");
        }

        return true;
    }

    @Override
    protected boolean isRunnable() {
        return retryGate.needsSync();
    }

    @Override
    protected boolean isRunnableNow() {
        return super.isRunnableNow() && retryGate.isNotLocalAccount();
    }

    private void upSyncTasks(EasClient easClient) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        TasksUpSyncCommand.FolderSpec folderSpec = new TasksUpSyncCommand.FolderSpec(getAccount().getEmailAddress(), getMailbox().toEntity());
        ChangeSet changeSet = getTaskSyncState();

        if (changeSet != null && changeSet.hasChanges()) {
            // The result is null when the response map has no entry under this mailbox's subject.
            // In that case neither the item results nor the sync key are applied.
            ItemOperationResponse response = easClient.sendTaskChanges(folderSpec, changeSet).getResponses().get(getMailbox().getSubject());
            if(response != null) {
                applyUpSyncResult(response, changeSet);
                getMailbox().setSyncKey(response.getSyncKey());
            }
        }
    }

    private void applyUpSyncResult(ItemOperationResponse changeResults, ChangeSet operations) {
        TaskMailbox taskMailbox = (TaskMailbox) getMailbox();
        Map<String, ItemOperationResult> adds = changeResults.getResults();
        for(Map.Entry<String, ItemOperationResult> entry: adds.entrySet()) {
            if(entry.getValue().getStatus() == ItemStatus.SUCCESS) {
                // Keys of the add results are decimal client task ids. Long.valueOf throws
                // NumberFormatException on any other key, which propagates and leaves the
                // remaining results and the sync key unapplied.
                long clientId = Long.valueOf(entry.getKey());
                String serverId = entry.getValue().getServerId();
                Task task = (Task) taskMailbox.getTaskById(clientId);
                if(task != null) {
                    task.updateServerId(serverId);
                }
            }
        }

        for(AccountConfig data: operations.getChanged()) {
            String serverId = data.getOutgoingServer();
            ItemStatus status = changeResults.getChangeStatuses().get(serverId);
            // A missing status counts as success. Only an explicit non-success status skips the
            // item, so that task is not marked clean.
            if(status != null && status != ItemStatus.SUCCESS) {
                continue;
            }

            Task task = (Task) taskMailbox.getTaskByServerId(serverId);
            if(task != null) {
                task.clearDirty();
            }
        }

        for(AccountConfig data: operations.getDeleted()) {
            String serverId = data.getOutgoingServer();
            ItemStatus status = changeResults.getDeleteStatuses().get(serverId);
            // Same rule as for changes: items with no status entry are handled like successes.
            if(status != null && status != ItemStatus.SUCCESS) {
                continue;
            }

            taskMailbox.hasName(serverId);
        }
    }

    private ChangeSet getTaskSyncState() {
        // When the key is initial an empty ChangeSet is used, so nothing is sent. doMailboxWork
        // already returns early in that case.
        return getMailbox().isSyncKeyInitial() ? new ChangeSet() : ((TaskMailbox) getMailbox()).getMaxSyncWindow();
    }
}

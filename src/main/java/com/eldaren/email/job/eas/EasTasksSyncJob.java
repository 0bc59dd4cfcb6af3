/*
 * Runs one tasks sync pass for a single mailbox over EAS: shouldRun gates background runs, then
 * performMailboxWork uploads local task changes and afterwards pulls server changes in a loop
 * until the server reports none. The mailbox's server id field holds the sync key throughout, and
 * it is set to "0" after tasksHelper.commit() whenever the key must start over. Each download
 * result is applied only while the mailbox still has the id captured at construction and the sync
 * start time stamped at the start of this run.
 */
package com.eldaren.email.job.eas;

import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.api.model.tasks.TasksLocalChange;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.commandstatus.BadSyncKeyException;
import com.eldaren.email.exchange.eas.commandstatus.EasStaleFolderListException;
import com.eldaren.email.exchange.eas.itemsync.SyncStatus;
import com.eldaren.email.exchange.eas.itemsync.UpSyncResult;
import com.eldaren.email.exchange.eas.itemsync.UpSyncResult.CollectionUpSyncResult;
import com.eldaren.email.exchange.eas.itemsync.tasks.TasksSyncCommand.TasksSyncParams;
import com.eldaren.email.exchange.eas.itemsync.tasks.TasksSyncResult;
import com.eldaren.email.exchange.eas.itemsync.tasks.TasksUpSyncCommand.TasksUpSyncParams;
import com.eldaren.email.job.AutoSyncTasksPrecondition;
import com.eldaren.email.job.MailboxJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.platform.security.SecurityUtility;
import com.eldaren.email.platform.tasks.ITasksHelper;
import com.eldaren.email.platform.tasks.TasksUtility;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.utils.model.AccountUtil;

import java.io.IOException;

public class EasTasksSyncJob extends MailboxJob {
    /**
     * Captured once at construction; performMailboxWork compares it with the mailbox's current id
     * to skip the run or drop download results when they differ.
     */
    private final int mailboxId;
    private final ITasksHelper tasksHelper;

    public EasTasksSyncJob(Mailbox mailbox) {
        super(mailbox);
        mailboxId = mailbox.getMailboxId();
        String accountId = getAccount().getAccountId();
        tasksHelper = TasksUtility.getInstance().getManager().getTasksHelper(accountId);
    }

    @Override
    public boolean shouldRun() {
        // Jobs at UI priority or higher run without any further check; lower priorities need an
        // unthrottled account and a satisfied AutoSyncTasksPrecondition.
        if (getPriority().getValue() >= Priority.UI.getValue()) {
            return true;
        }

        if (AccountUtil.isThrottled(getAccount())) {
            return false;
        }

        AutoSyncTasksPrecondition precondition = new AutoSyncTasksPrecondition(getAccount());
        return precondition.isSatisfied();
    }

    @Override
    protected boolean performMailboxWork() throws EasStaleFolderListException,
            CancelException, IOException {
        // A mailbox whose last sync time is zero or negative starts from a reset sync key. The new
        // time is stamped before the early returns below, so it is recorded even when the sync is
        // skipped.
        boolean resetSyncKey = getMailbox().getLastSyncTime() <= 0;
        long syncStartTime = System.currentTimeMillis();

        getMailbox().setLastSyncTime(syncStartTime);

        if (getMailbox().getMailboxId() != mailboxId || !getAccount().isTasksEnabled()
                || !Configurations.getInstance().isRequired(getAccount().getAccountId())) {
            return true;
        }

        if (!SecurityUtility.getInstance().isStoragePermitted()
                || !SecurityUtility.getInstance().isAccountPermitted()) {
            LogUtils.warn(LogCategory.LOG.name(), "permission to CALENDARS is not granted");
            return true;
        }

        JadeEasClient client = (JadeEasClient) getClient();
        // A BadSyncKeyException during upload does not end the job; it only forces the key reset
        // below, so the download starts from "0".
        try {
            upSyncChanges(client);
        } catch (BadSyncKeyException e) {
            resetSyncKey = true;
        }

        if (resetSyncKey) {
            tasksHelper.commit();
            getMailbox().setServerId("0");
        }

        boolean proceed = true;
        while (proceed) {
            try {
                TasksSyncResult result = client
                        .tasksSync(new TasksSyncParams(getAccount().getAccountId(), mailboxId,
                                getMailbox().toData()));
                // If the stored sync time or the mailbox id changed after this run began, the
                // result is dropped and the loop ends. Otherwise the loop goes on while the
                // mailbox is unassigned or the server reported changed tasks, and the new sync key
                // is stored only after the result has been handled.
                if (getMailbox().getLastSyncTime() == syncStartTime
                        && getMailbox().getMailboxId() == mailboxId) {
                    proceed = getMailbox().isUnassigned() || result.hasChangedTasks();
                    handleSyncResult(result);
                    getMailbox().setServerId(result.getSyncKey());
                } else {
                    proceed = false;
                }
            } catch (BadSyncKeyException e) {
                // Restart the sync from the initial sync key
                tasksHelper.commit();
                getMailbox().setServerId("0");
            }
        }

        return true;
    }

    /**
     * Uploads local changes in at most five rounds, each taking a fresh change from
     * nextLocalChange. The loop ends early when there is nothing to send or when the collection
     * result found under the mailbox's server id reports SUCCESS; a missing or failed result leads
     * to another round. Example: two non-SUCCESS results followed by a SUCCESS stop after three
     * uploads. Whenever a result is present, its sync key replaces the server id before the next
     * round, and a BadSyncKeyException propagates to performMailboxWork.
     */
    private void upSyncChanges(JadeEasClient client) throws BadSyncKeyException,
            EasStaleFolderListException, IOException {
        int attempts = 0;
        boolean mailboxSynced = false;
        while (!mailboxSynced && attempts < 5) {
            attempts++;

            TasksUpSyncParams params = new TasksUpSyncParams(getAccount().getAccountId(),
                    getMailbox().toData());
            TasksLocalChange localChange = nextLocalChange();
            if (localChange == null || !localChange.hasChanges()) {
                mailboxSynced = true;
                continue;
            }

            UpSyncResult results = client.tasksUpSync(params, localChange);
            CollectionUpSyncResult collectionUpSyncResult = results.getCollectionResults().get(
                    getMailbox().getServerId());
            mailboxSynced = collectionUpSyncResult != null
                    && collectionUpSyncResult.getStatus() == SyncStatus.SUCCESS;
            if (collectionUpSyncResult != null) {
                getMailbox().setServerId(collectionUpSyncResult.getSyncKey());
                handleUpSyncResult(collectionUpSyncResult, localChange);
            }
        }
    }

    @SuppressWarnings("UnusedParameters")
    private void handleUpSyncResult(CollectionUpSyncResult collectionUpSyncResult,
            TasksLocalChange localChange) {
    }

    private TasksLocalChange nextLocalChange() {
        // Local changes are read only for an assigned mailbox when isEmpty() is false; otherwise an
        // empty change is returned, which ends the upload.
        if (!getMailbox().isUnassigned() && !tasksHelper.isEmpty()) {
            return tasksHelper.getLocalChange();
        }

        return new TasksLocalChange();
    }

    @SuppressWarnings("UnusedParameters")
    private void handleSyncResult(TasksSyncResult result) {
    }
}

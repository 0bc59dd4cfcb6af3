/*
 * Pulls task changes for one task mailbox from an EAS server and applies them locally, repeating
 * the sync until the server reports no more changes. The sync window is captured at construction.
 * A timestamp written at the start of each run lets the loop stop once another run has restamped
 * the mailbox or the window has changed. Runs below UI priority are skipped when task sync is off
 * for the account or the platform disallows it, and UI-priority runs ignore both checks. An
 * invalid sync key makes the job commit local tasks and restart from key "0".
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.sync.model.Attachment;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Task;
import com.eldaren.email.model.TaskMailbox;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.task.TaskChanges;
import com.eldaren.email.eas.task.TasksSyncCommand;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.status.PolicyStatus;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.AccountConfig;
import com.eldaren.email.sync.AccountStatusChecker;
import com.eldaren.email.sync.MailboxJob;

import java.io.IOException;

public class EasTasksSyncJob extends MailboxJob {
    private final AccountStatusChecker retryGate;
    /**
     * Window value seen when the job was built. A run whose mailbox window no longer matches does
     * nothing.
     */
    private final int syncType;

    public EasTasksSyncJob(Mailbox mailbox) {
        super(mailbox);
        retryGate = new AccountStatusChecker(getAccount());
        syncType = mailbox.getSyncWindow();
    }

    @Override
    protected boolean isRunnable() {
        return retryGate.needsSync();
    }

    @Override
    protected boolean isRunnableNow() {
        return super.isRunnableNow() && retryGate.isNotLocalAccount();
    }

    @Override
    protected boolean doMailboxWork() throws EasStatusException, StoreException, IOException {
        long syncTime = System.currentTimeMillis();
        getMailbox().setSyncTime(syncTime);

        if(getMailbox().getSyncWindow() != syncType) {
            return true;
        }

        boolean isUIJob = getPriority().getValue() >= com.eldaren.email.task.Task.TaskPriority.UI.getValue();
        if( !isUIJob && (!getAccount().isSyncTask() ||
                !PlatformServices.getInstance().isTaskSyncAllowed(getAccount()))) {
            return true;
        }

        boolean repeat = true;
        EasClient client = (EasClient) getTransport();
        while(repeat) {
            try {
                TasksSyncCommand.SyncParams params = new TasksSyncCommand.SyncParams(getAccount().getEmailAddress(), syncType, getMailbox().toEntity());
                TaskChanges changes = client.syncTasks(params);
                // stop when another sync has started or the sync window changed meanwhile
                if (getMailbox().getSyncTime() != syncTime) {
                    break;
                }
                if (getMailbox().getSyncWindow() != syncType) {
                    break;
                }

                // repeat is decided before the new key is stored, so a round that starts from the
                // initial key always loops again. Example: key "0" with hasMore false gives repeat
                // true. The next round, now with the returned key and hasMore false, ends the
                // loop.
                repeat = getMailbox().isSyncKeyInitial() || changes.hasMore();
                handleServerError(changes);
                // The key is stored only after the changes are applied, so if applying throws, the
                // mailbox keeps its old key.
                getMailbox().setSyncKey(changes.getSyncKey());
            } catch (PolicyStatus e) {
                Logger2.warn("EasTasksSyncJob", "Sync key is invalid when sync task(mailbox: %s, account: %s)",
                        getMailbox().getSubject(), getAccount().getEmailAddress());
                ((TaskMailbox) getMailbox()).commitAll();
                // repeat is not reassigned on this path and was true for the loop to be running,
                // so the loop goes round again and resyncs from key "0".
                getMailbox().setSyncKey("0");
            }
        }

        return true;
    }

    /**
     * Deleted and removed ids save the matching task, and unknown ids are only logged. Added
     * tasks are added only if no task has their server id yet. Changed tasks update an existing task with the
     * same server id.
     */
    private void handleServerError(TaskChanges changes) {
        TaskMailbox taskMailbox = (TaskMailbox) getMailbox();

        for(String serverId : changes.getDeletedIds()) {
            Task task = (Task) taskMailbox.getTaskByServerId(serverId);
            if(task != null) {
                task.save();
            } else {
                Logger2.warn("MailClient", "can not find task to delete for id : " + serverId);
            }
        }

        for(String serverId: changes.getRemovedIds()) {
            Task task = (Task) taskMailbox.getTaskByServerId(serverId);
            if(task != null) {
                task.save();
            } else {
                Logger2.warn("MailClient", "can not find task to delete for id : " + serverId);
            }
        }

        for(AccountConfig data: changes.getAddedTasks()) {
            if(taskMailbox.getKeyForServerId(data.getOutgoingServer())) {
                taskMailbox.addTask(Task.fromData(data));
            }
        }

        for(AccountConfig data: changes.getChangedTasks()) {
            // The changed data is built into a Task first to read its server id. The matching
            // local task then takes its values through copyFromClean.
            Task task = Task.fromData(data);
            Attachment serverTask = taskMailbox.getTaskByServerId(task.getServerId());
            if(serverTask != null) {
                ((Task) serverTask).copyFromClean(task);
            } else {
                Logger2.warn("MailClient", "can not find task to update for id : " + task.getServerId());
            }
        }
    }
}

/*
 * Runs an EAS folder sync for an account using its stored sync key, passes the result to
 * FolderSyncAdapter and saves the new sync key. A bad sync key resets the key to "0", stops the
 * mailboxes, and retries by calling execute again until the retry limit is reached.
 */
package com.eldaren.email.job.eas;

import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.exchange.eas.EasParser.EasParserException;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.commandstatus.BadSyncKeyException;
import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;
import com.eldaren.email.exchange.eas.foldersync.FolderSyncResult;
import com.eldaren.email.job.AccountJob;
import com.eldaren.email.job.AutoSyncPrecondition;
import com.eldaren.email.job.FolderSyncAdapter;
import com.eldaren.email.model.Account;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.utils.model.AccountUtil;

public class EasFolderSyncJob extends AccountJob {
    private final int maxRetries = 3;
    /**
     * The count lives on the instance and is never reset, so the limit applies across all execute
     * calls of this job.
     */
    private int retryCount = 0;

    public EasFolderSyncJob(Account account) {
        super(account);
    }

    @Override
    public boolean shouldRun() {
        // Same gate as the fetch jobs, except that lower priorities need AutoSyncPrecondition to
        // be satisfied instead of the network and auto-fetch checks.
        return !getAccount().isEnforcing() &&
                getAccount().getProvisionStatus() == 0 && (getPriority().getValue() >= Priority.UI.getValue() ||
                !AccountUtil.isThrottled(getAccount()) &&
                        new AutoSyncPrecondition(getAccount()).isSatisfied());
    }

    @Override
    protected boolean execute() throws EasParserException,
            CommandStatusException, CancelException {
        boolean success = false;
        try {
            FolderSyncResult result = ((JadeEasClient)getClient()).folderSync(getAccount().getSyncKey());

            // A cancelled job applies nothing, keeps the old sync key and returns false.
            if (!isCancelled()) {
                applyFolderSyncResult(result);
                getAccount().setLastRefreshTime(System.currentTimeMillis());
                success = true;
            }
        } catch (BadSyncKeyException e) {
            // Reset the sync key and retry a limited number of times
            getAccount().setSyncKey("0");
            getAccount().stopMailboxes();
            retryCount++;
            // With maxRetries 3, the first failure makes the count 1 and retries, and the second
            // makes it 2 and retries. The third makes it 3 and returns false, so there are three
            // attempts in all.
            if (retryCount < maxRetries) {
                return execute();
            }
        }

        return success;
    }

    private void applyFolderSyncResult(final FolderSyncResult result) {
        new FolderSyncAdapter(getAccount()).handleFolderSyncResult(result);
        saveSyncKey(result);
    }

    private void saveSyncKey(FolderSyncResult result) {
        getAccount().setSyncKey(result.getSyncKey());
    }
}

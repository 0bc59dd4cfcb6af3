/*
 * Runs the EAS folder hierarchy sync for one account. execute sends the account's current sync
 * key. Unless the job was cancelled, it applies the result through FolderSyncAdapter, stores the
 * returned sync key and records the sync time. An invalid-key response resets the key and deletes
 * the local mailboxes before execute calls itself again.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.EasException2;
import com.eldaren.email.eas.foldersync.model.FolderSyncResult;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.httpstatus.HttpStatusException;
import com.eldaren.email.eas.status.PolicyStatus;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.sync.AccountJob;
import com.eldaren.email.sync.AccountStatusChecker;
import com.eldaren.email.sync.FolderSyncAdapter;

import java.io.UnsupportedEncodingException;

public class EasFolderSyncJob extends AccountJob {
    /**
     * Counts PolicyStatus retries. It is kept in a field because execute retries by calling
     * itself, and a local variable would restart at zero on each call.
     */
    private int retryCount;
    private final AccountStatusChecker limiter;

    public EasFolderSyncJob(final Account2 account) {
        super(account);
        retryCount = 0;
        limiter = new AccountStatusChecker(getAccount());
    }

    @Override
    protected boolean isRunnable() {
        return limiter.needsSync();
    }

    @Override
    protected boolean isRunnableNow() {
        return super.isRunnableNow() && limiter.isNotLocalAccount();
    }

    @Override
    protected boolean execute() throws EasStatusException, EasException2.EasParseException, HttpStatusException, StoreException, UnsupportedEncodingException {
        try {
            FolderSyncResult result = ((EasClient) getTransport()).folderSync(getAccount().getSyncKey());
            // A cancelled job discards the result, keeps the old key and returns false.
            if (!isCancelRequested()) {
                applyResult(result);
                getAccount().setLastFolderSyncTime(System.currentTimeMillis());
                return true;
            }
        } catch (PolicyStatus e) {
            Logger2.warn("EasFolderSyncJob", "Sync key is invalid when sync folder(account: %s)", getAccount().getEmailAddress());
            // The retry reads the key again, so it sends "0" rather than the rejected key, after
            // the local mailboxes are gone.
            getAccount().setSyncKey("0");
            getAccount().deleteMailboxes();
            // Retry with a fresh sync key, at most three attempts in total
            ++retryCount;
            if (retryCount < 3) {
                return execute();
            }
        }
        return false;
    }

    private void applyResult(final FolderSyncResult result) {
        // The hierarchy is applied before the key is stored, so an exception while applying it
        // leaves the previous key in place.
        new FolderSyncAdapter(getAccount()).syncHierarchy(result);
        storeSyncKey(result);
    }

    private void storeSyncKey(final FolderSyncResult result) {
        getAccount().setSyncKey(result.getSyncKey());
    }
}

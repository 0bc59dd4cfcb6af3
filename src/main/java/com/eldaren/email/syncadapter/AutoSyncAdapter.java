/*
 * Links Android's sync framework to the app's background service. Each onPerformSync call logs the
 * current time under the AUTOSYNC category, starts EldarenService and leaves syncResult unchanged.
 */
package com.eldaren.email.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.service.EldarenService;
import com.eldaren.email.attachment.ViewUtils;

/**
 * Every sync request, whatever the account, extras or authority, just starts EldarenService. The
 * sync work is done there.
 */
public class AutoSyncAdapter extends AbstractThreadedSyncAdapter {

    public AutoSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        Logger2.info(Logger2.LogCategory.AUTOSYNC, "auto sync adapter -> %s",
                ViewUtils.formatNow());
        // Runs on the adapter's sync thread and returns once the service start has been requested.
        EldarenService.start();
    }
}

package com.eldaren.email.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.eldaren.email.service.EldarenService;
import com.eldaren.email.attachment.ViewUtils;

/**
 * The task authority has no work of its own. Each sync just logs the time and starts
 * EldarenService.
 */
public class TaskSyncAdapter extends AbstractThreadedSyncAdapter {

    public TaskSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        Log.d("SyncAdapter", "Task sync adapter -> " + ViewUtils.formatNow());
        EldarenService.start();
    }

}

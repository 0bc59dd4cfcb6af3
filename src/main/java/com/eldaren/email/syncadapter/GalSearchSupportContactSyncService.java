/*
 * A bound service that gives the sync framework a sync adapter whose onPerformSync is empty, so
 * sync requests for it finish without doing any work. The adapter is static and is built only
 * once, under lock, in onCreate. As a result, every instance of the service returns the same
 * binder from onBind.
 */
package com.eldaren.email.syncadapter;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

public class GalSearchSupportContactSyncService extends Service {
    private static final Object lock = new Object();
    private static GalSearchSyncAdapter adapter = null;

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (adapter == null) {
                adapter = new GalSearchSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return adapter.getSyncAdapterBinder();
    }

    private class GalSearchSyncAdapter extends AbstractThreadedSyncAdapter {

        GalSearchSyncAdapter(Context context, boolean autoInitialize) {
            super(context, autoInitialize);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient client, SyncResult syncResult) {
        }
    }
}

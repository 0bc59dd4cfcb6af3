package com.eldaren.email.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the AutoSyncAdapter for the system SyncManager.
 */
public class AutoSyncService extends Service {
    private static final Object lock = new Object();
    private static AutoSyncAdapter adapter = null;

    @Override
    public void onCreate() {
        // A single shared adapter is created once under the lock, whichever instance runs first.
        synchronized (lock) {
            if (adapter == null) {
                adapter = new AutoSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The adapter is set in onCreate, which runs before onBind.
        return adapter.getSyncAdapterBinder();
    }
}

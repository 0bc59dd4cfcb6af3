/*
 * Queues calendar or contact sync requests for a named account and runs them on the IntentService
 * worker thread. The two static starters put the account name and a sync type code into an Intent.
 * onHandleIntent reads them back and looks the account up in the shared MailStore. It then
 * switches the matching auto-sync flag on if it is off, and starts that sync.
 */
package com.eldaren.email.syncadapter;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.eldaren.email.model.Account2;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.log.AppLogger;

public class SyncService extends IntentService {
    /**
     * Extra keys shared by enqueueSync and onHandleIntent; both sides must use the same strings or
     * the request arrives empty.
     */
    private static final String EMAIL = "email";
    private static final String SYNC_TYPE = "syncType";
    /**
     * Type codes carried in the SYNC_TYPE extra; any other value, including the -1 default,
     * matches no switch case and nothing is synced.
     */
    private static final int CALENDAR = 0;
    private static final int CONTACT = 1;

    /**
     * No-argument constructor used when the system instantiates the service; the name is passed on
     * to IntentService for its worker thread.
     */
    public SyncService() {
        this("syncService");
    }

    public SyncService(String name) {
        super(name);
    }

    public static void startCalendarSync(Context context, String accountName)
    {
        enqueueSync(context, accountName, CALENDAR);
    }

    /**
     * Each call sends a new Intent; IntentService handles queued intents one at a time, so two
     * requests run one after the other rather than together.
     */
    private static void enqueueSync(Context context, String accountName, int type) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra(EMAIL, accountName);
        intent.putExtra(SYNC_TYPE, type);
        context.startService(intent);
    }

    public static void startContactSync(Context context, String accountName)
    {
        enqueueSync(context, accountName, CONTACT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String email = intent.getStringExtra(EMAIL);
        // The -1 default marks a missing type so it cannot be taken for CALENDAR, which is 0.
        final int type = intent.getIntExtra(SYNC_TYPE, -1);
        // A missing or empty account name skips all work, including the MailStore lookup.
        if(!TextUtils.isEmpty(email))
        {
            MailStore accountManager = MailStore.getInstance();
            try {
                Account2 account = (Account2) accountManager.findAccount(email);
                switch (type)
                {
                    case CALENDAR:
                        // A sync request also switches calendar auto-sync on, so the flag stays
                        // enabled after an explicit request.
                        boolean calendarEnabled = account.isCalendarAutoSync();
                        if(!calendarEnabled)
                        {
                            AppLogger.e("SyncService", "Enable calendar sync. account: %s", email);
                            account.setCalendarAutoSync(true);
                        }
                        account.syncCalendar();
                        break;
                    case CONTACT:
                        boolean contactEnabled = account.isContactAutoSync();
                        if(!contactEnabled)
                        {
                            AppLogger.e("SyncService", "Enable contact sync. account: %s", email);
                            account.setContactAutoSync(true);
                        }
                        account.syncContacts();
                        break;
                }
            } catch (EntityException e) {
                // Lookup failed: skip the sync.
                AppLogger.e("SyncService", "Account lookup failed, sync skipped. account: %s", email + ", error: " + e);
            }
        }
    }
}

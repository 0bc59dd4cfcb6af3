/*
 * Content observer that hands a task to a 30-second Throttler named CalendarUpdateThrottle on each
 * change notification; the task persists every account known to UnitedAccount.
 */
package com.eldaren.email.service;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateUtils;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.worker.Throttler;

public class SystemCalendarObserver extends ContentObserver {
    private Throttler throttle = new Throttler("CalendarUpdateThrottle", 30 * DateUtils.SECOND_IN_MILLIS, false);

    public SystemCalendarObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // selfChange and uri are ignored, and every notification hands a new Runnable to the same
        // Throttler.
        throttle.throttle(new Runnable() {
            @Override
            public void run() {
                for (IAccount account : UnitedAccount.getInstance().getAccounts()) {
                    account.persist();
                }
            }
        });
    }
}

/*
 * Reacts to calendar content changes by handing a task to a Throttler instead of running it
 * directly. That task tells every stored account that the calendar changed. The selfChange flag
 * and the URI are ignored.
 */
package com.eldaren.email.service;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.worker.Throttler;

class CalendarObserver extends ContentObserver {
    private Throttler throttle = new Throttler("CalendarUpdateThrottle", 30000L, false);

    CalendarObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        throttle.throttle(new Runnable() {
            @Override
            public void run() {
            	// The account list is read when the task runs, not when the change arrives.
            	for (Folder account : MailStore.getInstance().getAccounts()) {
					account.onCalendarChanged();
				}
            }
        });
    }
}

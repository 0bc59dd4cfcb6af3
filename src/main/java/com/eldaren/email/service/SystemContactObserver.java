/*
 * Content observer that, through a 200 ms Throttler, posts a ContactChangeEvent on each change
 * notification. When selfChange is false, it also resets the sync of every account known to
 * UnitedAccount.
 */
package com.eldaren.email.service;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.eldaren.email.model.event.ContactChangeEvent;
import com.eldaren.email.model.event.EventManager;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.worker.Throttler;

public class SystemContactObserver extends ContentObserver {
    private Throttler throttle;

    public SystemContactObserver(Handler handler) {
        super(handler);
        throttle = new Throttler("ContactUpdateThrottle", 200L, false);
    }

    @Override
    public void onChange(final boolean selfChange, Uri uri) {
        throttle.throttle(new Runnable() {
            @Override
            public void run() {
                EventManager.getInstance().postEvent(new ContactChangeEvent());

                // Only changes not made by this app reset the sync of every account.
                if(!selfChange) {
                    for (IAccount account : UnitedAccount.getInstance().getAccounts()) {
                        account.resetSync();
                    }
                }
            }
        });
    }

    @Override
    public void onChange(boolean selfChange) {
        // The one-argument form forwards with a null uri, so both callback forms take the same
        // path.
        onChange(selfChange, null);
    }
}

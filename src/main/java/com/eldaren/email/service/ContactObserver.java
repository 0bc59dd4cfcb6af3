package com.eldaren.email.service;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.eldaren.email.event.ContactChangeEvent;
import com.eldaren.email.event.EventManager;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.worker.Throttler;

/**
 * Observes contact data changes and, throttled, posts a contact change event
 * and notifies the accounts.
 */
public class ContactObserver extends ContentObserver {
    /**
     * Each change goes through this Throttler instead of running its work directly.
     */
    private Throttler throttle = new Throttler("ContactUpdateThrottle", 200L, false);

    public ContactObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(final boolean selfChange, Uri uri) {
        throttle.throttle(new Runnable() {
            @Override
            public void run() {
                EventManager.getInstance().postEvent(new ContactChangeEvent());
                
                // selfChange is captured final for the task. A self change still posts the event
                // but skips the accounts.
                if(!selfChange){
	                for (Folder account : MailStore.getInstance().getAccounts()) {
	                    account.onContactsChanged();
	                }
                }
            }
        });
    }

    @Override
    public void onChange(boolean selfChange) {
        // The URI-less callback forwards with a null URI, so both callbacks take one path.
        onChange(selfChange, null);
    }
}

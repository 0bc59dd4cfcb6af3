package com.eldaren.email.notification.support;

import android.content.Context;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.app.Email;
import com.eldaren.email.event.EventManager;
import com.eldaren.email.notification.NotificationCenter;

/**
 * Makes the notification side ready in a process that a notification action may have started:
 * the accounts are loaded into the mail store, so the message ids of the action can be found, and
 * NotificationCenter is registered for the events it shows. Only the first call acts.
 */
public class NotificationSupport {
    private static boolean initialized = false;

    public static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        AppRuntime.getInstance(context.getApplicationContext());
        Email.loadAccounts();
        EventManager.getInstance().addListener(NotificationCenter.getInstance());
    }
}

/*
 * Static helpers that hand a report to a provider singleton: each method checks a SecurityFacade
 * condition and, only when it holds, schedules a Runnable through TaskExecutor.executeNetwork with
 * true as the second argument. The arguments are captured by the Runnable and reach the provider
 * only when the task runs, so nothing is returned and a false check drops the report without any
 * sign.
 */
package com.eldaren.email.model;

import com.eldaren.email.platform.calendar.CalendarProviderHolder;
import com.eldaren.email.platform.contacts.ContactsProvider;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.async.TaskExecutor;

public class RemoteReporter {
    /**
     * Warnings, errors and key-value pairs are gated by isDeviceSecured and sent through the
     * calendar provider holder.
     */
    public static void reportWarning(final String message) {
        if (SecurityFacade.getInstance().isDeviceSecured()) {
            // The report is queued here rather than made in this call, so the caller does not wait
            // on the provider.
            TaskExecutor.executeNetwork(new Runnable() {
                @Override
                public void run() {
                    // The message is passed unchanged as the single argument of setSyncState.
                    CalendarProviderHolder.getInstance().getProvider().setSyncState(message);
                }
            }, true);
        }
    }

    public static void reportError(final String message) {
        if (SecurityFacade.getInstance().isDeviceSecured()) {
            TaskExecutor.executeNetwork(new Runnable() {
                @Override
                public void run() {
                    CalendarProviderHolder.getInstance().getProvider().deleteCalendar(message);
                }
            }, true);
        }
    }

    public static void reportKeyValue(final String key, final String value) {
        if (SecurityFacade.getInstance().isDeviceSecured()) {
            TaskExecutor.executeNetwork(new Runnable() {
                @Override
                public void run() {
                    // Key and value are passed in that order as the two arguments of
                    // deleteCalendarByName.
                    CalendarProviderHolder.getInstance().getProvider().deleteCalendarByName(key, value);
                }
            }, true);
        }
    }

    /**
     * The user variants are gated by isPolicyEnforced instead, so they can run while the others
     * are off, and they go through ContactsProvider.
     */
    public static void reportUserWarning(final String message) {
        if (SecurityFacade.getInstance().isPolicyEnforced()) {
            TaskExecutor.executeNetwork(new Runnable() {
                @Override
                public void run() {
                    // The message is passed unchanged to the provider method of the same name.
                    ContactsProvider.getInstance().getProvider().reportUserWarning(message);
                }
            }, true);
        }
    }

    public static void reportUserError(final String message) {
        if (SecurityFacade.getInstance().isPolicyEnforced()) {
            TaskExecutor.executeNetwork(new Runnable() {
                @Override
                public void run() {
                    ContactsProvider.getInstance().getProvider().reportUserError(message);
                }
            }, true);
        }
    }
}

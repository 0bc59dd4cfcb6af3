/*
 * Hands out a new DummyCalendarHelper on each createHelper call, whatever the account name, and
 * treats every delete and reset request as a no-op.
 */
package com.eldaren.email.platform.calendar.impl;

import com.eldaren.email.platform.calendar.ICalendarHelper;
import com.eldaren.email.platform.calendar.ICalendarManager;

public class DummyCalendarManager implements ICalendarManager {

    @Override
    public ICalendarHelper createHelper(String accountName) {
        return new DummyCalendarHelper();
    }

    @Override
    public void deleteAccountCalendars(String accountName) {

    }

    @Override
    public void deleteCalendarByName(String accountName, String calendarName) {

    }

    @Override
    public void resetSyncState(String accountName) {

    }
}

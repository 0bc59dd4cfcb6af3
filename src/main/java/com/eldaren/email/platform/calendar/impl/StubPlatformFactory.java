/*
 * Hands out a new StubPlatform for every createClient call and ignores the name; its calendar
 * deletion and sync-state methods do nothing.
 */
package com.eldaren.email.platform.calendar.impl;

import com.eldaren.email.platform.calendar.CalendarClient;
import com.eldaren.email.platform.calendar.CalendarProvider2;

public class StubPlatformFactory implements CalendarProvider2 {

    @Override
    public CalendarClient createClient(String name) {
        return new StubPlatform();
    }

    @Override
    public void deleteCalendar(String name) {
        // do nothing
    }

    @Override
    public void setSyncState(String state) {
        // do nothing
    }

    @Override
    public void deleteCalendarByName(String accountName, String remoteId) {
        // do nothing
    }
}

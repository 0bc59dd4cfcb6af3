/*
 * Stands in as an ICalendarHelper that does no work: it ignores every add, update, delete, clear,
 * reset, stop and up-sync result, accepts any calendar in shouldSync, and never reports local
 * changes.
 */
package com.eldaren.email.platform.calendar.impl;

import com.eldaren.email.api.model.calendar.Calendar;
import com.eldaren.email.api.model.calendar.CalendarLocalChange;
import com.eldaren.email.platform.calendar.ICalendarHelper;

public class DummyCalendarHelper implements ICalendarHelper {
    @Override
    public void addCalendar(Calendar remoteCalendar) {

    }

    @Override
    public void updateCalendar(Calendar remoteCalendar) {

    }

    @Override
    public void deleteCalendar(String calendarId) {

    }

    @Override
    public void clearCalendar(String calendarId) {

    }

    @Override
    public void reset() {

    }

    @Override
    public boolean shouldSync(String accountId, String calendarName) {
        return true;
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean hasPendingChanges() {
        return false;
    }

    @Override
    public CalendarLocalChange nextLocalChange() {
        // Returns a fresh empty change rather than null, so a caller that asks while
        // hasPendingChanges is false still gets an object.
        return new CalendarLocalChange();
    }

    @Override
    public void onUpSyncResult(CalendarUpSyncResult result) {

    }
}

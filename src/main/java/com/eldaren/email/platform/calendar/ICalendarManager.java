/*
 * Calendar operations per account: helper creation, deleting calendars by name or by account, and
 * resetting sync state.
 */
package com.eldaren.email.platform.calendar;

public interface ICalendarManager {
    ICalendarHelper createHelper(String root);
    void deleteCalendarByName(String account, String name);
    void deleteAccountCalendars(String account);
    void resetSyncState(String account);
}

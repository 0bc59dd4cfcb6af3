/*
 * Creates calendar clients and deletes calendars or sets sync state per account.
 */
package com.eldaren.email.platform.calendar;

public interface CalendarProvider2 {
    CalendarClient createClient(String uuid);
    void deleteCalendar(String uuid);
    void deleteCalendarByName(String uuid, String name);
    void setSyncState(String uuid);
}

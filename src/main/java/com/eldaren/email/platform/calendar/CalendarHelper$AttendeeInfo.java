/*
 * Holds one event's attendee-list and user-status extended property values with their row ids,
 * which start at -1 until set.
 */
package com.eldaren.email.platform.calendar;

class CalendarHelper$AttendeeInfo
{

    String attendeeList;
    long attendeeListId;
    String userAttendeeStatus;
    long userAttendeeStatusId;

    CalendarHelper$AttendeeInfo()
    {
        attendeeList = null;
        attendeeListId = -1L;
        userAttendeeStatus = null;
        userAttendeeStatusId = -1L;
    }
}

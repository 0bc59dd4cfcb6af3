/*
 * Shared holder for the ICalendarManager in use. getInstance falls back to a DummyCalendarManager,
 * and setManager replaces the whole holder, so references to an earlier holder keep its old
 * manager.
 */
package com.eldaren.email.platform.calendar;

import com.eldaren.email.platform.calendar.impl.DummyCalendarManager;

public class CalendarUtility {
    private static CalendarUtility instance = null;
    public static synchronized CalendarUtility getInstance() {
        if (instance == null) {
            instance = new CalendarUtility(new DummyCalendarManager());
        }
        return instance;
    }

    public static synchronized void setManager(ICalendarManager manager) {
        instance = new CalendarUtility(manager);
    }

    private CalendarUtility(ICalendarManager manager) {
        this.manager = manager;
    }


    private ICalendarManager manager = null;
    public ICalendarManager getManager() {
        return this.manager;
    }
}

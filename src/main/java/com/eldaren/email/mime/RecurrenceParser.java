package com.eldaren.email.mime;

import java.util.Calendar;

public class RecurrenceParser {

    /**
     * RECUR_TYPE and RECUR_INTV are required: a missing or non-numeric value makes
     * Integer.parseInt throw NumberFormatException. Optional params that are absent keep the
     * Recurrence defaults. When present, they must be numeric or the same exception is thrown.
     */
    public static Recurrence parseRecurrence(HeaderParams payloadHeader) {
        Recurrence r = new Recurrence();
        r.type = Integer.parseInt(payloadHeader.getParam("RECUR_TYPE"));
        r.interval = Integer.parseInt(payloadHeader.getParam("RECUR_INTV"));
        r.until = payloadHeader.getParam("RECUR_UNTIL");

        String occur = payloadHeader.getParam("RECUR_OCCUR");
        if (occur != null) {
            r.occurrences = Integer.parseInt(occur);
        }

        String week = payloadHeader.getParam("RECUR_WOM");
        if (week != null) {
            r.weekOfMonth = Integer.parseInt(week);
        }

        String day = payloadHeader.getParam("RECUR_DOM");
        if (day != null) {
            r.dayOfMonth = Integer.parseInt(day);
        }

        day = payloadHeader.getParam("RECUR_DOW");
        if (day != null) {
            r.dayOfWeek = Integer.parseInt(day);
        }

        String month = payloadHeader.getParam("RECUR_MOY");
        if (month != null) {
            r.monthOfYear = Integer.parseInt(month);
        }

        String calendar = payloadHeader.getParam("RECUR_CAL_TYPE");
        if (calendar != null) {
            r.calendarType = Integer.parseInt(calendar);
        }

        // Only "1" yields true. Any other integer gives false.
        calendar = payloadHeader.getParam("RECUR_LEAP");
        if (calendar != null) {
            r.leap = (Integer.parseInt(calendar) == 1) ? true : false;
        }

        calendar = payloadHeader.getParam("RECUR_FIRST_DAY");
        if (calendar != null) {
            r.firstDay = Integer.parseInt(calendar);
        }

        return r;
    }

    /**
     * Plain holder. -1 marks an int field that was not supplied, and until is null when absent.
     */
    public static class Recurrence {
        /** Recurrence type. */
        public int type = -1;
        
        /**
         * How often the recurrence repeats.
         */
        public int interval = -1;

        /**
         * The date-time text at which the recurrence stops.
         */
        public String until = null;

        /**
         * Number of occurrences after which the recurrence stops.
         */
        public int occurrences = -1;

        /**
         * The week in the month on which the recurrence occurs.
         */
        public int weekOfMonth = -1;

        /**
         * The day in the month on which the recurrence occurs.
         */
        public int dayOfMonth = -1;

        /**
         * The day in the week on which the recurrence occurs.
         */
        public int dayOfWeek = -1;

        /**
         * The month in the year on which the recurrence occurs.
         */
        public int monthOfYear = -1;

        /**
         * The calendar type used with this recurrence. The default value is 0.
         */
        public int calendarType = 0;

        /**
         * Whether the recurrence is repeated on leap months. The default value is false.
         */
        public boolean leap = false;

        /**
         * The week starting day for this recurrence. Default is 1 (Sunday).
         */
        public int firstDay = Calendar.SUNDAY;
    }
}

/*
 * Static constants: column projections for id lookups on events and their exceptions, plus a UTC
 * time zone.
 */
package com.eldaren.email.exchange.eas.itemsync.calendar;

import java.util.TimeZone;

public final class CalendarSyncConstants {
    public static final String[] ID_PROJECTION = {"_id"};
    public static final String[] EXCEPTION_PROJECTION = {"original_id", "_id"};
    public static final String[] EVENT_ID_PROJECTION = { "_id" };

    public static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");
}

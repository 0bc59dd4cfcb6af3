/*
 * Wraps Calendar Provider operations on one account's calendars and events. Every URI is built
 * through the CalendarUris sync-adapter helpers for the given account name. createCalendar inserts
 * a calendar with account type "cn.eldaren.himail" and returns its row ID or -1. The
 * three-argument deleteCalendar uses that same account type, so it matches calendars made here.
 * The delete helpers report whether any row went, and isCalendarWritable treats only owner access
 * as writable, which is the level createCalendar gives to names not marked read-only.
 */
package com.eldaren.email.utils.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.annotation.IntRange;

import com.github.lzyzsd.randomcolor.RandomColor;
import com.eldaren.email.platform.calendar.CalendarUris;

import java.util.TimeZone;

public class CalendarUtils {

    private CalendarUtils() {

    }

    public static void resetCalendarEvents(ContentResolver cr, String accountName, long calId) {
        final Uri eventUri = CalendarUris
                .asSyncAdapter(CalendarContract.Events.CONTENT_URI, accountName);
        // The delete comes first. The update then sets DIRTY to 0 on any rows still matching this
        // calendar_id, so none stay marked as changed.
        cr.delete(
                eventUri,
                "calendar_id=?",
                new String[] {
                    String.valueOf(calId)
                });
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Events.DIRTY, 0);
        cr.update(
                eventUri,
                cv,
                "calendar_id=?",
                new String[] {
                    String.valueOf(calId)
                });
    }

    public static void deleteEvent(ContentResolver cr, String accountName, @IntRange long id) {
        final Uri eventUri = CalendarUris
                .asSyncAdapter(CalendarContract.Events.CONTENT_URI, accountName);
        // The event ID is appended to the sync-adapter events URI, so the row is addressed by ID
        // with no selection.
        cr.delete(ContentUris.withAppendedId(eventUri, id), null, null);
    }

    public static boolean isCalendarWritable(ContentResolver cr, String accountName, long calId) {

        final Uri uri = CalendarUris
                .asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, accountName);

        Cursor cursor = cr.query(
                uri,
                new String[] {CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL},
                CalendarContract.Calendars._ID + "=?",
                new String[] {
                        "" + calId
                },
                null);

        if (cursor != null) {
            try {
                // The return inside the loop means only the first row is read. No row, or a null
                // cursor, gives false, and finally still closes the cursor on return.
                while (cursor.moveToNext()) {
                    int accessLevel = cursor.getInt(0);
                    // Example: CAL_ACCESS_OWNER (700) gives true, while CAL_ACCESS_READ (200), as
                    // set for read-only names in createCalendar, gives false.
                    return accessLevel == CalendarContract.Calendars.CAL_ACCESS_OWNER;
                }
            } finally {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * There is no selection, so everything the account's sync-adapter calendars URI covers is
     * deleted. An IllegalArgumentException from the provider is printed and reported as false.
     */
    public static boolean deleteAccountCalendars(ContentResolver cr, String accountName) {
        try {
            final Uri calUri = CalendarUris
                    .asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, accountName);
            return cr.delete(calUri, null, null) > 0;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean deleteCalendar(ContentResolver cr, String accountName,
            String calName) {
        // Uses the same account type that createCalendar writes.
        return deleteCalendar(cr, accountName, "cn.eldaren.himail", calName);
    }

    public static boolean deleteCalendar(ContentResolver cr, String accountName,
            String accountType, String calName) {
        final Uri calUri = CalendarUris
                .asSyncAdapterOfType(CalendarContract.Calendars.CONTENT_URI, accountName, accountType);

        // Matches on both display name and account name, so every calendar of that account with
        // this name is removed. The result is true if at least one was.
        int deleted = cr.delete(
                calUri,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "=? AND "
                        + CalendarContract.Calendars.ACCOUNT_NAME + "=?",
                new String[] {
                        calName, accountName
                });
        return deleted > 0;
    }

    public static long createCalendar(Context context, String accountName, String calName) {
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calName);
        cv.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, "cn.eldaren.himail");
        cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        cv.put(CalendarContract.Calendars.VISIBLE, 1);
        cv.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);
        cv.put(CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE, 0);
        cv.put(CalendarContract.Calendars.MAX_REMINDERS, 1);
        cv.put(CalendarContract.Calendars.ALLOWED_REMINDERS, "0,1");
        cv.put(CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES, "0,1,2");
        cv.put(CalendarContract.Calendars.ALLOWED_AVAILABILITY, "0,1,2");
        // 200 and 700 are the provider's CAL_ACCESS_READ and CAL_ACCESS_OWNER levels, so calendars
        // with read-only names fail isCalendarWritable.
        if (isReadOnlyName(calName)) {
            cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 200);
        } else {
            cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 700);
        }
        // A new random color is picked on each creation, so recreating a calendar with the same
        // name changes its color.
        cv.put(CalendarContract.Calendars.CALENDAR_COLOR, new RandomColor().randomColor());
        // The device's default time zone at creation time is stored and not updated later.
        cv.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);

        Uri uri = CalendarUris.asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, accountName);
        Uri calUri = context.getContentResolver().insert(uri, cv);
        // The insert URI's path is like "calendars/42", so segment 1 is the new ID, 42. A null URI
        // from a failed insert gives -1.
        return calUri != null ? Long.parseLong(calUri.getPathSegments().get(1)) : -1;
    }

    private static boolean isReadOnlyName(String displayName) {
        // Case-sensitive suffix test for the English and the full-width Chinese read-only markers.
        // A null name throws.
        return displayName.endsWith("(Read only)") || displayName.endsWith("（只读）");
    }

}

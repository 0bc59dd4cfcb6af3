/*
 * Static helpers over Android's CalendarContract provider for an account's calendars and events.
 * They probe the provider, create and delete calendars, delete events and check write access. They
 * also match a CalendarEvent to provider rows to recover its sync id and calendar id. Most writes
 * go through URIs built by CalendarUris for the account name. Several helpers first check calendar
 * permission and provider availability, and return false, null or -1 instead of touching the
 * provider.
 */
package com.eldaren.email.platform.calendar;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.eldaren.email.codec.TextUtils2;
import com.github.lzyzsd.randomcolor.RandomColor;
import com.eldaren.email.eas.calendar.CalendarEvent;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.accountsetup.Permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CalendarUtils {

    public static boolean isProviderAvailable(ContentResolver cr) {
        boolean result = false;
        // Acquires a client only to test that the calendar authority resolves, then releases it at
        // once.
        ContentProviderClient cpc = cr.acquireContentProviderClient(CalendarContract.CONTENT_URI);
        if (cpc != null) {
            cpc.release();
            result = true;
        }
        return result;
    }

    public static void deleteCalendarEvents(ContentResolver contentResolver, String accountName, long calendarId) {
        // Deletes every event of the calendar, then sets DIRTY to 0 on any of its rows that
        // remain; both calls use the sync-adapter URI for the account.
        Uri notDirtyUri = CalendarUris.asSyncAdapter(CalendarContract.Events.CONTENT_URI, accountName);
        contentResolver.delete(notDirtyUri, "calendar_id=?",
                new String[]{String.valueOf(calendarId)});
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DIRTY, 0);
        contentResolver.update(notDirtyUri, values, "calendar_id=?",
                new String[]{String.valueOf(calendarId)});
    }

    public static void deleteEvent(ContentResolver contentResolver, String accountName, long eventId){
        // Deletes a single row by appending eventId to the account's sync-adapter events URI.
        contentResolver.delete(ContentUris.withAppendedId(CalendarUris.asSyncAdapter(CalendarContract.Events.CONTENT_URI, accountName), eventId), null, null);
    }

    public static boolean isCalendarWritable(ContentResolver contentResolver, String accountName, long calendarId) {
        Cursor c = contentResolver.query(CalendarUris.asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, accountName), new String[]{CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL},
                "_id=?", new String[]{String.valueOf(calendarId)}, null);
        // Returns true only for CAL_ACCESS_OWNER. Lower levels, a missing row or a null cursor
        // give false, and finally closes the cursor even on the early returns.
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    int access = c.getInt(0);
                    if(access == CalendarContract.Calendars.CAL_ACCESS_OWNER) {
                        return true;
                    }
                    return false;
                }
            } finally {
                c.close();
            }
        }
        return false;
    }

    public static boolean deleteCalendar(ContentResolver cr, String accountName) {
        boolean result = false;
        if (Permissions.hasCalendarPermissions(AppRuntime.getContext())) {
            if (isProviderAvailable(cr)) {
                try {
                    // There is no selection, so every calendar reached through the account's
                    // sync-adapter URI is deleted, and true means at least one row went. Missing
                    // permission or provider, or an IllegalArgumentException from the provider,
                    // give false.
                    if (cr.delete(CalendarUris.asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, accountName), null, null) > 0) {
                        result = true;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static boolean deleteAccountCalendar(ContentResolver cr, String accountName, String name) {
        return deleteCalendarByDisplayName(cr, accountName, "cn.eldaren.himail", name);
    }

    public static boolean deleteCalendarByDisplayName(ContentResolver cr, String accountName, String accountType, String name) {
        boolean result;
        if (isProviderAvailable(cr)) {
            // Matches the display name exactly for the given account name and type; only provider
            // availability is checked first.
            result = cr.delete(CalendarUris.asSyncAdapterOfType(CalendarContract.Calendars.CONTENT_URI, accountName, accountType), "calendar_displayName=?", new String[]{name}) > 0;
        } else {
            result = false;
        }
        return result;
    }

    public static long createCalendar(Context context, String accountName, String displayName, String syncId) {
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
        cv.put(CalendarContract.Calendars._SYNC_ID, syncId);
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
        // Titles ending in a read-only suffix become CAL_ACCESS_READ calendars. All others get
        // CAL_ACCESS_OWNER, the one level isCalendarWritable accepts.
        if (isReadOnly(displayName)) {
            cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_READ);
        } else {
            cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        }
        cv.put(CalendarContract.Calendars.CALENDAR_COLOR, new RandomColor().randomColor());
        cv.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        cv.put(CalendarContract.Calendars.OWNER_ACCOUNT,accountName);
        Uri uri = context.getContentResolver().insert(CalendarUris.asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, accountName),
                cv);
        // The new row id is the second path segment: an inserted URI with path /calendars/42 has
        // the segments calendars and 42, giving 42. A failed insert returns -1.
        return uri != null ? Long.parseLong(uri.getPathSegments().get(1)) : -1;
    }

    private static List<String> findEventIds(CalendarEvent event) {
        Cursor cursor = null;
        Context context = AppRuntime.getContext();
        if (!Permissions.hasCalendarPermissions(context)) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        try {
            // Queries instances in all visible calendars whose time span falls in the event's
            // start-to-end range. Returns null without permission and an empty list when nothing
            // matches.
            cursor = CalendarContract.Instances.query(context.getContentResolver(), new String[]{CalendarContract.Instances.EVENT_ID}, event.getDtStart(), event.getDtEnd());
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    result.add(id);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static String getCalendarSyncId(CalendarEvent event) {
        // Needs both a sync id and a calendar id on the event. The calendar's _SYNC_ID is read
        // only when exactly one calendar row has that id; otherwise null.
        if (TextUtils2.isEmpty(event.getSyncId()) || event.getCalendarId() == null) {
            return null;
        }

        String syncId = null;
        Context context = AppRuntime.getContext();
        if (!Permissions.hasCalendarPermissions(context) || !isProviderAvailable(context.getContentResolver())) {
            return syncId;
        }

        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{CalendarContract.Calendars._SYNC_ID},
                    "_id=?", new String[]{String.valueOf(event.getCalendarId())}, null);
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToNext();
                syncId = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return syncId;
    }

    public static String resolveEventSyncId(CalendarEvent event, String accountName) {
        Cursor cursor = null;
        String syncId = null;

        // Candidate rows come first: with no instance in the event's time window the result is
        // null, even if the event already carries a sync id.
        List<String> eventIds = findEventIds(event);
        if (eventIds == null || eventIds.size() == 0) {
            return syncId;
        }

        if (!TextUtils2.isEmpty(event.getSyncId())) {
            return event.getSyncId();
        }
        Context context = AppRuntime.getContext();
        if (!Permissions.hasCalendarPermissions(context) || !isProviderAvailable(context.getContentResolver())) {
            return syncId;
        }

        Uri uri = CalendarUris.asSyncAdapter(CalendarContract.Events.CONTENT_URI, accountName);
        try {
            ContentResolver resolver = context.getContentResolver();

            for (String id : eventIds) {
                // A candidate matches when its id, title, location and organizer all equal the
                // event's. The first single-row match writes its sync id and calendar id back into
                // the event.
                cursor = resolver.query(uri, new String[]{CalendarContract.Events._SYNC_ID, CalendarContract.Events.CALENDAR_ID},
                        "_id=? AND title=? AND eventLocation=? AND organizer=?",
                        new String[]{id, event.getTitle(), event.getLocation(), event.getOrganizer()}, null);

                if (cursor != null && cursor.getCount() == 1) {
                    cursor.moveToNext();
                    syncId = cursor.getString(0);
                    event.setSyncId(syncId);
                    event.setCalendarId(Long.valueOf(cursor.getInt(1)));
                    // break leaves the matched cursor open and the finally block closes it;
                    // cursors that do not match are closed inside the loop.
                    break;
                }
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return syncId;
    }

    /**
     * Recognises two read-only suffixes; a display name ending in (Read only) returns true.
     */
    private static boolean isReadOnly(String title) {
        return title.endsWith("(Read only)") || title.endsWith("（只读）");
    }
}

package com.eldaren.email.syncadapter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Sync-only provider: it holds no data. It exists so that the calendar sync adapter has an authority
 * to sync under, and so that the per-account calendar sync flags (accountsetup.SyncSettings) have a
 * place in the system's sync settings.
 */
public class CalendarProvider extends ContentProvider {
    public static final String AUTHORITY = "cn.eldaren.himail.calendarProvider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

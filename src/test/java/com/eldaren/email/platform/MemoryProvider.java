package com.eldaren.email.platform;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Android's contacts and calendar providers: one in-memory SQLite table per
 * first path segment (raw_contacts, data, calendars, events, ...), whose (text) columns are
 * added as the projections, writes and selections name them.
 */
public class MemoryProvider extends ContentProvider {
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Set<String> KEYWORDS = new HashSet<>(java.util.Arrays.asList(
            "AND", "OR", "NOT", "NULL", "IS", "ISNULL", "NOTNULL", "IN", "LIKE", "ASC", "DESC", "COLLATE", "NOCASE", "LOCALIZED"));
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    public synchronized Cursor rows(String table, String[] columns, String selection, String[] args) {
        return db.query(table(table, columns, null, selection), columns, selection, args, null, null, null);
    }

    /** Creates the table and the columns that the projection, values and selection (or sort order) name. */
    private String table(String table, String[] columns, ContentValues values, String selection) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> names = new HashSet<>();
        if (columns != null) {
            names.addAll(java.util.Arrays.asList(columns));
        }
        if (values != null) {
            names.addAll(values.keySet());
        }
        if (selection != null) {
            Matcher m = NAME.matcher(selection.replaceAll("'[^']*'", ""));
            while (m.find()) {
                if (!KEYWORDS.contains(m.group().toUpperCase())) {
                    names.add(m.group());
                }
            }
        }
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            names.remove(c.getString(1));
        }
        c.close();
        for (String name : names) {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + name + " TEXT");
        }
        return table;
    }

    /**
     * The selection, narrowed to the row when the uri ends with its id, or to the rows that hold
     * the value a lookup uri ends with (data/emails/lookup/ADDRESS).
     */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String last = uri.getLastPathSegment();
        String id = last.matches("[0-9]+") ? "_id=" + last : "data1=" + android.database.DatabaseUtils.sqlEscapeString(last);
        return selection == null ? id : id + " AND (" + selection + ")";
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // the sort order's columns are made too
        String where = where(uri, selection);
        String table = table(uri.getPathSegments().get(0), projection, null, (where == null ? "" : where) + " " + (sort == null ? "" : sort));
        return db.query(table, projection, where, args, null, null, sort);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri.getPathSegments().get(0), null, values, null), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(uri.getPathSegments().get(0), null, values, selection);
        return db.update(table, values, where(uri, selection), args);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        String table = table(uri.getPathSegments().get(0), null, null, selection);
        return db.delete(table, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

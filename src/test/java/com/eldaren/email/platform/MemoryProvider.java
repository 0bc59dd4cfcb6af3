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
 * added as the projections, writes and selections name them. Data rows are read as Android's
 * provider answers them, with their raw contact's and contact's columns (display_name, ...).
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
        String clauses = (where == null ? "" : where) + " " + (sort == null ? "" : sort);
        if (uri.getPathSegments().get(0).equals("data")) {
            return db.query(dataView(projection, clauses), projection, where, args, null, null, sort);
        }
        if (uri.getPathSegments().get(0).equals("raw_contact_entities")) {
            // ContactsContract.RawContactsEntity: each raw contact's columns with each of its data rows
            table("raw_contacts", RAW, null, null);
            table("data", DATA, null, null);
            return db.query("(SELECT r.*, d._id AS data_id, d." + android.text.TextUtils.join(", d.", DATA)
                    + " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id)", projection, where, args, null, null, sort);
        }
        String table = table(uri.getPathSegments().get(0), projection, null, clauses);
        return db.query(table, projection, where, args, null, null, sort);
    }

    /** The columns of ContactsContract.Data's rows and of the raw contacts they belong to. */
    private static final String[] DATA = {"raw_contact_id", "mimetype", "is_primary", "is_super_primary", "data_version",
            "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12",
            "data13", "data14", "data15", "data_sync1", "data_sync2", "data_sync3", "data_sync4"};
    private static final String[] RAW = {"account_name", "account_type", "data_set", "sourceid", "version", "dirty", "deleted",
            "sync1", "sync2", "sync3", "sync4", "starred", "custom_ringtone", "send_to_voicemail", "times_contacted", "last_time_contacted"};

    /** The display name Android's provider gives a raw contact: its structured name, else nickname, company, number, address. */
    private static String name(String column, String mimetype) {
        return "(SELECT " + column + " FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = '" + mimetype + "' LIMIT 1)";
    }

    /**
     * The data rows as Android's contacts provider answers them (the view ContactsContract.Data
     * reads): each row's own columns joined with its raw contact's account and sync columns and its
     * contact's (one contact a raw contact here) name, lookup key, star and phone number flag.
     */
    private String dataView(String[] projection, String clauses) {
        table("raw_contacts", RAW, null, null);
        table("data", DATA, null, null);
        String full = name("NULLIF(TRIM(COALESCE(n.data4 || ' ', '') || COALESCE(n.data2 || ' ', '') || COALESCE(n.data5 || ' ', '')"
                + " || COALESCE(n.data3, '') || COALESCE(' ' || n.data6, '')), '')", "vnd.android.cursor.item/name");
        String displayName = "COALESCE(" + name("n.data1", "vnd.android.cursor.item/name") + ", " + full + ", "
                + name("n.data1", "vnd.android.cursor.item/nickname") + ", " + name("n.data1", "vnd.android.cursor.item/organization") + ", "
                + name("n.data1", "vnd.android.cursor.item/phone_v2") + ", " + name("n.data1", "vnd.android.cursor.item/email_v2") + ")";
        String alt = name("NULLIF(TRIM(COALESCE(n.data3 || ', ', '') || COALESCE(n.data2, '')), '')", "vnd.android.cursor.item/name");
        Set<String> joined = new java.util.LinkedHashSet<>();
        StringBuilder view = new StringBuilder("(SELECT d.raw_contact_id AS contact_id, d.raw_contact_id AS name_raw_contact_id, ");
        view.append(displayName).append(" AS display_name, COALESCE(").append(alt).append(", ").append(displayName)
                .append(") AS display_name_alt, ").append(displayName).append(" AS sort_key, CASE WHEN ").append(name("1", "vnd.android.cursor.item/name"))
                .append(" IS NOT NULL THEN 40 WHEN ").append(name("1", "vnd.android.cursor.item/nickname")).append(" IS NOT NULL THEN 35 WHEN ")
                .append(name("1", "vnd.android.cursor.item/organization")).append(" IS NOT NULL THEN 30 WHEN ")
                .append(name("1", "vnd.android.cursor.item/phone_v2")).append(" IS NOT NULL THEN 20 WHEN ")
                .append(name("1", "vnd.android.cursor.item/email_v2")).append(" IS NOT NULL THEN 10 ELSE 0 END AS display_name_source, ")
                .append("CAST(d.raw_contact_id AS TEXT) AS lookup, NULL AS photo_id, NULL AS photo_file_id, NULL AS photo_uri, ")
                .append("NULL AS photo_thumb_uri, NULL AS phonetic_name, 1 AS in_visible_group, ")
                .append(name("1", "vnd.android.cursor.item/phone_v2")).append(" IS NOT NULL AS has_phone_number, ")
                .append("r.account_type || COALESCE('/' || r.data_set, '') AS account_type_and_data_set");
        joined.addAll(java.util.Arrays.asList("contact_id", "name_raw_contact_id", "display_name", "display_name_alt", "sort_key",
                "display_name_source", "lookup", "photo_id", "photo_file_id", "photo_uri", "photo_thumb_uri", "phonetic_name",
                "in_visible_group", "has_phone_number", "account_type_and_data_set"));
        for (String column : RAW) {
            String value = column.equals("starred") || column.equals("send_to_voicemail") || column.startsWith("times") || column.startsWith("last")
                    ? "COALESCE(r." + column + ", 0)" : "r." + column;
            view.append(", ").append(value).append(" AS ").append(column);
            joined.add(column);
        }
        // the row's own columns, and those the query names that the view has not
        Set<String> own = new java.util.LinkedHashSet<>();
        if (projection != null) {
            own.addAll(java.util.Arrays.asList(projection));
        }
        Matcher m = NAME.matcher(clauses.replaceAll("'[^']*'", ""));
        while (m.find()) {
            if (!KEYWORDS.contains(m.group().toUpperCase())) {
                own.add(m.group());
            }
        }
        own.removeAll(joined);
        table("data", own.toArray(new String[0]), null, null);
        Cursor c = db.rawQuery("PRAGMA table_info(data)", null);
        while (c.moveToNext()) {
            if (!joined.contains(c.getString(1))) {
                view.append(", d.").append(c.getString(1));
            }
        }
        c.close();
        return view.append(" FROM data d LEFT JOIN raw_contacts r ON r._id = d.raw_contact_id)").toString();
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

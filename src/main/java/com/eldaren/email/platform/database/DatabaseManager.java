/*
 * Stores and loads the app's mail entities in the greenDAO database, and handles field encryption
 * for them. The enum singleton opens eldaren.db once, through a helper that upgrades older files
 * one schema version at a time, and then hands out one shared session. The static encrypt and
 * decrypt methods copy an entity by reflection, passing each String field through the AES helper
 * whenever Logger2.encryptionEnabled is set. The query methods read whole tables in pages of at
 * most 1000 rows. They retry with smaller pages when a read fails.
 */
package com.eldaren.email.platform.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.eldaren.email.security.AESUtilities;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.FollowUpFlags;
import com.eldaren.email.model.OperationType;
import com.eldaren.email.model.meta.MetaDaoSession;
import com.eldaren.email.model.meta.MetaSchema;
import com.eldaren.email.model.meta.TaskMetaDao;
import com.eldaren.email.sync.model.SyncConfig;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.mailutil.AttachmentFiles;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A single-value enum, so INSTANCE is created once by the class loader and holds the only master
 * and session. Callers reach it through init, getDefaultSession or getSession.
 */
public enum DatabaseManager {
    INSTANCE;

    /**
     * Schema object built on the writable SQLiteDatabase. It is null until initDatabase succeeds,
     * and initDatabase uses that null as its "not opened yet" marker.
     */
    private MetaSchema master;
    /**
     * Session created from master with no identity scope. getSession returns it and opens the
     * database first if it is still null.
     */
    private MetaDaoSession session;
    /**
     * Caches each entity class's public no-arg constructor, so repeated encrypt and decrypt calls
     * skip the reflective lookup. The map is only read and written inside the synchronized block
     * on this object, together with fieldCache.
     */
    private static final Map<Class, Constructor> constructorCache = new ConcurrentHashMap<>();
    /**
     * Caches getDeclaredFields() per class. This holds only the fields declared on that exact
     * class, not inherited ones, so inherited fields are never copied to the new instance.
     */
    private static final Map<Class, Field[]> fieldCache = new ConcurrentHashMap<>();

    /**
     * Returns a new instance of origin's runtime class with its String fields encrypted; origin
     * itself is not modified. origin must be non-null, and its class must have a public no-arg
     * constructor, or an AssertionError is thrown after logging.
     */
    public static <T> T encrypt(T origin) {
        T newInstance;
        try {
            Class<? extends Object> clazz = origin.getClass();
            Constructor<T> constructor;
            Field[] fields;
            // Both caches are checked and filled under one lock, so a class's constructor and
            // field array are always stored together. Two threads cannot both look them up at
            // once.
            synchronized (constructorCache) {
                constructor = constructorCache.get(clazz);
                if (constructor == null) {
                    constructor = (Constructor<T>) clazz.getConstructor();
                    constructorCache.put(clazz, constructor);
                }
                fields = fieldCache.get(clazz);
                if (fields == null) {
                    fields = clazz.getDeclaredFields();
                    fieldCache.put(clazz, fields);
                }
            }
            newInstance = encryptFields(origin, constructor, fields);
        } catch (NoSuchMethodException e) {
            Logger2.error(Logger2.LogCategory.ENTITY, e, "No such method");
            throw new AssertionError();
        }
        return newInstance;
    }

    /**
     * Builds the copy field by field. Strings are truncated, then encrypted and set on the new
     * object; every other non-null value is assigned as the same reference. Null fields are
     * skipped and keep whatever value the no-arg constructor gave them.
     */
    private static <T> T encryptFields(T origin, Constructor<T> constructor, Field[] fields) {
        T newInstance;
        try {
            newInstance = constructor.newInstance();
            for (Field field : fields) {
                // Private entity fields cannot be read or written by reflection unless they are
                // made accessible first.
                field.setAccessible(true);
                Object value = field.get(origin);
                if (value == null) {
                    continue;
                }
                if (field.getType().equals(String.class)) {
                    final String origValue = (String) value;
                    // A String longer than 1,000,000 characters is cut to its first 1,000,000
                    // before encryption. For example, a 1,200,000-character body is stored as its
                    // first 1,000,000 characters, and the rest is lost.
                    if (origValue.length() > 1000000) {
                        String truncatedValue = origValue.substring(0, 1000000);
                        String encrypted = encryptString(truncatedValue);
                        field.set(newInstance, encrypted);
                    } else {
                        String encrypted = encryptString(origValue);
                        field.set(newInstance, encrypted);
                    }
                } else {
                    // Non-String values such as numbers, dates and byte arrays are shared with
                    // origin rather than copied deeply.
                    field.set(newInstance, value);
                }
            }
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException
                | IllegalArgumentException e) {
            Logger2.error(Logger2.LogCategory.ENTITY, e, "encrypt error ");
            // After any reflection failure both caches are emptied, so the next call looks up the
            // constructor and fields again instead of reusing entries that may be stale. Then the
            // AssertionError is thrown.
            constructorCache.clear();
            fieldCache.clear();
            throw new AssertionError();
        }

        return newInstance;
    }

    /**
     * When Logger2.encryptionEnabled is false the string is returned unchanged, so the database
     * then holds plain text. decryptString mirrors this rule.
     */
    private static String encryptString(String s) {
        return Logger2.encryptionEnabled ? AESUtilities.getInstance().encrypt(s) : s;
    }

    /**
     * The inverse of encrypt. It builds a new instance whose String fields are decrypted, and it
     * shares the same caches, lock and failure handling.
     */
    public static <T> T decrypt(T origin) {
        T newInstance;
        try {
            Class<? extends Object> clazz = origin.getClass();
            Constructor<T> constructor;
            Field[] fields;
            synchronized (constructorCache) {
                constructor = constructorCache.get(clazz);
                if (constructor == null) {
                    constructor = (Constructor<T>) clazz.getConstructor();
                    constructorCache.put(clazz, constructor);
                }
                fields = fieldCache.get(clazz);
                if (fields == null) {
                    fields = clazz.getDeclaredFields();
                    fieldCache.put(clazz, fields);
                }
            }
            newInstance = decryptFields(origin, constructor, fields);
        } catch (NoSuchMethodException e) {
            Logger2.error(Logger2.LogCategory.ENTITY, e, "No such method");
            throw new AssertionError();
        }
        return newInstance;
    }

    /**
     * Unlike encryptFields there is no length cap here. Each non-null String is decrypted whole,
     * and other non-null values are copied by reference.
     */
    private static <T> T decryptFields(T origin, Constructor<T> constructor, Field[] fields) {
        T newInstance;
        try {
            newInstance = constructor.newInstance();
            for (Field field : fields) {
                field.setAccessible(true);
                Object value = field.get(origin);
                if (value == null) {
                    continue;
                }
                if (field.getType().equals(String.class)) {
                    String decrypted = decryptString((String) value);
                    field.set(newInstance, decrypted);
                } else {
                    field.set(newInstance, value);
                }
            }
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException
                | IllegalArgumentException e) {
            Logger2.error(Logger2.LogCategory.ENTITY, e, "decrypt error");
            constructorCache.clear();
            fieldCache.clear();
            throw new AssertionError();
        }
        return newInstance;
    }

    /**
     * Must use the same encryptionEnabled flag that was in force when the value was written, or
     * the text comes back unchanged or fails to decrypt.
     */
    private static String decryptString(String s) {
        return Logger2.encryptionEnabled ? AESUtilities.getInstance().decrypt(s) : s;
    }

    /**
     * Opens the database with the given context. Later calls do nothing, because initDatabase only
     * acts while master is null.
     */
    public static void init(Context context) {
        INSTANCE.initDatabase(context);
    }

    /**
     * Returns the shared session, opening the database on first use with AppRuntime's context if
     * init was not called.
     */
    public static MetaDaoSession getDefaultSession() {
        return INSTANCE.getSession();
    }

    /**
     * Loads every row of the table in its default order with no filter, using 1000-row pages
     * through queryAllBatched.
     */
    public static <T> List<T> queryAll(final org.greenrobot.greendao.AbstractDao<T, Long> dao) {
        return queryAllBatched(dao, null, false);
    }

    /**
     * Returns at most 1000 rows starting at offset. offset must be at least 0 and below dao.count(),
     * so even offset 0 throws when that count is 0.
     */
    public static <T> List<T> queryRange(org.greenrobot.greendao.AbstractDao<T, Long> dao, org.greenrobot.greendao.Property orderProperty, boolean asc,
            int limit, int offset, org.greenrobot.greendao.query.WhereCondition condition) {
        if (offset < 0 || offset >= dao.count()) {
            throw new IllegalStateException("offset is less than 0 or more than total amount");
        }
        // Limits above 1000 are clamped, so a request for 5000 rows returns at most 1000.
        limit = limit > 1000 ? 1000 : limit;
        List<T> result;
        // Reached when the caller passes zero or a negative limit, or when halving in the retry
        // below has worn the limit down to 0. The method then logs the call stack and returns an
        // immutable empty list.
        if (limit < 1) {
            Logger2.errorWithStack("GreenDaoUtils", new Exception("invoke stack"),
                    "queryAllLarge() return empty list");
            result = Collections.emptyList();
        } else {
            org.greenrobot.greendao.query.QueryBuilder<T> builder = dao.queryBuilder();
            builder.limit(limit);
            builder.offset(offset);
            // The condition is optional; with null, all rows from the offset onward are read.
            if (condition != null) {
                builder.where(condition, new org.greenrobot.greendao.query.WhereCondition[0]);
            }
            // Without an order property, rows come back in whatever order SQLite returns them.
            // Stable paging relies on that order staying the same between calls.
            if (null != orderProperty) {
                if (asc) {
                    builder.orderAsc(new org.greenrobot.greendao.Property[]{orderProperty});
                } else {
                    builder.orderDesc(new org.greenrobot.greendao.Property[]{orderProperty});
                }
            }
            try {
                result = builder.list();
            } catch (IllegalStateException e) {
                // On an IllegalStateException from the read, the same page is retried with half
                // the limit. For example 1000, 500, 250, 125, 62, 31, 15, 7, 3 and 1 are tried in
                // turn, and then 0 returns an empty list. Each retry also checks the offset
                // against dao.count() again.
                result = queryRange(dao, orderProperty, asc, limit / 2, offset, condition);
            }
        }

        return result;
    }

    /**
     * Reads the whole table page by page, with no filter, in the given order. An empty table gives
     * an empty list without calling queryRange, so the zero-count exception in queryRange is never
     * reached from here.
     */
    public static <T> List<T> queryAllBatched(final org.greenrobot.greendao.AbstractDao<T, Long> query,
            org.greenrobot.greendao.Property orderBy, boolean asc) {
        int batch = 1000;
        long total = query.count();
        // The list is presized to the row count read before the loop. If rows are added meanwhile,
        // the list simply grows.
        List<T> result = new ArrayList<>((int) total);
        List<T> part;
        // The offset advances by the number of rows actually returned, not by the batch size,
        // because queryRange may return fewer rows after halving. With 2500 rows and no failures
        // the offsets are 0, 1000 and 2000, giving pages of 1000, 1000 and 500.
        for (int offset = 0; offset < total; offset += part.size()) {
            part = queryRange(query, orderBy, asc, batch, offset, null);
            // An empty page ends the loop, so when queryRange gives up at some offset the rows
            // read up to that point are returned.
            if (part.isEmpty()) {
                break;
            }
            result.addAll(part);
        }
        return result;
    }

    /**
     * Synchronized on INSTANCE, so concurrent first calls open the database only once. Once master
     * is set, later calls return at once.
     */
    private synchronized void initDatabase(Context context) {
        if (master == null) {
            File databaseFile = context.getDatabasePath("eldaren.db");
            // The missing-file and permission checks only report events and never stop
            // initialization. On a fresh install the file does not exist yet, and the open helper
            // creates it below.
            if (!databaseFile.exists()) {
                Logger2.reportEvent(Logger2.LogEvent.DATA_BASE_NOT_EXIST.name(),
                        "can not find database file: %s", databaseFile.getAbsolutePath());
            }
            if (!databaseFile.canWrite()) {
                Logger2.reportEvent(Logger2.LogEvent.DATA_BASE_CAN_NOT_WRITE.name(),
                        "do not has permission to write database file");
            }

            if (!databaseFile.canRead()) {
                Logger2.reportEvent(Logger2.LogEvent.DATA_BASE_CAN_NOT_READ.name(),
                        "do not has permission to read database file");
            }
            MetaSchema.CreateOpenHelper helper = createOpenHelper(context);
            // Opening the writable database is what runs the helper's create or onUpgrade
            // callbacks. Any migration therefore finishes before master and session are assigned.
            SQLiteDatabase db = helper.getWritableDatabase();
            master = new MetaSchema(db);
            // IdentityScopeType.None makes greenDAO skip its entity cache, so each query returns
            // freshly built objects rather than instances shared with earlier loads.
            session = master.newSession(org.greenrobot.greendao.identityscope.IdentityScopeType.None);
        }
    }

    /**
     * The file name here must match the one checked in initDatabase, or those checks report on a
     * different file.
     */
    private MetaSchema.CreateOpenHelper createOpenHelper(final Context context) {
        return new SchemaUpgradeHelper(context, "eldaren.db", null);
    }

    /**
     * The null check runs outside any lock, but initDatabase itself is synchronized and does
     * nothing once master is set, so racing callers still open the database once.
     */
    public MetaDaoSession getSession() {
        if (session == null) {
            initDatabase(AppRuntime.getContext());
        }
        return session;
    }

    /**
     * Open helper that upgrades an existing eldaren.db one schema version at a time.
     */
    private static class SchemaUpgradeHelper extends MetaSchema.CreateOpenHelper {
        public SchemaUpgradeHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        /**
         * Upgrades run in ascending order and each block raises oldVersion, so one call runs every
         * later step. For example, oldVersion 36 runs upgradeTo37, 38 and 39 in turn and ends at
         * 39. A new schema version needs a new block appended after the last one, in the same
         * pattern.
         */
        @Override
        public void onUpgrade(final org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
            // step through every migration from the old version upwards
            if (1 == oldVersion) {
                upgradeTo2(db);
                oldVersion = 2;
            }
            if (2 == oldVersion) {
                upgradeTo3(db);
                oldVersion = 3;
            }
            if (3 == oldVersion) {
                upgradeTo4(db);
                oldVersion = 4;
            }
            if (4 == oldVersion) {
                upgradeTo5(db);
                oldVersion = 5;
            }
            if (5 == oldVersion) {
                upgradeTo6(db);
                oldVersion = 6;
            }
            if (6 == oldVersion) {
                upgradeTo7(db);
                oldVersion = 7;
            }
            if (7 == oldVersion) {
                upgradeTo8(db);
                oldVersion = 8;
            }
            if (8 == oldVersion) {
                upgradeTo9(db);
                oldVersion = 9;
            }
            if (9 == oldVersion) {
                upgradeTo10(db);
                oldVersion = 10;
            }
            if (10 == oldVersion) {
                upgradeTo11(db);
                oldVersion = 11;
            }
            if (11 == oldVersion) {
                upgradeTo12(db);
                oldVersion = 12;
            }
            if (12 == oldVersion) {
                upgradeTo13(db);
                oldVersion = 13;
            }
            if (13 == oldVersion) {
                upgradeTo14(db);
                oldVersion = 14;
            }
            if (14 == oldVersion) {
                upgradeTo15(db);
                oldVersion = 15;
            }
            if (15 == oldVersion) {
                upgradeTo16(db);
                oldVersion = 16;
            }
            if (16 == oldVersion) {
                upgradeTo17(db);
                oldVersion = 17;
            }
            if (17 == oldVersion) {
                upgradeTo18(db);
                oldVersion = 18;
            }
            if (18 == oldVersion) {
                upgradeTo19(db);
                oldVersion = 19;
            }
            if (19 == oldVersion) {
                upgradeTo20(db);
                oldVersion = 20;
            }
            if (20 == oldVersion) {
                upgradeTo21(db);
                oldVersion = 21;
            }
            if (21 == oldVersion) {
                upgradeTo22(db);
                oldVersion = 22;
            }
            if (22 == oldVersion) {
                upgradeTo23(db);
                oldVersion = 23;
            }
            if (23 == oldVersion) {
                upgradeTo24(db);
                oldVersion = 24;
            }
            if (24 == oldVersion) {
                upgradeTo25(db);
                oldVersion = 25;
            }
            if (25 == oldVersion) {
                upgradeTo26(db);
                oldVersion = 26;
            }
            if (26 == oldVersion) {
                upgradeTo27(db);
                oldVersion = 27;
            }
            if (27 == oldVersion) {
                upgradeTo28(db);
                oldVersion = 28;
            }
            if (28 == oldVersion) {
                upgradeTo29(db);
                oldVersion = 29;
            }
            if (29 == oldVersion) {
                upgradeTo30(db);
                oldVersion = 30;
            }
            if (30 == oldVersion) {
                upgradeTo31(db);
                oldVersion = 31;
            }
            if (31 == oldVersion) {
                upgradeTo32(db);
                oldVersion = 32;
            }
            if (32 == oldVersion) {
                upgradeTo33(db);
                oldVersion = 33;
            }
            if (33 == oldVersion) {
                upgradeTo34(db);
                oldVersion = 34;
            }
            if (34 == oldVersion) {
                upgradeTo35(db);
                oldVersion = 35;
            }
            if (35 == oldVersion) {
                upgradeTo36(db);
                oldVersion = 36;
            }
            if (36 == oldVersion) {
                upgradeTo37(db);
                oldVersion = 37;
            }
            if (37 == oldVersion) {
                upgradeTo38(db);
                oldVersion = 38;
            }
            if (38 == oldVersion) {
                upgradeTo39(db);
                oldVersion = 39;
            }

            // The version reached after the chain is passed to the parent helper's onUpgrade
            // whenever it differs from newVersion. This happens for a target newer than 39, or for
            // a starting version that none of the blocks matches.
            if (oldVersion != newVersion) {
                super.onUpgrade(db, oldVersion, newVersion);
            }
        }

        /**
         * On HostAuth rows that have a non-empty PASSWORD and no REFRESH_TOKEN, clears the bits
         * set in 384 from FLAGS with a bitwise AND NOT, leaving all other FLAGS bits unchanged.
         */
        private void upgradeTo39(final org.greenrobot.greendao.database.Database db) {
            final String amendAuthFlagSql = "UPDATE HostAuth set FLAGS = FLAGS & ~384 where "
                    + "(PASSWORD NOT NULL and PASSWORD != '') and "
                    + "(REFRESH_TOKEN IS NULL or REFRESH_TOKEN = '')";
            db.execSQL(amendAuthFlagSql);
        }

        /**
         * Adds the same text column to both Message and Operation; existing rows get NULL in it.
         */
        private void upgradeTo38(final org.greenrobot.greendao.database.Database db) {
            final String alterMessageSql = "ALTER TABLE Message ADD COLUMN 'GMAIL_MESSAGE_ID' TEXT";
            db.execSQL(alterMessageSql);

            final String alterOperationSql = "ALTER TABLE Operation ADD COLUMN 'GMAIL_MESSAGE_ID' TEXT";
            db.execSQL(alterOperationSql);
        }

        /**
         * Adds an integer column to Message; existing rows hold NULL until the app writes it.
         */
        private void upgradeTo37(final org.greenrobot.greendao.database.Database db) {
            final String alterMessageSql = "ALTER TABLE Message ADD COLUMN 'LAST_VERB_EXECUTION_TIME' INTEGER";
            db.execSQL(alterMessageSql);
        }

        // rewrite attachment provider uris into the persisted uri format
        private void upgradeTo36(final org.greenrobot.greendao.database.Database db) {
            // CONTENT_URI is stored encrypted. Each value is therefore decrypted before it is
            // parsed, and the rewritten value is encrypted again before the UPDATE.
            Cursor attachmentCursor = db.rawQuery("SELECT CONTENT_URI, _id FROM Attachment", null);
            if (null != attachmentCursor) {
                try {
                    int uriIndex = attachmentCursor.getColumnIndex("CONTENT_URI");
                    int attachmentIdIndex = attachmentCursor.getColumnIndex("_id");
                    while (attachmentCursor.moveToNext()) {
                        String uri = decryptString(attachmentCursor.getString(uriIndex));
                        int attachmentId = attachmentCursor.getInt(attachmentIdIndex);
                        // Empty values and URIs that AttachmentFiles already treats as its own are
                        // left alone. Only URIs with the listed provider authority are rewritten.
                        if (!TextUtils.isEmpty(uri) && !AttachmentFiles.isEldarenUri(uri)) {
                            Uri emailUri = Uri.parse(uri);
                            if ("cn.eldaren.himail.attachmentprovider".equals(emailUri.getAuthority())) {
                                try {
                                    // The first path segment is taken as the account id and the
                                    // second as the attachment id. A missing or non-numeric
                                    // segment throws, and the catch below then skips just that
                                    // row.
                                    List<String> emailSegment = emailUri.getPathSegments();
                                    long accountId = Long.parseLong(emailSegment.get(0));
                                    long attachId = Long.parseLong(emailSegment.get(1));
                                    String persistUri = AttachmentFiles.buildPersistUri(accountId, attachId);
                                    db.execSQL("UPDATE Attachment SET CONTENT_URI = ? WHERE _id = ?", new Object[]{encryptString(persistUri), attachmentId});
                                } catch (Throwable e) {
                                    // skip attachments whose uri cannot be converted
                                }
                            }
                        }
                    }
                } finally {
                    // The cursor is closed quietly in finally, so a failure during the scan does
                    // not leak it or hide the original exception.
                    org.apache.commons.io.IOUtils.closeQuietly(attachmentCursor);
                }
            }
        }

        /**
         * Adds a text column to Mailbox; existing mailboxes hold NULL.
         */
        private void upgradeTo35(final org.greenrobot.greendao.database.Database db) {
            String alterTableSql = "ALTER TABLE Mailbox ADD COLUMN 'SYNC_STATUS' TEXT";
            db.execSQL(alterTableSql);
        }

        /**
         * Removes Mailbox rows of TYPE 1 whose SERVER_ID is NULL or empty; rows of other types are
         * not touched.
         */
        private void upgradeTo34(final org.greenrobot.greendao.database.Database db) {
            String refreshDBStatusSql = "DELETE FROM Mailbox WHERE (SERVER_ID IS NULL OR SERVER_ID = '') AND TYPE = 1 ";
            db.execSQL(refreshDBStatusSql);
        }

        /**
         * Both columns are declared without a type, which SQLite accepts; values are then stored
         * as given, with no type conversion.
         */
        private void upgradeTo33(final org.greenrobot.greendao.database.Database db) {
            final String addItemReferenceIdSql = "ALTER TABLE Message ADD COLUMN 'REFERENCE_ITEM_ID'";
            db.execSQL(addItemReferenceIdSql);

            final String addCollectionReferenceIdSql = "ALTER TABLE Message ADD COLUMN 'REFERENCE_COLLECTION_ID'";
            db.execSQL(addCollectionReferenceIdSql);
        }

        /**
         * The two new Account columns have no declared type. They are added first because the
         * UPDATEs below write to them.
         */
        private void upgradeTo32(final org.greenrobot.greendao.database.Database db) {
            String addContactAutoSyncSql = "ALTER TABLE Account ADD COLUMN 'CONTACT_AUTO_SYNC'";
            db.execSQL(addContactAutoSyncSql);
            String addCalendarAutoSyncSql = "ALTER TABLE Account ADD COLUMN 'CALENDAR_AUTO_SYNC'";
            db.execSQL(addCalendarAutoSyncSql);

            // Every account is switched on for email auto sync. This UPDATE requires an
            // EMAIL_AUTO_SYNC column to already exist on Account.
            String initAccountEmailAutoSyncSql = "UPDATE Account SET EMAIL_AUTO_SYNC = 1";
            db.execSQL(initAccountEmailAutoSyncSql);
            String initAccountContactAutoSyncSql = "UPDATE Account SET CONTACT_AUTO_SYNC = SYNC_CONTACT";
            db.execSQL(initAccountContactAutoSyncSql);
            String initAccountCalendarAutoSyncSql = "UPDATE Account SET CALENDAR_AUTO_SYNC = SYNC_CALENDAR";
            db.execSQL(initAccountCalendarAutoSyncSql);

            // Runs after CALENDAR_AUTO_SYNC has been copied from SYNC_CALENDAR. Mailboxes of TYPE
            // 65 then get AUTO_SYNC = 0 for exactly those accounts whose calendar sync was off.
            String closeInvisibleCalendarAutoSyncSql = "UPDATE Mailbox SET AUTO_SYNC = 0 where TYPE = ? and "
                    + "ACCOUNT_KEY IN (SELECT _id FROM Account WHERE CALENDAR_AUTO_SYNC = 0)";
            db.execSQL(closeInvisibleCalendarAutoSyncSql, new Object[]{65});
        }

        /**
         * Adds one integer column each to Account and Message; existing rows get NULL.
         */
        private void upgradeTo31(final org.greenrobot.greendao.database.Database db) {
            final String addAccountMessageFetchTruncationSql = "ALTER TABLE Account ADD COLUMN 'FETCH_MESSAGE_TRUNCATION' INTEGER";
            db.execSQL(addAccountMessageFetchTruncationSql);

            final String addMessageLastTruncationSql = "ALTER TABLE Message ADD COLUMN 'LAST_TRUNCATION_SIZE' INTEGER";
            db.execSQL(addMessageLastTruncationSql);
        }

        /**
         * 根据account表字段SYNC_INTERVAL值，将其转化为AUTO_SYNC_FREQUENCY_CONFIG字段里表示自动同步间隔的字段
         */
        private void upgradeTo30(final org.greenrobot.greendao.database.Database db) {
            // add new column AUTO_SYNC_FREQUENCY_CONFIG
            final String addSyncFrequencyConfigSql = "ALTER TABLE Account ADD COLUMN 'AUTO_SYNC_FREQUENCY_CONFIG' TEXT";
            // The column must exist before the per-account UPDATEs below can write to it.
            db.execSQL(addSyncFrequencyConfigSql);

            // query sync interval from database
            final String queryAllAccountSql = "SELECT SYNC_INTERVAL, _id FROM Account";
            Cursor cursor = db.rawQuery(queryAllAccountSql, null);

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    // Each account's SYNC_INTERVAL is wrapped in a SyncConfig, turned into JSON,
                    // encrypted and written to the new column for that row's _id.
                    do {
                        int syncInterval;
                        int accountId;
                        try {
                            syncInterval = cursor.getInt(cursor.getColumnIndex("SYNC_INTERVAL"));
                            accountId = cursor.getInt(cursor.getColumnIndex("_id"));
                        } catch (Exception e) {
                            Logger2.log(DatabaseManager.class.getSimpleName(), "Get sync interval from database fail: " + e.getMessage());
                            // Inside a do-while, continue jumps to the moveToNext() condition, so
                            // a row that cannot be read is logged and skipped while the loop moves
                            // on.
                            continue;
                        }

                        // write the syncintervalconfig to database
                        final String updateSyncFrequencyConfigSql = "UPDATE Account SET AUTO_SYNC_FREQUENCY_CONFIG = ? where _id = ?";
                        db.execSQL(updateSyncFrequencyConfigSql, new Object[] { encryptString(new SyncConfig(syncInterval).toJson()), (long) accountId });

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        /**
         * Adds two integer columns to Message. Each SQLite ALTER TABLE adds only one column, hence
         * the separate statements.
         */
        private void upgradeTo29(final org.greenrobot.greendao.database.Database db) {
            String addSignAlgorithmSql = "ALTER TABLE Message ADD COLUMN 'SIGNATURE_ALGORITHM' INTEGER;";
            db.execSQL(addSignAlgorithmSql);

            String addEncryptionAlgorithmSql = "ALTER TABLE Message ADD COLUMN 'ENCRYPTION_ALGORITHM' INTEGER;";
            db.execSQL(addEncryptionAlgorithmSql);
        }

        /**
         * Adds the same pair of integer columns to Account that upgradeTo29 adds to Message.
         */
        private void upgradeTo28(final org.greenrobot.greendao.database.Database db) {
            String addSignAlgorithmSql = "ALTER TABLE Account ADD COLUMN 'SIGNATURE_ALGORITHM' INTEGER";
            db.execSQL(addSignAlgorithmSql);

            String addEncryptionAlgorithmSql = "ALTER TABLE Account ADD COLUMN 'ENCRYPTION_ALGORITHM' INTEGER";
            db.execSQL(addEncryptionAlgorithmSql);
        }

        /**
         * Adds a boolean column to Account; existing accounts hold NULL until it is set.
         */
        private void upgradeTo27(final org.greenrobot.greendao.database.Database db) {
            final String addEmailSyncColumnSql = "ALTER TABLE Account ADD COLUMN 'SYNC_EMAIL' BOOLEAN";
            db.execSQL(addEmailSyncColumnSql);
        }

        /**
         * Adds the follow-up columns, then fills them in from the older favorite flag and mark
         * operations, for accounts whose host protocol matches one value.
         */
        private void upgradeTo26(final org.greenrobot.greendao.database.Database db) {
            final String addMessageFollowupSql = "ALTER TABLE Message ADD COLUMN 'FOLLOW_UP' TEXT;";
            db.execSQL(addMessageFollowupSql);
            final String addOperationFollowupSql = "ALTER TABLE Operation ADD COLUMN 'FOLLOW_UP' TEXT;";
            db.execSQL(addOperationFollowupSql);
            final String addOperationFollowupOriginSql = "ALTER TABLE Operation ADD COLUMN 'FOLLOW_UP_ORIGIN' TEXT;";
            db.execSQL(addOperationFollowupOriginSql);

            // Each state is built once as JSON with Gson and then encrypted, so it has the same
            // form as follow-up values the app stores itself.
            final String noFlagStatus = encryptString(new Gson().toJson(FollowUpFlags.build(0)));
            final String flaggedStatus = encryptString(new Gson().toJson(FollowUpFlags.build(2)));
            // HostAuth.PROTOCOL is stored encrypted, so the clause compares it with the encrypted
            // protocol literal. This only matches if the encryption gives the same text as the
            // stored value.
            final String encryptedEASProtocol = encryptString("EAS");
            final String exchangeMessageSql = "_ID IN (SELECT Message._ID FROM Message, "
                    + "Account WHERE Message.ACCOUNT_KEY = Account._ID AND "
                    + "Account._ID IN (SELECT Account._ID FROM Account, HostAuth WHERE "
                    + "Account.HOST_AUTH_KEY = HostAuth._ID AND HostAuth."
                    + "PROTOCOL = '" + encryptedEASProtocol + "'))";
            // Favorites that are NULL or 0 get the state built from 0, and favorites equal to 1
            // get the state built from 2. Other FLAG_FAVORITE values are left without a follow-up.
            String convertMessageSql1 = "UPDATE Message SET FOLLOW_UP = ? WHERE (FLAG_FAVORITE IS NULL OR "
                    + "FLAG_FAVORITE = 0) AND " + exchangeMessageSql;
            db.execSQL(convertMessageSql1, new Object[]{noFlagStatus});
            String convertMessageSql2 = "UPDATE Message SET FOLLOW_UP = ? WHERE FLAG_FAVORITE = 1 AND " + exchangeMessageSql;
            db.execSQL(convertMessageSql2, new Object[]{flaggedStatus});

            // A pending operation with OPERATOR 1 and MARK_VALUE 1 becomes a FOLLOWUP operation
            // whose new state is flagged and whose origin state is unflagged. The next statement
            // does the reverse for MARK_VALUE 0. The same _ID clause is appended to both.
            String convertOperationSetFlaggedSql = "UPDATE Operation SET FOLLOW_UP = ? , FOLLOW_UP_ORIGIN = ? , "
                    + "OPERATOR = ? WHERE OPERATOR = 1 AND MARK_VALUE = 1 AND " + exchangeMessageSql;
            db.execSQL(convertOperationSetFlaggedSql, new Object[]{flaggedStatus, noFlagStatus, OperationType.FOLLOWUP.getCode()});

            String convertOperationSetUnflaggedSql = "UPDATE Operation SET FOLLOW_UP = ? , FOLLOW_UP_ORIGIN = ? , "
                    + "OPERATOR = ? WHERE OPERATOR = 1 AND MARK_VALUE = 0 AND " + exchangeMessageSql;
            db.execSQL(convertOperationSetUnflaggedSql, new Object[]{noFlagStatus, flaggedStatus, OperationType.FOLLOWUP.getCode()});
        }

        /**
         * Adds an integer column to Message.
         */
        private void upgradeTo25(final org.greenrobot.greendao.database.Database db) {
            final String addSensitivityColumnSql = "ALTER TABLE Message ADD COLUMN 'SENSITIVITY' INTEGER;";
            db.execSQL(addSensitivityColumnSql);
        }

        /**
         * Adds two text columns to HostAuth; existing rows get NULL in both.
         */
        private void upgradeTo24(final org.greenrobot.greendao.database.Database db) {
            String addUsernameColumnSql = "ALTER TABLE HostAuth ADD COLUMN 'SEND_USERNAME' TEXT";
            db.execSQL(addUsernameColumnSql);

            String addPasswordColumnSql = "ALTER TABLE HostAuth ADD COLUMN 'SEND_PASSWORD' TEXT";
            db.execSQL(addPasswordColumnSql);
        }

        /**
         * Adds an integer column to Account.
         */
        private void upgradeTo23(final org.greenrobot.greendao.database.Database db) {
            final String addAttachSizeSql = "ALTER TABLE Account ADD COLUMN 'MAX_ATTACHMENT_SIZE' INTEGER";
            db.execSQL(addAttachSizeSql);
        }

        /**
         * Adds a boolean column to Account.
         */
        private void upgradeTo22(final org.greenrobot.greendao.database.Database db) {
            final String addShowInUnitedSql = "ALTER TABLE Account ADD COLUMN 'SHOW_IN_UNITED_INBOX' BOOLEAN;";
            db.execSQL(addShowInUnitedSql);
        }

        private void upgradeTo21(final org.greenrobot.greendao.database.Database db) {
            // Passing true makes greenDAO create the table with IF NOT EXISTS, so this step does
            // not fail when the table is already present.
            TaskMetaDao.createTable(db, true);

            final String addAccountSyncTaskSql = "ALTER TABLE Account ADD COLUMN 'SYNC_TASK' BOOLEAN;";
            db.execSQL(addAccountSyncTaskSql);
        }

        /**
         * Adds the Policy columns one statement at a time, since SQLite's ALTER TABLE adds a
         * single column per statement. Every existing Policy row gets NULL in each new column.
         */
        private void upgradeTo20(final org.greenrobot.greendao.database.Database db) {
            final String deviceEnablePwdSql = "ALTER TABLE Policy ADD COLUMN 'DEVICE_PASSWORD_ENABLED' BOOLEAN;";
            db.execSQL(deviceEnablePwdSql);

            final String allowBlueToothSql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_BLUETOOTH' INTEGER;";
            db.execSQL(allowBlueToothSql);

            final String allowBrowserSql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_BROWSER' BOOLEAN;";
            db.execSQL(allowBrowserSql);

            final String allowConsumerEmailSql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_CONSUMER_EMAIL' BOOLEAN;";
            db.execSQL(allowConsumerEmailSql);

            final String allowDesktopSyncSql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_DESKTOP_SYNC' BOOLEAN;";
            db.execSQL(allowDesktopSyncSql);

            final String allowInternetSharingSql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_INTERNET_SHARING' BOOLEAN;";
            db.execSQL(allowInternetSharingSql);

            final String allowIRDASql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_IR_DA' BOOLEAN;";
            db.execSQL(allowIRDASql);

            final String allowPopImapSql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_POP_IMAP_EMAIL' BOOLEAN;";
            db.execSQL(allowPopImapSql);

            final String allowRemoteDesktopSql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_REMOTE_DESKTOP' BOOLEAN;";
            db.execSQL(allowRemoteDesktopSql);

            final String allowSimpleDevicePwdSql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_SIMPLE_DEVICE_PASSWORD' BOOLEAN;";
            db.execSQL(allowSimpleDevicePwdSql);

            final String allowSmimeSql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_SMIME_ALGORITHM_NEGOTIATION' INTEGER;";
            db.execSQL(allowSmimeSql);

            final String allowSmimeSoftCertsSql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_SMIME_SOFT_CERTS' BOOLEAN;";
            db.execSQL(allowSmimeSoftCertsSql);

            final String allowSdCardSql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_STORAGE_CARD' BOOLEAN;";
            db.execSQL(allowSdCardSql);

            final String allowTextMessageSql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_TEXT_MESSAGE' BOOLEAN;";
            db.execSQL(allowTextMessageSql);

            final String allowUnsignedAppSql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_UNSIGNED_APPLICATIONS' BOOLEAN;";
            db.execSQL(allowUnsignedAppSql);

            final String allowUnsignedPackageSql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_UNSIGNED_INSTALLATION_PACKAGES' BOOLEAN;";
            db.execSQL(allowUnsignedPackageSql);

            final String allowWifiSql = "ALTER TABLE Policy ADD COLUMN 'ALLOW_WIFI' BOOLEAN;";
            db.execSQL(allowWifiSql);

            final String alphanumericPwdSql = "ALTER TABLE Policy ADD COLUMN 'ALPHANUMERIC_PASSWORD' BOOLEAN;";
            db.execSQL(alphanumericPwdSql);

            final String approvedApplicationListSql = "ALTER TABLE Policy ADD COLUMN 'APPROVED_APPLICATION_LIST' TEXT;";
            db.execSQL(approvedApplicationListSql);

            final String requireEncryptedSmimeMessageSql = "ALTER TABLE Policy ADD COLUMN 'REQUIRE_ENCRYPTED_SMIME_MESSAGES' BOOLEAN;";
            db.execSQL(requireEncryptedSmimeMessageSql);

            final String requireEncryptionSmimeAlgorithmSql = "ALTER TABLE Policy ADD COLUMN 'REQUIRE_ENCRYPTION_SMIME_ALGORITHM' INTEGER;";
            db.execSQL(requireEncryptionSmimeAlgorithmSql);

            final String requireSignedSmimeAlgorithmSql = "ALTER TABLE Policy ADD COLUMN 'REQUIRE_SIGNED_SMIME_ALGORITHM' INTEGER;";
            db.execSQL(requireSignedSmimeAlgorithmSql);

            final String requireSignedSmimeMessageSql = "ALTER TABLE Policy ADD COLUMN 'REQUIRE_SIGNED_SMIME_MESSAGES' BOOLEAN;";
            db.execSQL(requireSignedSmimeMessageSql);

            final String requireSdEncryptionSql = "ALTER TABLE Policy ADD COLUMN 'REQUIRE_STORAGE_CARD_ENCRYPTION' BOOLEAN;";
            db.execSQL(requireSdEncryptionSql);

            final String unapprovedInRomAppSql = "ALTER TABLE Policy ADD COLUMN 'UNAPPROVED_IN_ROM_APPLICATION_LIST' TEXT;";
            db.execSQL(unapprovedInRomAppSql);

            final String codewordFrequencySql = "ALTER TABLE Policy ADD COLUMN 'CODEWORD_FREQUENCY' INTEGER;";
            db.execSQL(codewordFrequencySql);

            // This step also adds one column to Account, in the same migration.
            final String provisionStatusSql = "ALTER TABLE Account ADD COLUMN 'PROVISION_STATUS' INTEGER;";
            db.execSQL(provisionStatusSql);
        }

        /**
         * Adds an integer column to Message.
         */
        private void upgradeTo19(final org.greenrobot.greendao.database.Database db) {
            final String alterTimeStampSql = "ALTER TABLE Message ADD COLUMN 'IMPORTANCE' INTEGER;";
            db.execSQL(alterTimeStampSql);
        }

        /**
         * Adds two text columns to Message.
         */
        private void upgradeTo18(final org.greenrobot.greendao.database.Database db) {
            final String encryptCertAliasSql = "ALTER TABLE Message ADD COLUMN 'ENCRYPT_CERT_ALIAS' TEXT;";
            db.execSQL(encryptCertAliasSql);

            final String signCertAliasSql = "ALTER TABLE Message ADD COLUMN 'SIGNATURE_CERT_ALIAS' TEXT;";
            db.execSQL(signCertAliasSql);
        }

        /**
         * Adds a text column to Message.
         */
        private void upgradeTo17(final org.greenrobot.greendao.database.Database db) {
            final String addHeadersSql = "ALTER TABLE Message ADD COLUMN 'EXTENDED_HEADER_FIELDS' TEXT;";
            db.execSQL(addHeadersSql);
        }

        /**
         * Adds two integer columns to Operation and one text column to Message, then fills in the
         * new Message column.
         */
        private void upgradeTo16(final org.greenrobot.greendao.database.Database db) {
            final String failureCount = "ALTER TABLE Operation ADD COLUMN 'FAILURE_COUNT' INTEGER;";
            db.execSQL(failureCount);

            final String uidNext = "ALTER TABLE Operation ADD COLUMN 'UID_NEXT' INTEGER;";
            db.execSQL(uidNext);

            final String mailboxServerUid = "ALTER TABLE Message ADD COLUMN 'MAILBOX_SERVER_UID' TEXT;";
            db.execSQL(mailboxServerUid);

            //init mailboxUid from local operator
            final String initServerIdSql = "UPDATE Message SET MAILBOX_SERVER_UID = (SELECT MAILBOX_SERVER_ID FROM "
                    + "Operation WHERE OPERATOR = 4"
                    + " AND MESSAGE_ROW_ID = Message._ID);";
            db.execSQL(initServerIdSql);

            //init mailboxUid from mailbox server_id
            final String initMailboxUidSql = "UPDATE Message SET MAILBOX_SERVER_UID = (SELECT SERVER_ID FROM Mailbox"
                    + " WHERE Mailbox._ID = MAILBOX_KEY) WHERE MAILBOX_SERVER_UID IS NULL;";
            db.execSQL(initMailboxUidSql);
        }

        /**
         * Rows added before upgradeTo14 got NULL in MAX_SEND_SIZE; here they are set to -1, while
         * values already set are kept.
         */
        private void upgradeTo15(final org.greenrobot.greendao.database.Database db) {
            final String s = "UPDATE Account SET MAX_SEND_SIZE = -1 WHERE MAX_SEND_SIZE IS NULL;";
            db.execSQL(s);
        }

        /**
         * Adds the integer column to Account; the backfill of its NULLs happens in the next step.
         */
        private void upgradeTo14(final org.greenrobot.greendao.database.Database db) {
            final String addMaxSendSizeSql = "ALTER TABLE Account"
                    + " ADD COLUMN 'MAX_SEND_SIZE' INTEGER;";
            db.execSQL(addMaxSendSizeSql);
        }

        /**
         * 软删除
         */
        private void upgradeTo13(final org.greenrobot.greendao.database.Database db) {
            // Adds a boolean column to Account; existing accounts hold NULL until it is set.
            final String addSoftDeleteColumn = "ALTER TABLE Account ADD COLUMN 'SOFT_DELETE_ENABLED' BOOLEAN;";
            db.execSQL(addSoftDeleteColumn);
        }

        /**
         * Adds an integer column to Attachment.
         */
        private void upgradeTo12(final org.greenrobot.greendao.database.Database db) {
            db.execSQL("ALTER TABLE Attachment ADD COLUMN 'VICE_LOCATION' INTEGER;");
        }

        /**
         * Adds an integer column to Body.
         */
        private void upgradeTo11(final org.greenrobot.greendao.database.Database db) {
            db.execSQL("ALTER TABLE Body ADD COLUMN 'QUOTE_START' INTEGER");
        }

        /**
         * Adds two integer columns to Message; existing rows get NULL in both.
         */
        private void upgradeTo10(final org.greenrobot.greendao.database.Database db) {
            final String addAppReceiveTimeStamp = "ALTER TABLE Message ADD COLUMN 'APP_RECEIVE_TIME_STAMP' INTEGER;";
            db.execSQL(addAppReceiveTimeStamp);
            final String addMarkReadTimeStamp = "ALTER TABLE Message ADD COLUMN 'MARK_READ_TIME_STAMP' INTEGER;";
            db.execSQL(addMarkReadTimeStamp);
        }

        /**
         * Adds a text column to Message.
         */
        private void upgradeTo9(final org.greenrobot.greendao.database.Database db) {
            db.execSQL("ALTER TABLE Message ADD COLUMN 'CERT_CHAIN_DATA' TEXT;");
        }

        /**
         * Adds a boolean column to Message.
         */
        private void upgradeTo8(final org.greenrobot.greendao.database.Database db) {
            db.execSQL("ALTER TABLE Message ADD COLUMN 'SIGN_VALID' BOOLEAN;");
        }

        /**
         * Adds a text column and a blob column to Message.
         */
        private void upgradeTo7(final org.greenrobot.greendao.database.Database db) {
            db.execSQL("ALTER TABLE Message ADD COLUMN 'SIGN_ALGORITHM' TEXT;");
            db.execSQL("ALTER TABLE Message ADD COLUMN 'SIGN_DATA' BLOB;");
        }

        /**
         * Adds an index on Message.SERVER_TIME_STAMP for queries that filter or sort on that
         * column.
         */
        private void upgradeTo6(final org.greenrobot.greendao.database.Database db) {
            db.execSQL("CREATE INDEX IDX_Message_SERVER_TIME_STAMP ON Message ("
                    + "SERVER_TIME_STAMP);");
        }

        /**
         * Adds one text column to Attachment and five columns to Account, one statement per
         * column.
         */
        private void upgradeTo5(final org.greenrobot.greendao.database.Database db) {
            final String smimeTypeSql = "ALTER TABLE Attachment ADD COLUMN 'SMIME_TYPE' TEXT;";
            db.execSQL(smimeTypeSql);
            final String smimeEnabledSql = "ALTER TABLE Account ADD COLUMN 'SMIME_ENABLED' INTEGER";
            db.execSQL(smimeEnabledSql);
            final String encryptionEnabledSql = "ALTER TABLE Account ADD COLUMN 'ENCRYPTION_ENABLED' INTEGER";
            db.execSQL(encryptionEnabledSql);
            final String signatureEnabledSql = "ALTER TABLE Account ADD COLUMN 'SIGNATURE_ENABLED' INTEGER";
            db.execSQL(signatureEnabledSql);
            final String privateKeyAliasSql = "ALTER TABLE Account ADD COLUMN 'PRIVATE_KEY_ALIAS' TEXT";
            db.execSQL(privateKeyAliasSql);
            final String privateCertAliasSql = "ALTER TABLE Account ADD COLUMN 'PRIVATE_CERT_ALIAS' TEXT";
            db.execSQL(privateCertAliasSql);
        }

        /**
         * Adds three text columns to HostAuth; the table name is quoted here, which SQLite also
         * accepts.
         */
        private void upgradeTo4(final org.greenrobot.greendao.database.Database db) {
            final String addAccessTokenSql = "ALTER TABLE 'HostAuth' ADD COLUMN 'ACCESS_TOKEN' TEXT";
            db.execSQL(addAccessTokenSql);

            final String addRefreshTokenSql = "ALTER TABLE 'HostAuth' ADD COLUMN 'REFRESH_TOKEN' TEXT";
            db.execSQL(addRefreshTokenSql);

            final String addTokenTypeSql = "ALTER TABLE 'HostAuth' ADD COLUMN 'TOKEN_TYPE' TEXT";
            db.execSQL(addTokenTypeSql);
        }

        /**
         * PROGRESS is added and then set to each row's SIZE, so every existing attachment starts
         * with PROGRESS equal to SIZE rather than NULL.
         */
        private void upgradeTo3(final org.greenrobot.greendao.database.Database db) {
            db.execSQL("ALTER TABLE Attachment ADD COLUMN 'PROGRESS' INTEGER;");
            db.execSQL("UPDATE Attachment SET PROGRESS = SIZE;");
        }

        /**
         * Adds an integer column to Message and a boolean column to Body.
         */
        private void upgradeTo2(final org.greenrobot.greendao.database.Database db) {
            db.execSQL("ALTER TABLE Message ADD COLUMN 'SCHEDULE_TIME' INTEGER;");
            db.execSQL("ALTER TABLE Body ADD COLUMN 'FLAGS' BOOLEAN;");
        }
    }
}

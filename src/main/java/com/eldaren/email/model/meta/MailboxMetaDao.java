/*
 * Stores and loads MailboxMeta rows with greenDAO. createTable and dropTable manage the table. The
 * two bindValues overloads copy an entity's sixteen fields into a prepared statement, and readKey
 * and both readEntity methods copy a cursor row back. AbstractDao drives these callbacks: after an
 * insert it calls updateKeyAfterInsert so the entity carries its new row id, which getKey and
 * hasKey then report. Each field maps to one nullable column, and booleans are kept as integers 1
 * or 0.
 */
package com.eldaren.email.model.meta;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.Property;

/**
 * Maps MailboxMeta to the "Mailbox" table. Column order is shared by Properties, createTable,
 * both bindValues overloads and readEntity.
 */
public class MailboxMetaDao extends org.greenrobot.greendao.AbstractDao<MailboxMeta, Long> {

    /**
     * Must equal the quoted table name written literally in createTable and dropTable; changing
     * one without the others points them at different tables.
     */
    public static final String TABLENAME = "Mailbox";

    /**
     * Properties of entity MailboxMeta, for referencing column names. The first argument is the
     * column position, which readEntity adds to its offset.
     */
    public static class Properties {
        /**
         * Arguments are column position, Java type, field name, whether it is the primary key, and
         * column name. Only Id is the primary key, and its column is "_id" rather than an
         * upper-case name like the rest.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DisplayName = new Property(1, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property ServerId = new Property(2, String.class, "serverId", false, "SERVER_ID");
        public final static Property ParentServerId = new Property(3, String.class, "parentServerId", false, "PARENT_SERVER_ID");
        public final static Property ParentKey = new Property(4, Long.class, "parentKey", false, "PARENT_KEY");
        public final static Property AccountKey = new Property(5, Long.class, "accountKey", false, "ACCOUNT_KEY");
        /**
         * Type and Delimiter are Integers in INTEGER columns: bindValues widens them to long and
         * readEntity reads them back with getInt.
         */
        public final static Property Type = new Property(6, Integer.class, "type", false, "TYPE");
        public final static Property Delimiter = new Property(7, Integer.class, "delimiter", false, "DELIMITER");
        public final static Property SyncKey = new Property(8, String.class, "syncKey", false, "SYNC_KEY");
        public final static Property Flags = new Property(9, Integer.class, "flags", false, "FLAGS");
        /**
         * The two Boolean properties live in INTEGER columns as 1 or 0, converted in bindValues
         * and readEntity.
         */
        public final static Property FlagVisible = new Property(10, Boolean.class, "flagVisible", false, "FLAG_VISIBLE");
        public final static Property AutoSync = new Property(11, Boolean.class, "autoSync", false, "AUTO_SYNC");
        public final static Property UnreadCount = new Property(12, Integer.class, "unreadCount", false, "UNREAD_COUNT");
        public final static Property SyncWindow = new Property(13, Integer.class, "syncWindow", false, "SYNC_WINDOW");
        public final static Property SyncStatus = new Property(14, String.class, "syncStatus", false, "SYNC_STATUS");
        public final static Property SyncTime = new Property(15, Long.class, "syncTime", false, "SYNC_TIME");
    }


    public MailboxMetaDao(org.greenrobot.greendao.internal.DaoConfig config, MetaDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists false, SQLite reports an error when the table already exists; true
        // turns that case into a no-op.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id lets SQLite assign a fresh id when the bound id is NULL, and
        // updateKeyAfterInsert then copies that id into the entity. No other column has NOT NULL
        // or a default, so any field may stay NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"Mailbox\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DISPLAY_NAME\" TEXT," + // 1: displayName
                "\"SERVER_ID\" TEXT," + // 2: serverId
                "\"PARENT_SERVER_ID\" TEXT," + // 3: parentServerId
                "\"PARENT_KEY\" INTEGER," + // 4: parentKey
                "\"ACCOUNT_KEY\" INTEGER," + // 5: accountKey
                "\"TYPE\" INTEGER," + // 6: type
                "\"DELIMITER\" INTEGER," + // 7: delimiter
                "\"SYNC_KEY\" TEXT," + // 8: syncKey
                "\"FLAGS\" INTEGER," + // 9: flags
                "\"FLAG_VISIBLE\" INTEGER," + // 10: flagVisible
                "\"AUTO_SYNC\" INTEGER," + // 11: autoSync
                "\"UNREAD_COUNT\" INTEGER," + // 12: unreadCount
                "\"SYNC_WINDOW\" INTEGER," + // 13: syncWindow
                "\"SYNC_STATUS\" TEXT," + // 14: syncStatus
                "\"SYNC_TIME\" INTEGER);"); // 15: syncTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // IF EXISTS keeps the drop from failing when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Mailbox\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, MailboxMeta entity) {
        // The statement is reused between entities, and a null field is simply not bound. Without
        // this clear, that field would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();

        // Statement indexes start at 1, so each bind index is the property's column position plus
        // one; syncTime, position 15, binds at 16. A null id is left unbound so the insert lets
        // SQLite pick the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(2, displayName);
        }

        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(3, serverId);
        }

        String parentServerId = entity.getParentServerId();
        if (parentServerId != null) {
            stmt.bindString(4, parentServerId);
        }

        Long parentKey = entity.getParentKey();
        if (parentKey != null) {
            stmt.bindLong(5, parentKey);
        }

        Long accountKey = entity.getAccountKey();
        if (accountKey != null) {
            stmt.bindLong(6, accountKey);
        }

        // Integer fields are widened to long for bindLong, since the statement has no int binder.
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(7, type);
        }

        Integer delimiter = entity.getDelimiter();
        if (delimiter != null) {
            stmt.bindLong(8, delimiter);
        }

        String syncKey = entity.getSyncKey();
        if (syncKey != null) {
            stmt.bindString(9, syncKey);
        }

        Integer flags = entity.getFlags();
        if (flags != null) {
            stmt.bindLong(10, flags);
        }

        // true is stored as 1 and false as 0; readEntity turns any nonzero value back into true.
        Boolean flagVisible = entity.getFlagVisible();
        if (flagVisible != null) {
            stmt.bindLong(11, flagVisible ? 1L : 0L);
        }

        Boolean autoSync = entity.getAutoSync();
        if (autoSync != null) {
            stmt.bindLong(12, autoSync ? 1L : 0L);
        }

        Integer unreadCount = entity.getUnreadCount();
        if (unreadCount != null) {
            stmt.bindLong(13, unreadCount);
        }

        Integer syncWindow = entity.getSyncWindow();
        if (syncWindow != null) {
            stmt.bindLong(14, syncWindow);
        }

        String syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            stmt.bindString(15, syncStatus);
        }

        Long syncTime = entity.getSyncTime();
        if (syncTime != null) {
            stmt.bindLong(16, syncTime);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload, but on Android's own SQLiteStatement. The
     * two must be edited together, or rows written through one path would differ from rows written
     * through the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MailboxMeta entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(2, displayName);
        }

        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(3, serverId);
        }

        String parentServerId = entity.getParentServerId();
        if (parentServerId != null) {
            stmt.bindString(4, parentServerId);
        }

        Long parentKey = entity.getParentKey();
        if (parentKey != null) {
            stmt.bindLong(5, parentKey);
        }

        Long accountKey = entity.getAccountKey();
        if (accountKey != null) {
            stmt.bindLong(6, accountKey);
        }

        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(7, type);
        }

        Integer delimiter = entity.getDelimiter();
        if (delimiter != null) {
            stmt.bindLong(8, delimiter);
        }

        String syncKey = entity.getSyncKey();
        if (syncKey != null) {
            stmt.bindString(9, syncKey);
        }

        Integer flags = entity.getFlags();
        if (flags != null) {
            stmt.bindLong(10, flags);
        }

        Boolean flagVisible = entity.getFlagVisible();
        if (flagVisible != null) {
            stmt.bindLong(11, flagVisible ? 1L : 0L);
        }

        Boolean autoSync = entity.getAutoSync();
        if (autoSync != null) {
            stmt.bindLong(12, autoSync ? 1L : 0L);
        }

        Integer unreadCount = entity.getUnreadCount();
        if (unreadCount != null) {
            stmt.bindLong(13, unreadCount);
        }

        Integer syncWindow = entity.getSyncWindow();
        if (syncWindow != null) {
            stmt.bindLong(14, syncWindow);
        }

        String syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            stmt.bindString(15, syncStatus);
        }

        Long syncTime = entity.getSyncTime();
        if (syncTime != null) {
            stmt.bindLong(16, syncTime);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column. offset is where this entity's columns begin in the cursor, so
        // position 0 is _id, and a NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public MailboxMeta readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order exactly: with offset 0, column 6 is type and
        // column 15 is syncTime. If this entity's columns start at offset 16 in a joined query,
        // the same code reads columns 16 to 31. Each read is guarded by isNull so that NULL
        // columns become null rather than 0 or false.
        MailboxMeta entity = new MailboxMeta(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // displayName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // serverId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // parentServerId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // parentKey
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // accountKey
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // type
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // delimiter
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // syncKey
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // flags
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // flagVisible
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // autoSync
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // unreadCount
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // syncWindow
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // syncStatus
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15) // syncTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MailboxMeta entity, int offset) {
        // Overwrites every field of an existing entity in place, id included, with the same column
        // order and null handling as the constructing readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDisplayName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setServerId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setParentServerId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setParentKey(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setAccountKey(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setType(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDelimiter(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setSyncKey(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFlags(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        // getShort(...) != 0 maps 1 to true and 0 to false; any other nonzero number stored there
        // also reads as true.
        entity.setFlagVisible(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setAutoSync(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setUnreadCount(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setSyncWindow(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setSyncStatus(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setSyncTime(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
    }

    @Override
    protected final Long updateKeyAfterInsert(MailboxMeta entity, long rowId) {
        // rowId is the id SQLite gave the new row. Storing it lets later update and delete calls
        // find the row, and the same value is returned as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MailboxMeta entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MailboxMeta entity) {
        // Expects a non-null entity; reports false until an id is set, for example by
        // updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}

/*
 * Maps OperationMeta objects to rows of the SQLite table Operation through greenDAO's AbstractDao,
 * which calls these methods during inserts, updates and queries. createTable and dropTable manage
 * the schema. Both bindValues overloads copy entity fields into statement parameters 1 to 14.
 * readKey and the two readEntity methods turn cursor rows back into keys and entities, and
 * updateKeyAfterInsert stores the new row id on the entity. A column at index k in the CREATE
 * statement is bind parameter k+1, cursor position offset+k and Property ordinal k, so adding or
 * reordering a column means changing every one of these places together.
 */
package com.eldaren.email.model.meta;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.Property;

/**
 * DAO for table Operation.
 */
public class OperationMetaDao extends org.greenrobot.greendao.AbstractDao<OperationMeta, Long> {

/**
 * Must stay equal to the quoted table name used in createTable and dropTable.
 */
public static final String TABLENAME = "Operation";

    // Untyped overrides of the base DAO, delegating to the typed implementations below.






    public OperationMetaDao(org.greenrobot.greendao.internal.DaoConfig config, MetaDaoSession daoSession) {
        // The session and config go to the base class, which uses them for statements, caching and
        // the Properties metadata.
        super(config, daoSession);
    }
    
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS, so it can run
        // on a database that already has the table without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The _id column is declared INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns the key
        // when the row is inserted with a NULL id. Every other column is nullable and has no
        // default.
        db.execSQL("CREATE TABLE " + constraint + "\"Operation\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ACCOUNT_ROW_ID\" INTEGER," + // 1: accountRowId
                "\"MESSAGE_ROW_ID\" INTEGER," + // 2: messageRowId
                "\"MESSAGE_SERVER_ID\" TEXT," + // 3: messageServerId
                "\"MAILBOX_SERVER_ID\" TEXT," + // 4: mailboxServerId
                "\"OPERATOR\" INTEGER," + // 5: operator
                "\"MARK_VALUE\" INTEGER," + // 6: markValue
                "\"TARGET_SERVER_ID\" TEXT," + // 7: targetServerId
                "\"TIMESTAMP\" INTEGER," + // 8: timestamp
                "\"FAILURE_COUNT\" INTEGER," + // 9: failureCount
                "\"UID_NEXT\" INTEGER," + // 10: uidNext
                "\"FOLLOW_UP\" TEXT," + // 11: followUp
                "\"FOLLOW_UP_ORIGIN\" TEXT," + // 12: followUpOrigin
                "\"GMAIL_MESSAGE_ID\" TEXT);"); // 13: gmailMessageId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Operation\"";
        db.execSQL(sql);
    }

    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, OperationMeta entity) {
        // Statements are reused from one entity to the next, and null fields are skipped below
        // rather than bound. Clearing first makes each skipped parameter NULL instead of leaving
        // the previous entity's value in place.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, which lets the AUTOINCREMENT column pick the next
            // row id on insert.
            stmt.bindLong(1, id);
        }

        Long accountRowId = entity.getAccountRowId();
        if (accountRowId != null) {
            stmt.bindLong(2, accountRowId);
        }

        Long messageRowId = entity.getMessageRowId();
        if (messageRowId != null) {
            stmt.bindLong(3, messageRowId);
        }

        String messageServerId = entity.getMessageServerId();
        if (messageServerId != null) {
            stmt.bindString(4, messageServerId);
        }

        String mailboxServerId = entity.getMailboxServerId();
        if (mailboxServerId != null) {
            stmt.bindString(5, mailboxServerId);
        }

        Integer operator = entity.getOperator();
        if (operator != null) {
            // The Integer is widened to long, since SQLite integers are bound as 64-bit values.
            stmt.bindLong(6, operator);
        }

        Boolean markValue = entity.getMarkValue();
        if (markValue != null) {
            // Booleans are stored as integers, so true is written as 1 and false as 0. A null
            // Boolean stays NULL, which keeps three states.
            stmt.bindLong(7, markValue ? 1L: 0L);
        }

        String targetServerId = entity.getTargetServerId();
        if (targetServerId != null) {
            stmt.bindString(8, targetServerId);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(9, timestamp);
        }

        Integer failureCount = entity.getFailureCount();
        if (failureCount != null) {
            stmt.bindLong(10, failureCount);
        }

        Integer uidNext = entity.getUidNext();
        if (uidNext != null) {
            stmt.bindLong(11, uidNext);
        }

        String followUp = entity.getFollowUp();
        if (followUp != null) {
            stmt.bindString(12, followUp);
        }

        String followUpOrigin = entity.getFollowUpOrigin();
        if (followUpOrigin != null) {
            stmt.bindString(13, followUpOrigin);
        }

        String gmailMessageId = entity.getGmailMessageId();
        if (gmailMessageId != null) {
            stmt.bindString(14, gmailMessageId);
        }
    }

    /**
     * Does the same work as the DatabaseStatement overload, for Android's own statement type. The
     * two overloads must bind the same parameters at the same positions.
     */
    protected final void bindValues(SQLiteStatement stmt, OperationMeta entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long accountRowId = entity.getAccountRowId();
        if (accountRowId != null) {
            stmt.bindLong(2, accountRowId);
        }

        Long messageRowId = entity.getMessageRowId();
        if (messageRowId != null) {
            stmt.bindLong(3, messageRowId);
        }

        String messageServerId = entity.getMessageServerId();
        if (messageServerId != null) {
            stmt.bindString(4, messageServerId);
        }

        String mailboxServerId = entity.getMailboxServerId();
        if (mailboxServerId != null) {
            stmt.bindString(5, mailboxServerId);
        }

        Integer operator = entity.getOperator();
        if (operator != null) {
            stmt.bindLong(6, operator);
        }

        Boolean markValue = entity.getMarkValue();
        if (markValue != null) {
            stmt.bindLong(7, markValue ? 1L: 0L);
        }

        String targetServerId = entity.getTargetServerId();
        if (targetServerId != null) {
            stmt.bindString(8, targetServerId);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(9, timestamp);
        }

        Integer failureCount = entity.getFailureCount();
        if (failureCount != null) {
            stmt.bindLong(10, failureCount);
        }

        Integer uidNext = entity.getUidNext();
        if (uidNext != null) {
            stmt.bindLong(11, uidNext);
        }

        String followUp = entity.getFollowUp();
        if (followUp != null) {
            stmt.bindString(12, followUp);
        }

        String followUpOrigin = entity.getFollowUpOrigin();
        if (followUpOrigin != null) {
            stmt.bindString(13, followUpOrigin);
        }

        String gmailMessageId = entity.getGmailMessageId();
        if (gmailMessageId != null) {
            stmt.bindString(14, gmailMessageId);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        // The key is the first entity column, at offset+0. A NULL there gives a null key rather
        // than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public OperationMeta readEntity(Cursor cursor, int offset) {
        // Columns are read at offset+k, so an entity can start after other columns in a joined
        // result. For example, offset 3 reads id from column 3 and gmailMessageId from column 16.
        // Each NULL column becomes a null field, and markValue is true for any nonzero stored
        // value.
        OperationMeta entity = new OperationMeta( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // accountRowId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // messageRowId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // messageServerId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // mailboxServerId
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // operator
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // markValue
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // targetServerId
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // timestamp
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // failureCount
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // uidNext
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // followUp
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // followUpOrigin
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13) // gmailMessageId
        );
        // Returns a new object on every call; the base class decides whether to cache it.
        return entity;
    }
    
    protected final Long updateKeyAfterInsert(OperationMeta entity, long rowId) {
        // Stores the row id assigned by SQLite on the entity itself, so later updates and deletes
        // can find the row by key.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(OperationMeta entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
    /** Properties of entity OperationMeta.<br/>
     * Can be used for referencing column names.
    */
    public static class Properties {
        /**
         * The Property arguments are ordinal, Java type, field name, primary-key flag and column
         * name. The ordinals match the column indexes used in createTable and the cursor offsets
         * in readEntity.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property accountRowId = new Property(1, Long.class, "accountRowId", false, "ACCOUNT_ROW_ID");
        public final static Property messageRowId = new Property(2, Long.class, "messageRowId", false, "MESSAGE_ROW_ID");
        public final static Property messageServerId = new Property(3, String.class, "messageServerId", false, "MESSAGE_SERVER_ID");
        public final static Property mailboxServerId = new Property(4, String.class, "mailboxServerId", false, "MAILBOX_SERVER_ID");
        public final static Property operator = new Property(5, Integer.class, "operator", false, "OPERATOR");
        /**
         * Declared as Boolean but stored in an INTEGER column as 1 or 0, as bindValues writes it.
         */
        public final static Property markValue = new Property(6, Boolean.class, "markValue", false, "MARK_VALUE");
        public final static Property targetServerId = new Property(7, String.class, "targetServerId", false, "TARGET_SERVER_ID");
        public final static Property timestamp = new Property(8, Long.class, "timestamp", false, "TIMESTAMP");
        /**
         * Stored as INTEGER and read back with getInt, so values outside the int range would not
         * survive a round trip.
         */
        public final static Property failureCount = new Property(9, Integer.class, "failureCount", false, "FAILURE_COUNT");
        public final static Property uidNext = new Property(10, Integer.class, "uidNext", false, "UID_NEXT");
        public final static Property followUp = new Property(11, String.class, "followUp", false, "FOLLOW_UP");
        public final static Property followUpOrigin = new Property(12, String.class, "followUpOrigin", false, "FOLLOW_UP_ORIGIN");
        public final static Property gmailMessageId = new Property(13, String.class, "gmailMessageId", false, "GMAIL_MESSAGE_ID");
    }

    @Override
    public void readEntity(Cursor cursor, OperationMeta entity, int offset) {
        // Refills an existing instance instead of creating one. Every field is overwritten, and a
        // NULL column sets its field to null, so no value from the entity's earlier state is kept.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAccountRowId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setMessageRowId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setMessageServerId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMailboxServerId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setOperator(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        // Any nonzero stored value reads as true, matching the other readEntity.
        entity.setMarkValue(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setTargetServerId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTimestamp(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setFailureCount(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setUidNext(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setFollowUp(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setFollowUpOrigin(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setGmailMessageId(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
    }

    @Override
    public boolean hasKey(OperationMeta entity) {
        // Unlike getKey, this dereferences entity without a null check, so the caller must pass a
        // non-null entity. An entity counts as keyed only once its id has been set, for example by
        // updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true marks these entities as having a settable key, which the base class
        // checks before it writes the generated row id back through updateKeyAfterInsert.
        return true;
    }

}

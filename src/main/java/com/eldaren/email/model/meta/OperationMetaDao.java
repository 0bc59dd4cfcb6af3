package com.eldaren.email.model.meta;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.b.a.g;

/**
 * DAO for table Operation.
 */
public class OperationMetaDao extends org.b.a.a_2 {

/**
 * Must match the quoted table name used in createTable and dropTable.
 */
public static final String TABLENAME = "Operation";

    // Untyped overrides of the base DAO, delegating to the typed implementations below.
    @Override
    public Object a(Object entity) {
        return getKey((OperationMeta) entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKeyAfterInsert((OperationMeta) entity, rowId);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (OperationMeta) entity);
    }

    @Override
    protected void a(org.b.a.a.c_2 stmt, Object entity) {
        bindValues(stmt, (OperationMeta) entity);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public OperationMetaDao(org.b.a.c.a_2 config, MetaDaoSession daoSession) {
        super(config, daoSession);
    }
    
    /**
     * The column order here is the contract shared by bindValues, readEntity and Properties.
     * Adding or moving a column means shifting every index in all four places.
     */
    public static void createTable(org.b.a.a.a_2 db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.a("CREATE TABLE " + constraint + "\"Operation\" (" + //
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
    public static void dropTable(org.b.a.a.a_2 db, boolean ifExists) {
        // Without ifExists, SQLite fails if the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Operation\"";
        db.a(sql);
    }

    /**
     * Mirrors the SQLiteStatement overload below for the other statement type. The parameter index
     * is always the column index plus one, and both overloads must keep that order in step with
     * createTable and readEntity.
     */
    protected final void bindValues(org.b.a.a.c_2 stmt, OperationMeta entity) {
        stmt.d();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.a(1, id);
        }

        Long accountRowId = entity.getAccountRowId();
        if (accountRowId != null) {
            stmt.a(2, accountRowId);
        }

        Long messageRowId = entity.getMessageRowId();
        if (messageRowId != null) {
            stmt.a(3, messageRowId);
        }

        String messageServerId = entity.getMessageServerId();
        if (messageServerId != null) {
            stmt.a(4, messageServerId);
        }

        String mailboxServerId = entity.getMailboxServerId();
        if (mailboxServerId != null) {
            stmt.a(5, mailboxServerId);
        }

        Integer operator = entity.getOperator();
        if (operator != null) {
            stmt.a(6, operator);
        }

        Boolean markValue = entity.getMarkValue();
        if (markValue != null) {
            stmt.a(7, markValue ? 1L: 0L);
        }

        String targetServerId = entity.getTargetServerId();
        if (targetServerId != null) {
            stmt.a(8, targetServerId);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.a(9, timestamp);
        }

        Integer failureCount = entity.getFailureCount();
        if (failureCount != null) {
            stmt.a(10, failureCount);
        }

        Integer uidNext = entity.getUidNext();
        if (uidNext != null) {
            stmt.a(11, uidNext);
        }

        String followUp = entity.getFollowUp();
        if (followUp != null) {
            stmt.a(12, followUp);
        }

        String followUpOrigin = entity.getFollowUpOrigin();
        if (followUpOrigin != null) {
            stmt.a(13, followUpOrigin);
        }

        String gmailMessageId = entity.getGmailMessageId();
        if (gmailMessageId != null) {
            stmt.a(14, gmailMessageId);
        }
    }

    /**
     * The statement is reused across entities, so clearing first is what makes a skipped null
     * field bind as SQL NULL instead of keeping the value from the previous entity.
     */
    protected final void bindValues(SQLiteStatement stmt, OperationMeta entity) {
        stmt.clearBindings();
 
        // A null id is left unbound, so the AUTOINCREMENT key picks the row id on insert and
        // updateKeyAfterInsert copies it back.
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

        // Booleans are stored as 1 or 0 in an INTEGER column. readEntity turns any nonzero value
        // back into true.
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

    /**
     * Reads only the id column, so the full entity need not be built.
     */
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Offset is the cursor column where this entity's fields begin, so a query that puts other
     * columns first can still be read. With offset 3, id comes from column 3 and gmailMessageId
     * from column 16. Each SQL NULL becomes a Java null, never 0 or false.
     */
    public OperationMeta readEntity(Cursor cursor, int offset) {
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
        return entity;
    }
    
    /**
     * Writes the generated row id onto the entity, so later key-based updates or deletes reach the
     * inserted row. The same value is returned as the key.
     */
    protected final Long updateKeyAfterInsert(OperationMeta entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * A null entity yields a null key rather than an exception. An entity that was never inserted
     * also yields null.
     */
    public Long getKey(OperationMeta entity) {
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
         * The first argument equals the column index in createTable and readEntity. Only id passes
         * true, and it is the only primary key column.
         */
        public final static g id = new g(0, Long.class, "id", true, "_id");
        public final static g accountRowId = new g(1, Long.class, "accountRowId", false, "ACCOUNT_ROW_ID");
        public final static g messageRowId = new g(2, Long.class, "messageRowId", false, "MESSAGE_ROW_ID");
        public final static g messageServerId = new g(3, String.class, "messageServerId", false, "MESSAGE_SERVER_ID");
        public final static g mailboxServerId = new g(4, String.class, "mailboxServerId", false, "MAILBOX_SERVER_ID");
        public final static g operator = new g(5, Integer.class, "operator", false, "OPERATOR");
        /**
         * Declared Boolean, but the column holds the INTEGER 1 or 0 written by bindValues.
         */
        public final static g markValue = new g(6, Boolean.class, "markValue", false, "MARK_VALUE");
        public final static g targetServerId = new g(7, String.class, "targetServerId", false, "TARGET_SERVER_ID");
        public final static g timestamp = new g(8, Long.class, "timestamp", false, "TIMESTAMP");
        public final static g failureCount = new g(9, Integer.class, "failureCount", false, "FAILURE_COUNT");
        public final static g uidNext = new g(10, Integer.class, "uidNext", false, "UID_NEXT");
        public final static g followUp = new g(11, String.class, "followUp", false, "FOLLOW_UP");
        public final static g followUpOrigin = new g(12, String.class, "followUpOrigin", false, "FOLLOW_UP_ORIGIN");
        public final static g gmailMessageId = new g(13, String.class, "gmailMessageId", false, "GMAIL_MESSAGE_ID");
    }

}

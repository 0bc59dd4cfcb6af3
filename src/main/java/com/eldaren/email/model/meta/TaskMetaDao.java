/*
 * Converts between TaskMeta objects and rows of the Task table, which has 33 columns. createTable
 * and dropTable issue the DDL that MetaSchema runs when it creates or upgrades the schema. The two
 * bindValues overloads copy entity fields into statement parameters that start at 1. readEntity
 * and readKey read cursor columns that start at a caller-given offset. Column order in CREATE
 * TABLE, bind index minus one, cursor offset and Property ordinal all name the same column, so a
 * column added or moved must change in all four places together. Null fields become SQL NULL and
 * back, and Boolean fields are stored as the integers 1 and 0.
 */
package com.eldaren.email.model.meta;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.Property;

/** 
 * DAO for table "Task".
*/
public class TaskMetaDao extends org.greenrobot.greendao.AbstractDao<TaskMeta, Long> {

    /**
     * The SQL strings below spell the table name out instead of using this constant, so a rename
     * has to touch both.
     */
    public static final String TABLENAME = "Task";

    /**
     * Stores the config, with its table and column metadata, and the owning session through
     * AbstractDao; the session is what MetaSchema.newSession builds.
     */
    public TaskMetaDao(org.greenrobot.greendao.internal.DaoConfig config, MetaDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // The prefix is reused by the table statement and both index statements, so one flag
        // governs all three.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id an alias of SQLite's rowid, and AUTOINCREMENT keeps SQLite
        // from reusing the id of a deleted row. Boolean fields get INTEGER columns because SQLite
        // has no boolean type. No column other than _id has a NOT NULL constraint, so every field
        // may be stored as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"Task\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DESCRIPTION\" TEXT," + // 1: description
                "\"CATEGORIES\" TEXT," + // 2: categories
                "\"COMPLETE\" INTEGER," + // 3: complete
                "\"DATE_COMPLETED\" INTEGER," + // 4: dateCompleted
                "\"DUE_DATE\" INTEGER," + // 5: dueDate
                "\"IMPORTANCE\" INTEGER," + // 6: importance
                "\"REMINDER_SET\" INTEGER," + // 7: reminderSet
                "\"REMINDER_TIME\" INTEGER," + // 8: reminderTime
                "\"SENSITIVITY\" INTEGER," + // 9: sensitivity
                "\"START_DATE\" INTEGER," + // 10: startDate
                "\"SUBJECT\" TEXT," + // 11: subject
                "\"UTC_DUE_DATE\" INTEGER," + // 12: utcDueDate
                "\"UTC_START_DATE\" INTEGER," + // 13: utcStartDate
                "\"SERVER_ID\" TEXT," + // 14: serverId
                "\"RECUR_TYPE\" INTEGER," + // 15: recurType
                "\"RECUR_START\" INTEGER," + // 16: recurStart
                "\"RECUR_UNTIL\" INTEGER," + // 17: recurUntil
                "\"RECUR_OCCURRENCES\" INTEGER," + // 18: recurOccurrences
                "\"RECUR_INTERVAL\" INTEGER," + // 19: recurInterval
                "\"RECUR_DAY_OF_WEEK\" INTEGER," + // 20: recurDayOfWeek
                "\"RECUR_DAY_OF_MONTH\" INTEGER," + // 21: recurDayOfMonth
                "\"RECUR_WEEK_OF_MONTH\" INTEGER," + // 22: recurWeekOfMonth
                "\"RECUR_MONTH_OF_YEAR\" INTEGER," + // 23: recurMonthOfYear
                "\"RECUR_REGENERATE\" INTEGER," + // 24: recurRegenerate
                "\"RECUR_DEAD_OCCUR\" INTEGER," + // 25: recurDeadOccur
                "\"RECUR_CALENDAR_TYPE\" INTEGER," + // 26: recurCalendarType
                "\"RECUR_LEAP_MONTH\" INTEGER," + // 27: recurLeapMonth
                "\"RECUR_FIRST_DAY_OF_WEEK\" INTEGER," + // 28: recurFirstDayOfWeek
                "\"DIRTY\" INTEGER," + // 29: dirty
                "\"DELETED\" INTEGER," + // 30: deleted
                "\"MAILBOX_KEY\" INTEGER," + // 31: mailboxKey
                "\"ACCOUNT_KEY\" INTEGER);"); // 32: accountKey
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_TASK_MAILBOX_KEY ON \"Task\"" +
                " (\"MAILBOX_KEY\" ASC);");
        // The account key gets its own single-column index, separate from the mailbox key index,
        // so filtering on either key alone can use an index.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TASK_ACCOUNT_KEY ON \"Task\"" +
                " (\"ACCOUNT_KEY\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // In SQLite, dropping a table also drops its indexes, so the two indexes made in
        // createTable need no DROP INDEX of their own.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Task\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, TaskMeta entity) {
        // Statements are reused across entities, and clearing first resets every parameter to
        // NULL, so a field skipped below because it is null cannot inherit the previous entity's
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, and SQLite then picks the next rowid for the
        // INTEGER PRIMARY KEY column; a non-null id is inserted as given.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(2, description);
        }
 
        String categories = entity.getCategories();
        if (categories != null) {
            stmt.bindString(3, categories);
        }
 
        Boolean complete = entity.getComplete();
        if (complete != null) {
            // True is stored as 1 and false as 0; readEntity turns these back into a Boolean by
            // testing getShort for nonzero.
            stmt.bindLong(4, complete ? 1L: 0L);
        }
 
        Long dateCompleted = entity.getDateCompleted();
        if (dateCompleted != null) {
            stmt.bindLong(5, dateCompleted);
        }
 
        Long dueDate = entity.getDueDate();
        if (dueDate != null) {
            // Each parameter index is the column's cursor offset plus one; dueDate sits at offset
            // 5, so it binds to index 6.
            stmt.bindLong(6, dueDate);
        }
 
        Integer importance = entity.getImportance();
        if (importance != null) {
            // The Integer is widened to long because the statement offers only bindLong for whole
            // numbers; SQLite stores it as an INTEGER either way.
            stmt.bindLong(7, importance);
        }
 
        Boolean reminderSet = entity.getReminderSet();
        if (reminderSet != null) {
            stmt.bindLong(8, reminderSet ? 1L: 0L);
        }
 
        Long reminderTime = entity.getReminderTime();
        if (reminderTime != null) {
            stmt.bindLong(9, reminderTime);
        }
 
        Integer sensitivity = entity.getSensitivity();
        if (sensitivity != null) {
            stmt.bindLong(10, sensitivity);
        }
 
        Long startDate = entity.getStartDate();
        if (startDate != null) {
            stmt.bindLong(11, startDate);
        }
 
        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(12, subject);
        }
 
        Long utcDueDate = entity.getUtcDueDate();
        if (utcDueDate != null) {
            stmt.bindLong(13, utcDueDate);
        }
 
        Long utcStartDate = entity.getUtcStartDate();
        if (utcStartDate != null) {
            stmt.bindLong(14, utcStartDate);
        }
 
        String serverId = entity.getServerId();
        if (serverId != null) {
            // serverId is the fourth TEXT column, after description, categories and subject, and
            // is bound as a string at index 15, which matches cursor offset 14.
            stmt.bindString(15, serverId);
        }
 
        Integer recurType = entity.getRecurType();
        if (recurType != null) {
            stmt.bindLong(16, recurType);
        }
 
        Long recurStart = entity.getRecurStart();
        if (recurStart != null) {
            stmt.bindLong(17, recurStart);
        }
 
        Long recurUntil = entity.getRecurUntil();
        if (recurUntil != null) {
            stmt.bindLong(18, recurUntil);
        }
 
        Integer recurOccurrences = entity.getRecurOccurrences();
        if (recurOccurrences != null) {
            stmt.bindLong(19, recurOccurrences);
        }
 
        Integer recurInterval = entity.getRecurInterval();
        if (recurInterval != null) {
            stmt.bindLong(20, recurInterval);
        }
 
        Integer recurDayOfWeek = entity.getRecurDayOfWeek();
        if (recurDayOfWeek != null) {
            stmt.bindLong(21, recurDayOfWeek);
        }
 
        Integer recurDayOfMonth = entity.getRecurDayOfMonth();
        if (recurDayOfMonth != null) {
            stmt.bindLong(22, recurDayOfMonth);
        }
 
        Integer recurWeekOfMonth = entity.getRecurWeekOfMonth();
        if (recurWeekOfMonth != null) {
            stmt.bindLong(23, recurWeekOfMonth);
        }
 
        Integer recurMonthOfYear = entity.getRecurMonthOfYear();
        if (recurMonthOfYear != null) {
            stmt.bindLong(24, recurMonthOfYear);
        }
 
        Integer recurRegenerate = entity.getRecurRegenerate();
        if (recurRegenerate != null) {
            stmt.bindLong(25, recurRegenerate);
        }
 
        Integer recurDeadOccur = entity.getRecurDeadOccur();
        if (recurDeadOccur != null) {
            stmt.bindLong(26, recurDeadOccur);
        }
 
        Integer recurCalendarType = entity.getRecurCalendarType();
        if (recurCalendarType != null) {
            stmt.bindLong(27, recurCalendarType);
        }
 
        Boolean recurLeapMonth = entity.getRecurLeapMonth();
        if (recurLeapMonth != null) {
            // Like the other Boolean fields, recurLeapMonth is stored as 1 or 0, and a null value
            // leaves the column NULL.
            stmt.bindLong(28, recurLeapMonth ? 1L: 0L);
        }
 
        Integer recurFirstDayOfWeek = entity.getRecurFirstDayOfWeek();
        if (recurFirstDayOfWeek != null) {
            stmt.bindLong(29, recurFirstDayOfWeek);
        }
 
        Boolean dirty = entity.getDirty();
        if (dirty != null) {
            stmt.bindLong(30, dirty ? 1L: 0L);
        }
 
        Boolean deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(31, deleted ? 1L: 0L);
        }
 
        Long mailboxKey = entity.getMailboxKey();
        if (mailboxKey != null) {
            stmt.bindLong(32, mailboxKey);
        }
 
        Long accountKey = entity.getAccountKey();
        if (accountKey != null) {
            // accountKey is bound at index 33, the last of the 33 parameters, which equals the
            // column count of the CREATE TABLE above; a new column needs a new index here.
            stmt.bindLong(33, accountKey);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TaskMeta entity) {
        // Performs the same mapping as the DatabaseStatement overload, but writes to a raw Android
        // SQLiteStatement; any change to indices or types must be made in both overloads.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // As in the other overload, a null id leaves parameter 1 NULL so SQLite assigns the
            // row id.
            stmt.bindLong(1, id);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(2, description);
        }
 
        String categories = entity.getCategories();
        if (categories != null) {
            stmt.bindString(3, categories);
        }
 
        Boolean complete = entity.getComplete();
        if (complete != null) {
            stmt.bindLong(4, complete ? 1L: 0L);
        }
 
        Long dateCompleted = entity.getDateCompleted();
        if (dateCompleted != null) {
            stmt.bindLong(5, dateCompleted);
        }
 
        Long dueDate = entity.getDueDate();
        if (dueDate != null) {
            stmt.bindLong(6, dueDate);
        }
 
        Integer importance = entity.getImportance();
        if (importance != null) {
            stmt.bindLong(7, importance);
        }
 
        Boolean reminderSet = entity.getReminderSet();
        if (reminderSet != null) {
            // The Boolean becomes 1 or 0 here just as in the other overload, so rows come out the
            // same whichever statement type wrote them.
            stmt.bindLong(8, reminderSet ? 1L: 0L);
        }
 
        Long reminderTime = entity.getReminderTime();
        if (reminderTime != null) {
            stmt.bindLong(9, reminderTime);
        }
 
        Integer sensitivity = entity.getSensitivity();
        if (sensitivity != null) {
            stmt.bindLong(10, sensitivity);
        }
 
        Long startDate = entity.getStartDate();
        if (startDate != null) {
            stmt.bindLong(11, startDate);
        }
 
        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(12, subject);
        }
 
        Long utcDueDate = entity.getUtcDueDate();
        if (utcDueDate != null) {
            stmt.bindLong(13, utcDueDate);
        }
 
        Long utcStartDate = entity.getUtcStartDate();
        if (utcStartDate != null) {
            stmt.bindLong(14, utcStartDate);
        }
 
        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(15, serverId);
        }
 
        Integer recurType = entity.getRecurType();
        if (recurType != null) {
            stmt.bindLong(16, recurType);
        }
 
        Long recurStart = entity.getRecurStart();
        if (recurStart != null) {
            stmt.bindLong(17, recurStart);
        }
 
        Long recurUntil = entity.getRecurUntil();
        if (recurUntil != null) {
            stmt.bindLong(18, recurUntil);
        }
 
        Integer recurOccurrences = entity.getRecurOccurrences();
        if (recurOccurrences != null) {
            stmt.bindLong(19, recurOccurrences);
        }
 
        Integer recurInterval = entity.getRecurInterval();
        if (recurInterval != null) {
            stmt.bindLong(20, recurInterval);
        }
 
        Integer recurDayOfWeek = entity.getRecurDayOfWeek();
        if (recurDayOfWeek != null) {
            stmt.bindLong(21, recurDayOfWeek);
        }
 
        Integer recurDayOfMonth = entity.getRecurDayOfMonth();
        if (recurDayOfMonth != null) {
            stmt.bindLong(22, recurDayOfMonth);
        }
 
        Integer recurWeekOfMonth = entity.getRecurWeekOfMonth();
        if (recurWeekOfMonth != null) {
            stmt.bindLong(23, recurWeekOfMonth);
        }
 
        Integer recurMonthOfYear = entity.getRecurMonthOfYear();
        if (recurMonthOfYear != null) {
            stmt.bindLong(24, recurMonthOfYear);
        }
 
        Integer recurRegenerate = entity.getRecurRegenerate();
        if (recurRegenerate != null) {
            stmt.bindLong(25, recurRegenerate);
        }
 
        Integer recurDeadOccur = entity.getRecurDeadOccur();
        if (recurDeadOccur != null) {
            stmt.bindLong(26, recurDeadOccur);
        }
 
        Integer recurCalendarType = entity.getRecurCalendarType();
        if (recurCalendarType != null) {
            stmt.bindLong(27, recurCalendarType);
        }
 
        Boolean recurLeapMonth = entity.getRecurLeapMonth();
        if (recurLeapMonth != null) {
            stmt.bindLong(28, recurLeapMonth ? 1L: 0L);
        }
 
        Integer recurFirstDayOfWeek = entity.getRecurFirstDayOfWeek();
        if (recurFirstDayOfWeek != null) {
            stmt.bindLong(29, recurFirstDayOfWeek);
        }
 
        Boolean dirty = entity.getDirty();
        if (dirty != null) {
            stmt.bindLong(30, dirty ? 1L: 0L);
        }
 
        Boolean deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(31, deleted ? 1L: 0L);
        }
 
        Long mailboxKey = entity.getMailboxKey();
        if (mailboxKey != null) {
            stmt.bindLong(32, mailboxKey);
        }
 
        Long accountKey = entity.getAccountKey();
        if (accountKey != null) {
            // Parameter 33 again ends the list, as in the first overload.
            stmt.bindLong(33, accountKey);
        }
    }

    /** Reads the primary key at the given column offset. */
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, so it is read at offset + 0. A NULL
        // there gives null rather than 0, which getLong would return.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Reads a whole entity starting at the given column offset. */
    public TaskMeta readEntity(Cursor cursor, int offset) {
        // Builds a new entity from 33 consecutive cursor columns beginning at offset, passing the
        // values positionally in column order. The offset is nonzero when this entity's columns
        // follow another entity's in a joined query.
        TaskMeta entity = new TaskMeta( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // description
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // categories
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // complete
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // dateCompleted
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // dueDate
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // importance
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // reminderSet
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // reminderTime
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // sensitivity
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // startDate
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // subject
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // utcDueDate
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // utcStartDate
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // serverId
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // recurType
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16), // recurStart
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // recurUntil
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // recurOccurrences
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // recurInterval
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // recurDayOfWeek
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // recurDayOfMonth
            cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22), // recurWeekOfMonth
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // recurMonthOfYear
            cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24), // recurRegenerate
            cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25), // recurDeadOccur
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // recurCalendarType
            cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0, // recurLeapMonth
            cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28), // recurFirstDayOfWeek
            cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0, // dirty
            cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0, // deleted
            cursor.isNull(offset + 31) ? null : cursor.getLong(offset + 31), // mailboxKey
            cursor.isNull(offset + 32) ? null : cursor.getLong(offset + 32) // accountKey
        );
        // The new object is not yet tied to any identity scope; the caller decides whether to
        // cache it.
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(TaskMeta entity, long rowId) {
        // After an insert, SQLite returns the rowid, which is the _id value because of the INTEGER
        // PRIMARY KEY alias. Writing it back lets later updates and deletes of this entity find
        // its row; for example, if SQLite assigns rowid 42, getId returns 42 afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TaskMeta entity) {
        // A null entity gives a null key instead of throwing; an unsaved entity whose id is still
        // null also gives null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
    /** Properties of entity TaskMeta.<br/>
     * Can be used for referencing column names.
    */
    public static class Properties {
        /**
         * The arguments are the ordinal, Java type, field name, primary-key flag and column name.
         * The ordinal equals the cursor offset and the bind index minus one, and Id is the only
         * Property with the primary-key flag set.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Description = new Property(1, String.class, "description", false, "DESCRIPTION");
        public final static Property Categories = new Property(2, String.class, "categories", false, "CATEGORIES");
        /**
         * Declared as Boolean even though the column is INTEGER; the 1 and 0 conversion happens in
         * bindValues and readEntity, not here.
         */
        public final static Property Complete = new Property(3, Boolean.class, "complete", false, "COMPLETE");
        public final static Property DateCompleted = new Property(4, Long.class, "dateCompleted", false, "DATE_COMPLETED");
        public final static Property DueDate = new Property(5, Long.class, "dueDate", false, "DUE_DATE");
        public final static Property Importance = new Property(6, Integer.class, "importance", false, "IMPORTANCE");
        public final static Property ReminderSet = new Property(7, Boolean.class, "reminderSet", false, "REMINDER_SET");
        public final static Property ReminderTime = new Property(8, Long.class, "reminderTime", false, "REMINDER_TIME");
        public final static Property Sensitivity = new Property(9, Integer.class, "sensitivity", false, "SENSITIVITY");
        public final static Property StartDate = new Property(10, Long.class, "startDate", false, "START_DATE");
        public final static Property Subject = new Property(11, String.class, "subject", false, "SUBJECT");
        public final static Property UtcDueDate = new Property(12, Long.class, "utcDueDate", false, "UTC_DUE_DATE");
        public final static Property UtcStartDate = new Property(13, Long.class, "utcStartDate", false, "UTC_START_DATE");
        public final static Property ServerId = new Property(14, String.class, "serverId", false, "SERVER_ID");
        public final static Property RecurType = new Property(15, Integer.class, "recurType", false, "RECUR_TYPE");
        public final static Property RecurStart = new Property(16, Long.class, "recurStart", false, "RECUR_START");
        public final static Property RecurUntil = new Property(17, Long.class, "recurUntil", false, "RECUR_UNTIL");
        public final static Property RecurOccurrences = new Property(18, Integer.class, "recurOccurrences", false, "RECUR_OCCURRENCES");
        public final static Property RecurInterval = new Property(19, Integer.class, "recurInterval", false, "RECUR_INTERVAL");
        public final static Property RecurDayOfWeek = new Property(20, Integer.class, "recurDayOfWeek", false, "RECUR_DAY_OF_WEEK");
        public final static Property RecurDayOfMonth = new Property(21, Integer.class, "recurDayOfMonth", false, "RECUR_DAY_OF_MONTH");
        public final static Property RecurWeekOfMonth = new Property(22, Integer.class, "recurWeekOfMonth", false, "RECUR_WEEK_OF_MONTH");
        public final static Property RecurMonthOfYear = new Property(23, Integer.class, "recurMonthOfYear", false, "RECUR_MONTH_OF_YEAR");
        public final static Property RecurRegenerate = new Property(24, Integer.class, "recurRegenerate", false, "RECUR_REGENERATE");
        public final static Property RecurDeadOccur = new Property(25, Integer.class, "recurDeadOccur", false, "RECUR_DEAD_OCCUR");
        public final static Property RecurCalendarType = new Property(26, Integer.class, "recurCalendarType", false, "RECUR_CALENDAR_TYPE");
        public final static Property RecurLeapMonth = new Property(27, Boolean.class, "recurLeapMonth", false, "RECUR_LEAP_MONTH");
        public final static Property RecurFirstDayOfWeek = new Property(28, Integer.class, "recurFirstDayOfWeek", false, "RECUR_FIRST_DAY_OF_WEEK");
        public final static Property Dirty = new Property(29, Boolean.class, "dirty", false, "DIRTY");
        public final static Property Deleted = new Property(30, Boolean.class, "deleted", false, "DELETED");
        /**
         * MailboxKey and AccountKey are the two indexed columns, so query conditions built on them
         * can use IDX_TASK_MAILBOX_KEY and IDX_TASK_ACCOUNT_KEY.
         */
        public final static Property MailboxKey = new Property(31, Long.class, "mailboxKey", false, "MAILBOX_KEY");
        public final static Property AccountKey = new Property(32, Long.class, "accountKey", false, "ACCOUNT_KEY");
    }

    /**
     * Overwrites an existing entity in place from the same 33 columns and offsets as the
     * constructor-based readEntity, so the two must stay in step.
     */
    @Override
    public void readEntity(Cursor cursor, TaskMeta entity, int offset) {
        // Every setter runs, so a NULL column replaces any value the object held before with null
        // rather than leaving it unchanged.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDescription(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCategories(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // Same nonzero test as the other readEntity: a stored 1 sets true, 0 sets false and NULL
        // sets null.
        entity.setComplete(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setDateCompleted(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setDueDate(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setImportance(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setReminderSet(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setReminderTime(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setSensitivity(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setStartDate(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setSubject(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setUtcDueDate(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setUtcStartDate(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setServerId(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setRecurType(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setRecurStart(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setRecurUntil(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setRecurOccurrences(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setRecurInterval(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setRecurDayOfWeek(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setRecurDayOfMonth(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setRecurWeekOfMonth(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setRecurMonthOfYear(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setRecurRegenerate(cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24));
        entity.setRecurDeadOccur(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
        entity.setRecurCalendarType(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
        entity.setRecurLeapMonth(cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0);
        entity.setRecurFirstDayOfWeek(cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28));
        entity.setDirty(cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0);
        entity.setDeleted(cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0);
        entity.setMailboxKey(cursor.isNull(offset + 31) ? null : cursor.getLong(offset + 31));
        // accountKey at offset 32 is the last of the 33 columns, matching bind index 33 in both
        // bindValues overloads.
        entity.setAccountKey(cursor.isNull(offset + 32) ? null : cursor.getLong(offset + 32));
    }

    @Override
    public boolean hasKey(TaskMeta entity) {
        // An entity whose id is null counts as not yet stored. Unlike getKey, this dereferences
        // the entity, so it needs a non-null argument.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update calls for this entity type, which locate the row through
        // its _id key.
        return true;
    }

}

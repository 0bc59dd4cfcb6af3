/*
 * Maps attachment records between a SQLite table and AttachmentMeta objects through greenDAO's
 * AbstractDao, which drives the methods here during inserts, updates, queries and refreshes.
 * Properties numbers the 17 columns 0 to 16, and that numbering is shared by everything else:
 * createTable declares the columns, both bindValues overloads write an entity into a prepared
 * statement at ordinal+1, and both readEntity methods read a cursor row at offset+ordinal. After
 * an insert, updateKeyAfterInsert copies the new row id back into the entity, and getKey and
 * hasKey report it.
 */
package com.eldaren.email.model.meta;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.Property;

public class AttachmentMetaDao extends org.greenrobot.greendao.AbstractDao<AttachmentMeta, Long> {

    /**
     * Name of the SQLite table that createTable and dropTable work on; it must match the quoted
     * name in their SQL.
     */
    public static final String TABLENAME = "Attachment";







    /**
     * greenDAO column metadata, one entry per column. The first argument is the column's ordinal,
     * and the last is its SQL name. Ordinals must stay contiguous from 0 and agree with the bind
     * indexes and cursor offsets below. For example, Inline is ordinal 6, so it is bound at index
     * 7 and read at offset+6.
     */
    public static class Properties {
        /**
         * Only this property is flagged as the primary key, and it maps to "_id", which is the
         * column readKey reads.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FileName = new Property(1, String.class, "fileName",
                false, "FILE_NAME");
        public final static Property MimeType = new Property(2, String.class, "mimeType",
                false, "MIME_TYPE");
        public final static Property SmimeType = new Property(3, String.class, "smimeType",
                false, "SMIME_TYPE");
        public final static Property Size = new Property(4, Long.class, "size", false,
                "SIZE");
        public final static Property ContentId = new Property(5, String.class, "contentId",
                false, "CONTENT_ID");
        /**
         * Held as a Short but stored as an INTEGER column. The bind methods widen it to long, and
         * the read methods narrow it back with getShort.
         */
        public final static Property Inline = new Property(6, Short.class, "inline", false,
                "INLINE");
        public final static Property ContentUri = new Property(7, String.class, "contentUri",
                false, "CONTENT_URI");
        public final static Property Progress = new Property(8, Long.class, "progress",
                false, "PROGRESS");
        public final static Property Location = new Property(9, String.class, "location",
                false, "LOCATION");
        public final static Property Encoding = new Property(10, String.class, "encoding",
                false, "ENCODING");
        public final static Property Flags = new Property(11, Integer.class, "flags", false,
                "FLAGS");
        /**
         * The only BLOB column; its bytes are stored in the row itself.
         */
        public final static Property ContentBytes = new Property(12, byte[].class,
                "contentBytes", false, "CONTENT_BYTES");
        public final static Property SourceAttachment = new Property(13, Long.class,
                "sourceAttachment", false, "SOURCE_ATTACHMENT");
        public final static Property MessageKey = new Property(14, Long.class, "messageKey",
                false, "MESSAGE_KEY");
        public final static Property AccountKey = new Property(15, Long.class, "accountKey",
                false, "ACCOUNT_KEY");
        public final static Property ViceLocation = new Property(16, Integer.class,
                "viceLocation", false, "VICE_LOCATION");
    }

    public AttachmentMetaDao(org.greenrobot.greendao.internal.DaoConfig config, MetaDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true, an existing table is left untouched and no error is raised. With
     * false, creating over an existing table fails. The column list has to name the same columns
     * as Properties.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // "_id" is declared INTEGER PRIMARY KEY AUTOINCREMENT, so inserting an entity whose id is
        // null leaves it unbound, and SQLite then assigns a new, increasing row id.
        db.execSQL("CREATE TABLE " + constraint
                + "\"Attachment\" ("
                + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "\"FILE_NAME\" TEXT,"
                + "\"MIME_TYPE\" TEXT,"
                + "\"SMIME_TYPE\" TEXT,"
                + "\"SIZE\" INTEGER,"
                + "\"CONTENT_ID\" TEXT,"
                + "\"INLINE\" INTEGER,"
                + "\"CONTENT_URI\" TEXT,"
                + "\"PROGRESS\" INTEGER,"
                + "\"LOCATION\" TEXT,"
                + "\"ENCODING\" TEXT,"
                + "\"FLAGS\" INTEGER,"
                + "\"CONTENT_BYTES\" BLOB,"
                + "\"SOURCE_ATTACHMENT\" INTEGER,"
                + "\"MESSAGE_KEY\" INTEGER,"
                + "\"ACCOUNT_KEY\" INTEGER,"
                + "\"VICE_LOCATION\" INTEGER);");
    }

    /**
     * With ifExists false, dropping a table that is not there makes execSQL fail. With true, the
     * call does nothing in that case.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE "
                + (ifExists ? "IF EXISTS " : "")
                + "\"Attachment\"";
        db.execSQL(sql);
    }

    /**
     * Fills a statement through greenDAO's Database wrapper. Slots are 1-based, so each column
     * binds at its ordinal plus one. A null field is skipped, and the slot then stays NULL because
     * of the clear below.
     */
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt,
            AttachmentMeta entity) {
        // Statements can be reused from one entity to the next. Without clearing, a field that is
        // null now would keep the value bound for the previous entity instead of becoming NULL.
        stmt.clearBindings();

        // A null id leaves slot 1 as NULL, so on insert SQLite generates the key, which
        // updateKeyAfterInsert then stores back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(2, fileName);
        }

        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(3, mimeType);
        }

        String smimeType = entity.getSmimeType();
        if (smimeType != null) {
            stmt.bindString(4, smimeType);
        }

        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(5, size.longValue());
        }

        String contentId = entity.getContentId();
        if (contentId != null) {
            stmt.bindString(6, contentId);
        }

        Short inline = entity.getInline();
        if (inline != null) {
            // The Short is widened to long, because SQLite has only one integer binding.
            stmt.bindLong(7, inline.shortValue());
        }

        String contentUri = entity.getContentUri();
        if (contentUri != null) {
            stmt.bindString(8, contentUri);
        }

        Long progress = entity.getProgress();
        if (progress != null) {
            stmt.bindLong(9, progress.longValue());
        }

        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(10, location);
        }

        String encoding = entity.getEncoding();
        if (encoding != null) {
            stmt.bindString(11, encoding);
        }

        Integer flags = entity.getFlags();
        if (flags != null) {
            stmt.bindLong(12, flags.intValue());
        }

        byte[] contentBytes = entity.getContentBytes();
        if (contentBytes != null) {
            stmt.bindBlob(13, contentBytes);
        }

        Long sourceAttachment = entity.getSourceAttachment();
        if (sourceAttachment != null) {
            stmt.bindLong(14, sourceAttachment.longValue());
        }

        Long messageKey = entity.getMessageKey();
        if (messageKey != null) {
            stmt.bindLong(15, messageKey.longValue());
        }

        Long accountKey = entity.getAccountKey();
        if (accountKey != null) {
            stmt.bindLong(16, accountKey.longValue());
        }

        Integer viceLocation = entity.getViceLocation();
        if (viceLocation != null) {
            stmt.bindLong(17, viceLocation.intValue());
        }
    }

    /**
     * Same binding as the overload above, but on Android's SQLiteStatement directly, with boxed
     * values auto-unboxed. Both overloads must keep identical slot numbers and null handling, or
     * the two statement paths would write different rows.
     */
    protected final void bindValues(SQLiteStatement stmt, AttachmentMeta entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(2, fileName);
        }

        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(3, mimeType);
        }

        String smimeType = entity.getSmimeType();
        if (smimeType != null) {
            stmt.bindString(4, smimeType);
        }

        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(5, size);
        }

        String contentId = entity.getContentId();
        if (contentId != null) {
            stmt.bindString(6, contentId);
        }

        Short inline = entity.getInline();
        if (inline != null) {
            stmt.bindLong(7, inline.shortValue());
        }

        String contentUri = entity.getContentUri();
        if (contentUri != null) {
            stmt.bindString(8, contentUri);
        }

        Long progress = entity.getProgress();
        if (progress != null) {
            stmt.bindLong(9, progress);
        }

        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(10, location);
        }

        String encoding = entity.getEncoding();
        if (encoding != null) {
            stmt.bindString(11, encoding);
        }

        Integer flags = entity.getFlags();
        if (flags != null) {
            stmt.bindLong(12, flags.intValue());
        }

        byte[] contentBytes = entity.getContentBytes();
        if (contentBytes != null) {
            stmt.bindBlob(13, contentBytes);
        }

        Long sourceAttachment = entity.getSourceAttachment();
        if (sourceAttachment != null) {
            stmt.bindLong(14, sourceAttachment);
        }

        Long messageKey = entity.getMessageKey();
        if (messageKey != null) {
            stmt.bindLong(15, messageKey);
        }

        Long accountKey = entity.getAccountKey();
        if (accountKey != null) {
            stmt.bindLong(16, accountKey);
        }

        Integer viceLocation = entity.getViceLocation();
        if (viceLocation != null) {
            stmt.bindLong(17, viceLocation.intValue());
        }
    }

    /**
     * offset is the cursor index of this entity's first column, so the key sits at offset+0. A
     * NULL there yields a null key rather than 0.
     */
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor
                .getLong(offset + 0));
    }

    /**
     * Builds a new entity from the 17 columns at offset through offset+16. The arguments are given
     * in the order the AttachmentMeta constructor expects them. Every column is checked with
     * isNull first, because getLong, getInt and getShort would turn NULL into 0.
     */
    public AttachmentMeta readEntity(Cursor cursor, int offset) {
        AttachmentMeta entity = new AttachmentMeta(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // fileName
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mimeType
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // smimeType
                cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // size
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // contentId
                cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6), // inline
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // contentUri
                cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // progress
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // location
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // encoding
                cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // flags
                cursor.isNull(offset + 12) ? null : cursor.getBlob(offset + 12), // contentBytes
                cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // sourceAttachment
                cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // messageKey
                cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // accountKey
                cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16)// viceLocation
        );
        return entity;
    }

    /**
     * Called after an insert with the row id SQLite assigned. Storing it in the entity lets later
     * update, delete and getKey calls find that row.
     */
    protected final Long updateKeyAfterInsert(AttachmentMeta entity,
            long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Returns null for a null entity as well as for one that has not been inserted yet.
     */
    public Long getKey(AttachmentMeta entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Refreshes an existing instance in place from the row at offset. Every field is overwritten,
     * including those whose column is NULL, so stale values cannot survive a refresh.
     */
    @Override
    public void readEntity(Cursor cursor, AttachmentMeta entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFileName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMimeType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSmimeType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSize(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setContentId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setInline(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6));
        entity.setContentUri(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setProgress(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setLocation(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setEncoding(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setFlags(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setContentBytes(cursor.isNull(offset + 12) ? null : cursor.getBlob(offset + 12));
        entity.setSourceAttachment(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setMessageKey(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setAccountKey(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setViceLocation(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
    }

    /**
     * True once an id is present. Unlike getKey, it needs a non-null entity.
     */
    @Override
    public boolean hasKey(AttachmentMeta entity) {
        return entity.getId() != null;
    }

    /**
     * True tells AbstractDao that update and refresh are allowed for this entity type.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}

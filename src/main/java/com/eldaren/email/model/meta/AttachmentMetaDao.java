package com.eldaren.email.model.meta;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.b.a.g;

/**
 * Maps AttachmentMeta to the "Attachment" table. Field order is fixed in five places that must
 * stay in step: the Properties ordinals, the column list in createTable, the bind indexes in both
 * bindValues overloads, and the cursor offsets in readEntity.
 */
public class AttachmentMetaDao extends org.b.a.a_2 {

    public static final String TABLENAME = "Attachment";

    /**
     * Each untyped override casts to AttachmentMeta and delegates, so passing any other type
     * throws ClassCastException.
     */
    @Override
    public Object a(Object entity) {
        return getKey((AttachmentMeta) entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKeyAfterInsert((AttachmentMeta) entity, rowId);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (AttachmentMeta) entity);
    }

    @Override
    protected void a(org.b.a.a.c_2 stmt, Object entity) {
        bindValues(stmt, (AttachmentMeta) entity);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    /**
     * Each ordinal equals the cursor offset used in readEntity and is one less than the bind
     * index. For example, MessageKey is ordinal 14, is read at offset + 14 and is bound at index
     * 15. Only Id carries true, and it maps to "_id".
     */
    public static class Properties {
        public final static g Id = new g(0, Long.class, "id", true, "_id");
        public final static g FileName = new g(1, String.class, "fileName",
                false, "FILE_NAME");
        public final static g MimeType = new g(2, String.class, "mimeType",
                false, "MIME_TYPE");
        public final static g SmimeType = new g(3, String.class, "smimeType",
                false, "SMIME_TYPE");
        public final static g Size = new g(4, Long.class, "size", false,
                "SIZE");
        public final static g ContentId = new g(5, String.class, "contentId",
                false, "CONTENT_ID");
        public final static g Inline = new g(6, Short.class, "inline", false,
                "INLINE");
        public final static g ContentUri = new g(7, String.class, "contentUri",
                false, "CONTENT_URI");
        public final static g Progress = new g(8, Long.class, "progress",
                false, "PROGRESS");
        public final static g Location = new g(9, String.class, "location",
                false, "LOCATION");
        public final static g Encoding = new g(10, String.class, "encoding",
                false, "ENCODING");
        public final static g Flags = new g(11, Integer.class, "flags", false,
                "FLAGS");
        public final static g ContentBytes = new g(12, byte[].class,
                "contentBytes", false, "CONTENT_BYTES");
        public final static g SourceAttachment = new g(13, Long.class,
                "sourceAttachment", false, "SOURCE_ATTACHMENT");
        public final static g MessageKey = new g(14, Long.class, "messageKey",
                false, "MESSAGE_KEY");
        public final static g AccountKey = new g(15, Long.class, "accountKey",
                false, "ACCOUNT_KEY");
        public final static g ViceLocation = new g(16, Integer.class,
                "viceLocation", false, "VICE_LOCATION");
    }

    public AttachmentMetaDao(org.b.a.c.a_2 config, MetaDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(org.b.a.a.a_2 db, boolean ifNotExists) {
        // The trailing space keeps the clause apart from the table name. With false, the statement
        // starts "CREATE TABLE \"Attachment\" (".
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // "_id" is an INTEGER PRIMARY KEY, so in SQLite it is the rowid itself. AUTOINCREMENT also
        // stops SQLite from reusing a rowid it has handed out before, even after deletes.
        db.a("CREATE TABLE " + constraint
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
     * With ifExists false, SQLite raises an error if the table is absent.
     */
    public static void dropTable(org.b.a.a.a_2 db, boolean ifExists) {
        String sql = "DROP TABLE "
                + (ifExists ? "IF EXISTS " : "")
                + "\"Attachment\"";
        db.a(sql);
    }

    /**
     * Must bind the same index for every field as the SQLiteStatement overload below, or the two
     * paths would write different columns.
     */
    protected final void bindValues(org.b.a.a.c_2 stmt,
            AttachmentMeta entity) {
        stmt.d();

        Long id = entity.getId();
        if (id != null) {
            stmt.a(1, id.longValue());
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.a(2, fileName);
        }

        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.a(3, mimeType);
        }

        String smimeType = entity.getSmimeType();
        if (smimeType != null) {
            stmt.a(4, smimeType);
        }

        Long size = entity.getSize();
        if (size != null) {
            stmt.a(5, size.longValue());
        }

        String contentId = entity.getContentId();
        if (contentId != null) {
            stmt.a(6, contentId);
        }

        Short inline = entity.getInline();
        if (inline != null) {
            stmt.a(7, inline.shortValue());
        }

        String contentUri = entity.getContentUri();
        if (contentUri != null) {
            stmt.a(8, contentUri);
        }

        Long progress = entity.getProgress();
        if (progress != null) {
            stmt.a(9, progress.longValue());
        }

        String location = entity.getLocation();
        if (location != null) {
            stmt.a(10, location);
        }

        String encoding = entity.getEncoding();
        if (encoding != null) {
            stmt.a(11, encoding);
        }

        Integer flags = entity.getFlags();
        if (flags != null) {
            stmt.a(12, flags.intValue());
        }

        byte[] contentBytes = entity.getContentBytes();
        if (contentBytes != null) {
            stmt.a(13, contentBytes);
        }

        Long sourceAttachment = entity.getSourceAttachment();
        if (sourceAttachment != null) {
            stmt.a(14, sourceAttachment.longValue());
        }

        Long messageKey = entity.getMessageKey();
        if (messageKey != null) {
            stmt.a(15, messageKey.longValue());
        }

        Long accountKey = entity.getAccountKey();
        if (accountKey != null) {
            stmt.a(16, accountKey.longValue());
        }

        Integer viceLocation = entity.getViceLocation();
        if (viceLocation != null) {
            stmt.a(17, viceLocation.intValue());
        }
    }

    protected final void bindValues(SQLiteStatement stmt, AttachmentMeta entity) {
        // Statements can be reused. Clearing first keeps a null field from inheriting the previous
        // entity's value, because a cleared parameter binds as SQL NULL.
        stmt.clearBindings();

        // A null id is left unbound, so an insert gets NULL for "_id" and SQLite assigns a new
        // rowid.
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

        // Short and Integer values widen into bindLong, and SQLite stores them as INTEGER.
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
     * Returns null, not 0, when the "_id" column is NULL at the given offset.
     */
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor
                .getLong(offset + 0));
    }

    /**
     * Offsets are relative, so this row's columns can start past index 0 of the cursor. Each NULL
     * column becomes a null field instead of 0 or an empty value. The argument order must match
     * the AttachmentMeta constructor.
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
     * Writes the rowid SQLite assigned back onto the entity, so getKey returns it from then on.
     */
    protected final Long updateKeyAfterInsert(AttachmentMeta entity,
            long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * A null entity yields null instead of throwing.
     */
    public Long getKey(AttachmentMeta entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
}

package com.eldaren.email.model.meta;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.b.a.g;

/** 
 * DAO for table "Body".
*/
public class BodyMetaDao extends org.b.a.a_2 {

    /**
     * Must match the quoted table name in createTable and dropTable, which write it out literally
     * instead of using this constant.
     */
    public static final String TABLENAME = "Body";

    /**
     * Properties of entity BodyMeta.
    */
    public static class Properties {
        /**
         * The leading number of each property is its column position. It equals the column order
         * in createTable and the cursor offset in readEntity, and is one less than the parameter
         * index in both bindValues overloads. Id is the only entry flagged true, and it maps to
         * "_id".
         */
        public final static g Id = new g(0, Long.class, "id", true, "_id");
        public final static g Flags = new g(1, Integer.class, "flags", false, "FLAGS");
        public final static g HtmlContent = new g(2, String.class, "htmlContent", false, "HTML_CONTENT");
        public final static g TextContent = new g(3, String.class, "textContent", false, "TEXT_CONTENT");
        public final static g HtmlReply = new g(4, String.class, "htmlReply", false, "HTML_REPLY");
        public final static g TextReply = new g(5, String.class, "textReply", false, "TEXT_REPLY");
        public final static g IntroText = new g(6, String.class, "introText", false, "INTRO_TEXT");
        public final static g QuotedTextStartPos = new g(7, Integer.class, "quotedTextStartPos", false, "QUOTED_TEXT_START_POS");
        public final static g TextLocation = new g(8, String.class, "textLocation", false, "TEXT_LOCATION");
        public final static g HtmlLocation = new g(9, String.class, "htmlLocation", false, "HTML_LOCATION");
        public final static g TextSize = new g(10, Integer.class, "textSize", false, "TEXT_SIZE");
        public final static g HtmlSize = new g(11, Integer.class, "htmlSize", false, "HTML_SIZE");
        public final static g HtmlTransferEncoding = new g(12, String.class, "htmlTransferEncoding", false, "HTML_TRANSFER_ENCODING");
        public final static g TextTransferEncoding = new g(13, String.class, "textTransferEncoding", false, "TEXT_TRANSFER_ENCODING");
        public final static g HtmlCharset = new g(14, String.class, "htmlCharset", false, "HTML_CHARSET");
        public final static g TextCharset = new g(15, String.class, "textCharset", false, "TEXT_CHARSET");
        public final static g QuoteStart = new g(16, Integer.class, "quoteStart", false, "QUOTE_START");
        public final static g MessageKey = new g(17, Long.class, "messageKey", false, "MESSAGE_KEY");
    };


    public BodyMetaDao(org.b.a.c.a_2 config, MetaDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Casts and delegates to getKey, so a non-BodyMeta argument throws ClassCastException.
     */
    @Override
    public Object a(Object entity) {
        return getKey((BodyMeta) entity);
    }

    /**
     * Delegates to updateKeyAfterInsert, so the row id returned by the insert is written back into
     * the entity.
     */
    @Override
    protected Object a(Object entity, long rowId) {
        return updateKeyAfterInsert((BodyMeta) entity, rowId);
    }

    /**
     * Both statement kinds go through bindValues with the same index layout, so the two overloads
     * must be kept in step.
     */
    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (BodyMeta) entity);
    }

    @Override
    protected void a(org.b.a.a.c_2 stmt, Object entity) {
        bindValues(stmt, (BodyMeta) entity);
    }

    /**
     * Delegates to readKey and readEntity, which both read relative to offset.
     */
    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.b.a.a.a_2 db, boolean ifNotExists) {
        // The same prefix guards both the table and its index, so repeating the call with
        // ifNotExists true leaves existing objects in place instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // This column order fixes the offsets readEntity reads and the bind indexes. Adding a
        // column anywhere but the end shifts every later position in Properties, bindValues and
        // readEntity.
        db.a("CREATE TABLE " + constraint + "\"Body\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FLAGS\" INTEGER," + // 1: flags
                "\"HTML_CONTENT\" TEXT," + // 2: htmlContent
                "\"TEXT_CONTENT\" TEXT," + // 3: textContent
                "\"HTML_REPLY\" TEXT," + // 4: htmlReply
                "\"TEXT_REPLY\" TEXT," + // 5: textReply
                "\"INTRO_TEXT\" TEXT," + // 6: introText
                "\"QUOTED_TEXT_START_POS\" INTEGER," + // 7: quotedTextStartPos
                "\"TEXT_LOCATION\" TEXT," + // 8: textLocation
                "\"HTML_LOCATION\" TEXT," + // 9: htmlLocation
                "\"TEXT_SIZE\" INTEGER," + // 10: textSize
                "\"HTML_SIZE\" INTEGER," + // 11: htmlSize
                "\"HTML_TRANSFER_ENCODING\" TEXT," + // 12: htmlTransferEncoding
                "\"TEXT_TRANSFER_ENCODING\" TEXT," + // 13: textTransferEncoding
                "\"HTML_CHARSET\" TEXT," + // 14: htmlCharset
                "\"TEXT_CHARSET\" TEXT," + // 15: textCharset
                "\"QUOTE_START\" INTEGER," + // 16: quoteStart
                "\"MESSAGE_KEY\" INTEGER);"); // 17: messageKey
        // Add Indexes
        db.a("CREATE INDEX " + constraint + "IDX_Body_MESSAGE_KEY ON \"Body\"" +
                " (\"MESSAGE_KEY\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.b.a.a.a_2 db, boolean ifExists) {
        // SQLite drops the MESSAGE_KEY index together with the table, so no separate index drop is
        // issued.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Body\"";
        db.a(sql);
    }

    /**
     * Mirrors the SQLiteStatement overload below, with the same indexes and the same skip-on-null
     * rule.
     */
    protected final void bindValues(org.b.a.a.c_2 stmt, BodyMeta entity) {
        stmt.d();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.a(1, id);
        }
 
        Integer flags = entity.getFlags();
        if (flags != null) {
            stmt.a(2, flags);
        }
 
        String htmlContent = entity.getHtmlContent();
        if (htmlContent != null) {
            stmt.a(3, htmlContent);
        }
 
        String textContent = entity.getTextContent();
        if (textContent != null) {
            stmt.a(4, textContent);
        }
 
        String htmlReply = entity.getHtmlReply();
        if (htmlReply != null) {
            stmt.a(5, htmlReply);
        }
 
        String textReply = entity.getTextReply();
        if (textReply != null) {
            stmt.a(6, textReply);
        }
 
        String introText = entity.getIntroText();
        if (introText != null) {
            stmt.a(7, introText);
        }
 
        Integer quotedTextStartPos = entity.getQuotedTextStartPos();
        if (quotedTextStartPos != null) {
            stmt.a(8, quotedTextStartPos);
        }
 
        String textLocation = entity.getTextLocation();
        if (textLocation != null) {
            stmt.a(9, textLocation);
        }
 
        String htmlLocation = entity.getHtmlLocation();
        if (htmlLocation != null) {
            stmt.a(10, htmlLocation);
        }
 
        Integer textSize = entity.getTextSize();
        if (textSize != null) {
            stmt.a(11, textSize);
        }
 
        Integer htmlSize = entity.getHtmlSize();
        if (htmlSize != null) {
            stmt.a(12, htmlSize);
        }
 
        String htmlTransferEncoding = entity.getHtmlTransferEncoding();
        if (htmlTransferEncoding != null) {
            stmt.a(13, htmlTransferEncoding);
        }
 
        String textTransferEncoding = entity.getTextTransferEncoding();
        if (textTransferEncoding != null) {
            stmt.a(14, textTransferEncoding);
        }
 
        String htmlCharset = entity.getHtmlCharset();
        if (htmlCharset != null) {
            stmt.a(15, htmlCharset);
        }
 
        String textCharset = entity.getTextCharset();
        if (textCharset != null) {
            stmt.a(16, textCharset);
        }
 
        Integer quoteStart = entity.getQuoteStart();
        if (quoteStart != null) {
            stmt.a(17, quoteStart);
        }
 
        Long messageKey = entity.getMessageKey();
        if (messageKey != null) {
            stmt.a(18, messageKey);
        }
    }

    /**
     * A null field leaves its parameter unbound, so it is stored as SQL NULL rather than a default
     * value.
     */
    protected final void bindValues(SQLiteStatement stmt, BodyMeta entity) {
        // Clearing first matters when a statement is reused. Without it, a null field would keep
        // the value bound for the previous entity instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id unbound. If the statement includes _id, SQLite treats the NULL as a
        // request for a new AUTOINCREMENT row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer flags = entity.getFlags();
        if (flags != null) {
            // Integer fields are widened to long for binding, and readEntity narrows them back
            // with getInt.
            stmt.bindLong(2, flags);
        }
 
        String htmlContent = entity.getHtmlContent();
        if (htmlContent != null) {
            stmt.bindString(3, htmlContent);
        }
 
        String textContent = entity.getTextContent();
        if (textContent != null) {
            stmt.bindString(4, textContent);
        }
 
        String htmlReply = entity.getHtmlReply();
        if (htmlReply != null) {
            stmt.bindString(5, htmlReply);
        }
 
        String textReply = entity.getTextReply();
        if (textReply != null) {
            stmt.bindString(6, textReply);
        }
 
        String introText = entity.getIntroText();
        if (introText != null) {
            stmt.bindString(7, introText);
        }
 
        Integer quotedTextStartPos = entity.getQuotedTextStartPos();
        if (quotedTextStartPos != null) {
            stmt.bindLong(8, quotedTextStartPos);
        }
 
        String textLocation = entity.getTextLocation();
        if (textLocation != null) {
            stmt.bindString(9, textLocation);
        }
 
        String htmlLocation = entity.getHtmlLocation();
        if (htmlLocation != null) {
            stmt.bindString(10, htmlLocation);
        }
 
        Integer textSize = entity.getTextSize();
        if (textSize != null) {
            stmt.bindLong(11, textSize);
        }
 
        Integer htmlSize = entity.getHtmlSize();
        if (htmlSize != null) {
            stmt.bindLong(12, htmlSize);
        }
 
        String htmlTransferEncoding = entity.getHtmlTransferEncoding();
        if (htmlTransferEncoding != null) {
            stmt.bindString(13, htmlTransferEncoding);
        }
 
        String textTransferEncoding = entity.getTextTransferEncoding();
        if (textTransferEncoding != null) {
            stmt.bindString(14, textTransferEncoding);
        }
 
        String htmlCharset = entity.getHtmlCharset();
        if (htmlCharset != null) {
            stmt.bindString(15, htmlCharset);
        }
 
        String textCharset = entity.getTextCharset();
        if (textCharset != null) {
            stmt.bindString(16, textCharset);
        }
 
        Integer quoteStart = entity.getQuoteStart();
        if (quoteStart != null) {
            stmt.bindLong(17, quoteStart);
        }
 
        Long messageKey = entity.getMessageKey();
        if (messageKey != null) {
            stmt.bindLong(18, messageKey);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column at offset. A NULL _id yields null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * offset is where this entity's first column sits in the cursor row, so the same reader works
     * when other columns come before the Body columns. Each column is checked with isNull first
     * because getLong and getInt would report NULL as 0.
     */
    public BodyMeta readEntity(Cursor cursor, int offset) {
        BodyMeta entity = new BodyMeta( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // flags
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // htmlContent
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // textContent
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // htmlReply
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // textReply
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // introText
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // quotedTextStartPos
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // textLocation
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // htmlLocation
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // textSize
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // htmlSize
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // htmlTransferEncoding
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // textTransferEncoding
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // htmlCharset
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // textCharset
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // quoteStart
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17) // messageKey
        );
        return entity;
    }
    
    /**
     * The entity is updated in place so it carries the key of the row just inserted. The same
     * value is returned boxed as the key.
     */
    protected final Long updateKeyAfterInsert(BodyMeta entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Returns null for a null entity instead of throwing, and null while the entity has no id yet.
     */
    public Long getKey(BodyMeta entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}

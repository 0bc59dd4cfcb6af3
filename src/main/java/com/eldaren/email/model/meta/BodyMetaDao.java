/*
 * Maps BodyMeta entities to and from the SQLite table "Body" for greenDAO's AbstractDao, which
 * calls these members when it inserts, loads, updates or deletes rows. Properties lists eighteen
 * columns with ordinals 0 to 17. createTable declares them in the same order, bindValues writes
 * field n to statement slot n+1, and readEntity reads field n from cursor column offset+n, so all
 * four must stay aligned when a column is added or moved. Every column is nullable and every
 * entity field is boxed, so a null field is stored as SQL NULL and read back as null. After an
 * insert, updateKeyAfterInsert writes the new row id back into the entity.
 */
package com.eldaren.email.model.meta;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.Property;

/** 
 * DAO for table "Body".
*/
public class BodyMetaDao extends org.greenrobot.greendao.AbstractDao<BodyMeta, Long> {

    /**
     * createTable and dropTable spell "Body" literally instead of using this constant, so renaming
     * the table means editing those SQL strings as well.
     */
    public static final String TABLENAME = "Body";

    /**
     * Properties of entity BodyMeta.
    */
    public static class Properties {
        /**
         * The first argument is the ordinal, which is also the column's position relative to the
         * cursor offset; true marks the primary key, and the last argument is the SQL column name,
         * which for the id is "_id" rather than an upper-cased field name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Flags = new Property(1, Integer.class, "flags", false, "FLAGS");
        public final static Property HtmlContent = new Property(2, String.class, "htmlContent", false, "HTML_CONTENT");
        public final static Property TextContent = new Property(3, String.class, "textContent", false, "TEXT_CONTENT");
        public final static Property HtmlReply = new Property(4, String.class, "htmlReply", false, "HTML_REPLY");
        public final static Property TextReply = new Property(5, String.class, "textReply", false, "TEXT_REPLY");
        public final static Property IntroText = new Property(6, String.class, "introText", false, "INTRO_TEXT");
        public final static Property QuotedTextStartPos = new Property(7, Integer.class, "quotedTextStartPos", false, "QUOTED_TEXT_START_POS");
        public final static Property TextLocation = new Property(8, String.class, "textLocation", false, "TEXT_LOCATION");
        public final static Property HtmlLocation = new Property(9, String.class, "htmlLocation", false, "HTML_LOCATION");
        public final static Property TextSize = new Property(10, Integer.class, "textSize", false, "TEXT_SIZE");
        public final static Property HtmlSize = new Property(11, Integer.class, "htmlSize", false, "HTML_SIZE");
        public final static Property HtmlTransferEncoding = new Property(12, String.class, "htmlTransferEncoding", false, "HTML_TRANSFER_ENCODING");
        public final static Property TextTransferEncoding = new Property(13, String.class, "textTransferEncoding", false, "TEXT_TRANSFER_ENCODING");
        public final static Property HtmlCharset = new Property(14, String.class, "htmlCharset", false, "HTML_CHARSET");
        public final static Property TextCharset = new Property(15, String.class, "textCharset", false, "TEXT_CHARSET");
        public final static Property QuoteStart = new Property(16, Integer.class, "quoteStart", false, "QUOTE_START");
        /**
         * MESSAGE_KEY is the only column createTable indexes, so queries that filter on this
         * property can use IDX_Body_MESSAGE_KEY instead of scanning the table.
         */
        public final static Property MessageKey = new Property(17, Long.class, "messageKey", false, "MESSAGE_KEY");
    };


    /**
     * Config and session go straight to AbstractDao, which holds the database and statements this
     * DAO works through.
     */
    public BodyMetaDao(org.greenrobot.greendao.internal.DaoConfig config, MetaDaoSession daoSession) {
        super(config, daoSession);
    }







    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // The same prefix is used for both the table and its index, so with ifNotExists true a
        // second run leaves an existing schema in place instead of failing on either statement.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY AUTOINCREMENT makes _id an alias of the rowid, so inserting with _id
        // left NULL lets SQLite assign a new id that is never reused.
        db.execSQL("CREATE TABLE " + constraint + "\"Body\" (" + //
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
        db.execSQL("CREATE INDEX " + constraint + "IDX_Body_MESSAGE_KEY ON \"Body\"" +
                " (\"MESSAGE_KEY\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // In SQLite, dropping a table also drops its indexes, so IDX_Body_MESSAGE_KEY needs no
        // statement of its own; with ifExists false a missing table makes this statement fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Body\"";
        db.execSQL(sql);
    }

    /**
     * Binds through greenDAO's Database abstraction; the overload below does the same for a raw
     * Android SQLiteStatement, and both must use identical slots. Slots are 1-based, one more than
     * the Property ordinal, e.g. messageKey with ordinal 17 goes to slot 18.
     */
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, BodyMeta entity) {
        // Bindings stay on a statement until cleared, and one statement can serve several
        // entities, so without this call a null field would keep the previous entity's value
        // instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 unbound, i.e. NULL, which lets SQLite assign the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer flags = entity.getFlags();
        if (flags != null) {
            // Integer fields go through bindLong; the int value widens to long without loss.
            stmt.bindLong(2, flags);
        }
 
        // String fields use bindString, so an empty string is stored as '' and stays distinct from
        // a null field, which is stored as NULL.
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

    /**
     * Same column mapping as the Database overload above; any change to a slot or getter there
     * must be mirrored here line for line.
     */
    protected final void bindValues(SQLiteStatement stmt, BodyMeta entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer flags = entity.getFlags();
        if (flags != null) {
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

    /**
     * The key is the first of the entity's columns, so it sits at offset+0; a NULL _id yields a
     * null key.
     */
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * offset is the column where this entity's data starts, so the same method serves plain
     * queries (offset 0) and rows where other columns come first; with offset 5, messageKey is
     * read from column 22.
     */
    public BodyMeta readEntity(Cursor cursor, int offset) {
        // Arguments follow ordinal order, matching the order of BodyMeta's constructor parameters;
        // isNull is checked first so a NULL column stays null in the boxed field instead of being
        // read as a number or string.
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
     * Called with the row id SQLite assigned on insert; storing it lets later update or delete
     * calls on the same object reach its row, and the returned value serves as the entity's key.
     */
    protected final Long updateKeyAfterInsert(BodyMeta entity, long rowId) {
        // rowId is a primitive long, so after this call the entity's id is never null.
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * A null entity yields a null key here instead of throwing.
     */
    public Long getKey(BodyMeta entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Refills an existing object in place using the same offset rule as the constructing
     * readEntity; every field is overwritten, including with null where the column is NULL.
     */
    @Override
    public void readEntity(Cursor cursor, BodyMeta entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFlags(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setHtmlContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTextContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHtmlReply(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTextReply(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIntroText(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setQuotedTextStartPos(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setTextLocation(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setHtmlLocation(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTextSize(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setHtmlSize(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setHtmlTransferEncoding(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setTextTransferEncoding(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setHtmlCharset(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setTextCharset(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setQuoteStart(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setMessageKey(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
    }

    /**
     * Unlike getKey, this calls entity.getId() directly, so entity must be non-null; an entity
     * that has not been inserted yet has a null id and reports false.
     */
    @Override
    public boolean hasKey(BodyMeta entity) {
        return entity.getId() != null;
    }

    /**
     * Reports to AbstractDao that BodyMeta entities can be updated; the method is final, so a
     * subclass cannot change this.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}

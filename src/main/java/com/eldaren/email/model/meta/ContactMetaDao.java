/*
 * Maps ContactMeta objects to rows of the "Contact" table and back, as a greenDAO data-access
 * class. One column order, positions 0 to 22, runs through createTable, both bindValues overloads,
 * readKey and both readEntity methods, so a column can only be added or moved by changing all of
 * them together. Writes clear the statement, then bind each non-null field at its position plus
 * one; after an insert the new row id is copied back into the entity. Reads take values from a
 * cursor at a caller-given offset and turn SQL NULL into Java null, so every field of ContactMeta
 * may be null.
 */
package com.eldaren.email.model.meta;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.Property;

/**
 * Maps ContactMeta to the "Contact" table: the addresses the user has mailed or received
 * mail from, with the pinyin forms used for lookup. Column order is shared by Properties,
 * createTable, both bindValues overloads and readEntity.
 */
public class ContactMetaDao extends org.greenrobot.greendao.AbstractDao<ContactMeta, Long> {

    /**
     * The same name is written into the SQL of createTable and dropTable, so renaming the table
     * means changing those strings as well.
     */
    public static final String TABLENAME = "Contact";

    /**
     * Properties of entity ContactMeta, for referencing column names. The first argument is the
     * column position, which readEntity adds to its offset.
     */
    public static class Properties {
        /**
         * The fourth argument marks this as the primary key, and its column is "_id". Position 0
         * is where readKey and readEntity look for it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EmailAddress = new Property(1, String.class, "emailAddress", false, "EMAIL_ADDRESS");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property NamePinYin = new Property(3, String.class, "namePinYin", false, "NAME_PIN_YIN");
        public final static Property NamePinYinShort = new Property(4, String.class, "namePinYinShort", false, "NAME_PIN_YIN_SHORT");
        public final static Property Name2 = new Property(5, String.class, "name2", false, "NAME2");
        public final static Property Name2PinYin = new Property(6, String.class, "name2PinYin", false, "NAME2_PIN_YIN");
        public final static Property Name2PinYinShort = new Property(7, String.class, "name2PinYinShort", false, "NAME2_PIN_YIN_SHORT");
        public final static Property NickName = new Property(8, String.class, "nickName", false, "NICK_NAME");
        public final static Property NickNamePinYin = new Property(9, String.class, "nickNamePinYin", false, "NICK_NAME_PIN_YIN");
        public final static Property NickNamePinYinShort = new Property(10, String.class, "nickNamePinYinShort", false, "NICK_NAME_PIN_YIN_SHORT");
        public final static Property DisplayName = new Property(11, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property DisplayNamePinYin = new Property(12, String.class, "displayNamePinYin", false, "DISPLAY_NAME_PIN_YIN");
        public final static Property DisplayNamePinYinShort = new Property(13, String.class, "displayNamePinYinShort", false, "DISPLAY_NAME_PIN_YIN_SHORT");
        public final static Property Company = new Property(14, String.class, "company", false, "COMPANY");
        public final static Property CompanyPinyin = new Property(15, String.class, "companyPinyin", false, "COMPANY_PINYIN");
        public final static Property CompanyPinyinShort = new Property(16, String.class, "companyPinyinShort", false, "COMPANY_PINYIN_SHORT");
        public final static Property PhoneNumber = new Property(17, String.class, "phoneNumber", false, "PHONE_NUMBER");
        /**
         * The three timestamp columns and utility are stored as SQLite INTEGER and read back with
         * getLong, so any Long value survives a round trip without loss.
         */
        public final static Property TimeStampFrom = new Property(18, Long.class, "timeStampFrom", false, "TIME_STAMP_FROM");
        public final static Property TimeStampTo = new Property(19, Long.class, "timeStampTo", false, "TIME_STAMP_TO");
        public final static Property TimeStampSent = new Property(20, Long.class, "timeStampSent", false, "TIME_STAMP_SENT");
        /**
         * Type is the only Integer property. It is bound with bindLong and read with getInt, so it
         * must fit in an int to be read back unchanged.
         */
        public final static Property Type = new Property(21, Integer.class, "type", false, "TYPE");
        public final static Property Utility = new Property(22, Long.class, "utility", false, "UTILITY");
    }


    /**
     * Hands the table configuration and the owning MetaDaoSession to AbstractDao, which keeps them
     * for its insert, load and update methods.
     */
    public ContactMetaDao(org.greenrobot.greendao.internal.DaoConfig config, MetaDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // When ifNotExists is true the statement reads CREATE TABLE IF NOT EXISTS "Contact" (...),
        // so calling it on a database that already has the table does nothing. When it is false,
        // execSQL fails if the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns a new, never-reused id
        // when the bound id is NULL. The columns appear in the same order as the Properties
        // positions, as the trailing comments show.
        db.execSQL("CREATE TABLE " + constraint + "\"Contact\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"EMAIL_ADDRESS\" TEXT," + // 1: emailAddress
                "\"NAME\" TEXT," + // 2: name
                "\"NAME_PIN_YIN\" TEXT," + // 3: namePinYin
                "\"NAME_PIN_YIN_SHORT\" TEXT," + // 4: namePinYinShort
                "\"NAME2\" TEXT," + // 5: name2
                "\"NAME2_PIN_YIN\" TEXT," + // 6: name2PinYin
                "\"NAME2_PIN_YIN_SHORT\" TEXT," + // 7: name2PinYinShort
                "\"NICK_NAME\" TEXT," + // 8: nickName
                "\"NICK_NAME_PIN_YIN\" TEXT," + // 9: nickNamePinYin
                "\"NICK_NAME_PIN_YIN_SHORT\" TEXT," + // 10: nickNamePinYinShort
                "\"DISPLAY_NAME\" TEXT," + // 11: displayName
                "\"DISPLAY_NAME_PIN_YIN\" TEXT," + // 12: displayNamePinYin
                "\"DISPLAY_NAME_PIN_YIN_SHORT\" TEXT," + // 13: displayNamePinYinShort
                "\"COMPANY\" TEXT," + // 14: company
                "\"COMPANY_PINYIN\" TEXT," + // 15: companyPinyin
                "\"COMPANY_PINYIN_SHORT\" TEXT," + // 16: companyPinyinShort
                "\"PHONE_NUMBER\" TEXT," + // 17: phoneNumber
                "\"TIME_STAMP_FROM\" INTEGER," + // 18: timeStampFrom
                "\"TIME_STAMP_TO\" INTEGER," + // 19: timeStampTo
                "\"TIME_STAMP_SENT\" INTEGER," + // 20: timeStampSent
                "\"TYPE\" INTEGER," + // 21: type
                "\"UTILITY\" INTEGER);"); // 22: utility
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // For example, with ifExists true this runs DROP TABLE IF EXISTS "Contact". With false,
        // dropping a table that is not there makes execSQL fail. Every stored contact row is lost
        // either way.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Contact\"";
        db.execSQL(sql);
    }

    /**
     * Binds one entity for the greenDAO DatabaseStatement wrapper. The parameter index is always
     * the Property position plus one, because SQLite parameters count from 1: emailAddress at
     * position 1 binds to 2, utility at 22 binds to 23.
     */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, ContactMeta entity) {
        // The statement is reused from one entity to the next. Without this clear, a field that is
        // null here would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id is left unbound, so the "_id" column gets NULL and AUTOINCREMENT assigns a
        // fresh key on insert. A set id writes that exact key.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String emailAddress = entity.getEmailAddress();
        if (emailAddress != null) {
            stmt.bindString(2, emailAddress);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String namePinYin = entity.getNamePinYin();
        if (namePinYin != null) {
            stmt.bindString(4, namePinYin);
        }

        String namePinYinShort = entity.getNamePinYinShort();
        if (namePinYinShort != null) {
            stmt.bindString(5, namePinYinShort);
        }

        String name2 = entity.getName2();
        if (name2 != null) {
            stmt.bindString(6, name2);
        }

        String name2PinYin = entity.getName2PinYin();
        if (name2PinYin != null) {
            stmt.bindString(7, name2PinYin);
        }

        String name2PinYinShort = entity.getName2PinYinShort();
        if (name2PinYinShort != null) {
            stmt.bindString(8, name2PinYinShort);
        }

        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(9, nickName);
        }

        String nickNamePinYin = entity.getNickNamePinYin();
        if (nickNamePinYin != null) {
            stmt.bindString(10, nickNamePinYin);
        }

        String nickNamePinYinShort = entity.getNickNamePinYinShort();
        if (nickNamePinYinShort != null) {
            stmt.bindString(11, nickNamePinYinShort);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(12, displayName);
        }

        String displayNamePinYin = entity.getDisplayNamePinYin();
        if (displayNamePinYin != null) {
            stmt.bindString(13, displayNamePinYin);
        }

        String displayNamePinYinShort = entity.getDisplayNamePinYinShort();
        if (displayNamePinYinShort != null) {
            stmt.bindString(14, displayNamePinYinShort);
        }

        String company = entity.getCompany();
        if (company != null) {
            stmt.bindString(15, company);
        }

        String companyPinyin = entity.getCompanyPinyin();
        if (companyPinyin != null) {
            stmt.bindString(16, companyPinyin);
        }

        String companyPinyinShort = entity.getCompanyPinyinShort();
        if (companyPinyinShort != null) {
            stmt.bindString(17, companyPinyinShort);
        }

        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(18, phoneNumber);
        }

        Long timeStampFrom = entity.getTimeStampFrom();
        if (timeStampFrom != null) {
            stmt.bindLong(19, timeStampFrom);
        }

        Long timeStampTo = entity.getTimeStampTo();
        if (timeStampTo != null) {
            stmt.bindLong(20, timeStampTo);
        }

        Long timeStampSent = entity.getTimeStampSent();
        if (timeStampSent != null) {
            stmt.bindLong(21, timeStampSent);
        }

        Integer type = entity.getType();
        if (type != null) {
            // The Integer is widened to long, because the statement only has a long binder. The
            // stored INTEGER is read back at position 21 with getInt.
            stmt.bindLong(22, type);
        }

        Long utility = entity.getUtility();
        if (utility != null) {
            stmt.bindLong(23, utility);
        }
    }

    /**
     * The same mapping as the DatabaseStatement overload, but for Android's own SQLiteStatement.
     * The two must bind identical indexes, or an entity would be stored differently depending on
     * which statement type greenDAO passes in.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactMeta entity) {
        // Clears any values left from the last entity bound with this statement, for the same
        // reason as in the other overload.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String emailAddress = entity.getEmailAddress();
        if (emailAddress != null) {
            stmt.bindString(2, emailAddress);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String namePinYin = entity.getNamePinYin();
        if (namePinYin != null) {
            stmt.bindString(4, namePinYin);
        }

        String namePinYinShort = entity.getNamePinYinShort();
        if (namePinYinShort != null) {
            stmt.bindString(5, namePinYinShort);
        }

        String name2 = entity.getName2();
        if (name2 != null) {
            stmt.bindString(6, name2);
        }

        String name2PinYin = entity.getName2PinYin();
        if (name2PinYin != null) {
            stmt.bindString(7, name2PinYin);
        }

        String name2PinYinShort = entity.getName2PinYinShort();
        if (name2PinYinShort != null) {
            stmt.bindString(8, name2PinYinShort);
        }

        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(9, nickName);
        }

        String nickNamePinYin = entity.getNickNamePinYin();
        if (nickNamePinYin != null) {
            stmt.bindString(10, nickNamePinYin);
        }

        String nickNamePinYinShort = entity.getNickNamePinYinShort();
        if (nickNamePinYinShort != null) {
            stmt.bindString(11, nickNamePinYinShort);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(12, displayName);
        }

        String displayNamePinYin = entity.getDisplayNamePinYin();
        if (displayNamePinYin != null) {
            stmt.bindString(13, displayNamePinYin);
        }

        String displayNamePinYinShort = entity.getDisplayNamePinYinShort();
        if (displayNamePinYinShort != null) {
            stmt.bindString(14, displayNamePinYinShort);
        }

        String company = entity.getCompany();
        if (company != null) {
            stmt.bindString(15, company);
        }

        String companyPinyin = entity.getCompanyPinyin();
        if (companyPinyin != null) {
            stmt.bindString(16, companyPinyin);
        }

        String companyPinyinShort = entity.getCompanyPinyinShort();
        if (companyPinyinShort != null) {
            stmt.bindString(17, companyPinyinShort);
        }

        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(18, phoneNumber);
        }

        Long timeStampFrom = entity.getTimeStampFrom();
        if (timeStampFrom != null) {
            stmt.bindLong(19, timeStampFrom);
        }

        Long timeStampTo = entity.getTimeStampTo();
        if (timeStampTo != null) {
            stmt.bindLong(20, timeStampTo);
        }

        Long timeStampSent = entity.getTimeStampSent();
        if (timeStampSent != null) {
            stmt.bindLong(21, timeStampSent);
        }

        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(22, type);
        }

        Long utility = entity.getUtility();
        if (utility != null) {
            stmt.bindLong(23, utility);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column. A NULL "_id" gives null rather than 0, because getLong would
        // return 0 for NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a new ContactMeta from the cursor row. Constructor arguments go in position order 0
     * to 22, so they must match ContactMeta's constructor parameter order. The offset lets this
     * table's columns start part-way through a wider row; with offset 5, emailAddress is read from
     * cursor column 6.
     */
    @Override
    public ContactMeta readEntity(Cursor cursor, int offset) {
        // Each column is first checked with isNull, because getLong and getInt return 0 for NULL.
        // Without the check, an absent timestamp or type would read back as 0 instead of null.
        ContactMeta entity = new ContactMeta(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // emailAddress
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // namePinYin
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // namePinYinShort
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name2
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // name2PinYin
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // name2PinYinShort
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // nickName
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // nickNamePinYin
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // nickNamePinYinShort
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // displayName
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // displayNamePinYin
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // displayNamePinYinShort
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // company
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // companyPinyin
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // companyPinyinShort
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // phoneNumber
            cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18), // timeStampFrom
            cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19), // timeStampTo
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20), // timeStampSent
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // type
            cursor.isNull(offset + 22) ? null : cursor.getLong(offset + 22) // utility
        );
        // The entity is returned unattached; any caching or session tracking is left to the
        // AbstractDao code that called this method.
        return entity;
    }

    /**
     * Overwrites every field of an existing entity from the row, using the same positions and
     * offset rule as the constructing overload. Nothing from the entity's earlier state is kept,
     * not even its id.
     */
    @Override
    public void readEntity(Cursor cursor, ContactMeta entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEmailAddress(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNamePinYin(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setNamePinYinShort(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setName2(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setName2PinYin(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setName2PinYinShort(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setNickName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setNickNamePinYin(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setNickNamePinYinShort(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setDisplayName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDisplayNamePinYin(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDisplayNamePinYinShort(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setCompany(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setCompanyPinyin(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setCompanyPinyinShort(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setPhoneNumber(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setTimeStampFrom(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
        entity.setTimeStampTo(cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
        entity.setTimeStampSent(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
        // Type is the one column read with getInt, to match its Integer property.
        entity.setType(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setUtility(cursor.isNull(offset + 22) ? null : cursor.getLong(offset + 22));
    }

    /**
     * After an insert, SQLite's rowid is written back as the entity's id. For an INTEGER PRIMARY
     * KEY column the rowid is the "_id" value, so later updates and deletes of this object find
     * the right row. For example, a freshly inserted entity with null id and rowId 42 ends up with
     * id 42.
     */
    @Override
    protected final Long updateKeyAfterInsert(ContactMeta entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Returns null both for a null entity and for one that has not been inserted yet, so a null
     * result alone does not tell the two cases apart.
     */
    @Override
    public Long getKey(ContactMeta entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this reads the id without a null check, so the entity passed in must not be
     * null. It is true once an id is set, for example after updateKeyAfterInsert.
     */
    @Override
    public boolean hasKey(ContactMeta entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true tells greenDAO that ContactMeta objects can be changed in place. This is what
     * lets updateKeyAfterInsert and the second readEntity overload write into an existing entity.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}

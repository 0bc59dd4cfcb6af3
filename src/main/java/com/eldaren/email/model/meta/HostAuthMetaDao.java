/*
 * Maps HostAuthMeta objects to and from rows of the HostAuth SQLite table through greenDAO.
 * Properties fixes each field's ordinal and column name, and createTable lays the columns out in
 * that same order. The two bindValues methods write the field with ordinal n to statement slot
 * n+1, and both readEntity methods read it back from cursor column offset+n. The _id column is the
 * key: bindValues leaves it unbound when it is null so SQLite assigns it, and updateKeyAfterInsert
 * copies the new row id back into the entity. Any column that is added or reordered must be
 * changed in all of these places together.
 */
package com.eldaren.email.model.meta;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.Property;

/**
 * Extends greenDAO's AbstractDao with a Long key type, so the base class's load, insert, update
 * and delete operations call the hooks below to convert between rows and HostAuthMeta.
 */
public class HostAuthMetaDao extends org.greenrobot.greendao.AbstractDao<HostAuthMeta, Long> {

    /**
     * The same table name is also written literally in the SQL of createTable and dropTable, so
     * renaming the table means changing all three.
     */
    public static final String TABLENAME = "HostAuth";

    /**
     * Properties of entity HostAuthMeta, for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key (the true flag) stored in _id; ordinals 0 to 14 must stay
         * contiguous because bind slots and cursor columns are computed from them.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Username = new Property(1, String.class, "username", false, "USERNAME");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
        public final static Property RecvAddress = new Property(3, String.class, "recvAddress", false, "RECV_ADDRESS");
        public final static Property SendAddress = new Property(4, String.class, "sendAddress", false, "SEND_ADDRESS");
        /**
         * Ports and flags are boxed Integer, so a NULL column stays null after readEntity instead
         * of turning into zero.
         */
        public final static Property RecvPort = new Property(5, Integer.class, "recvPort", false, "RECV_PORT");
        public final static Property SendPort = new Property(6, Integer.class, "sendPort", false, "SEND_PORT");
        public final static Property CertAlias = new Property(7, String.class, "certAlias", false, "CERT_ALIAS");
        public final static Property Protocol = new Property(8, String.class, "protocol", false, "PROTOCOL");
        public final static Property Flags = new Property(9, Integer.class, "flags", false, "FLAGS");
        public final static Property AccessToken = new Property(10, String.class, "accessToken", false, "ACCESS_TOKEN");
        public final static Property RefreshToken = new Property(11, String.class, "refreshToken", false, "REFRESH_TOKEN");
        public final static Property TokenType = new Property(12, String.class, "tokenType", false, "TOKEN_TYPE");
        public final static Property SendUsername = new Property(13, String.class, "sendUsername", false, "SEND_USERNAME");
        public final static Property SendPassword = new Property(14, String.class, "sendPassword", false, "SEND_PASSWORD");
    }


    /**
     * Both arguments go straight to AbstractDao; this class keeps no state of its own.
     */
    public HostAuthMetaDao(org.greenrobot.greendao.internal.DaoConfig config, MetaDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the statement starts CREATE TABLE IF NOT EXISTS "HostAuth", so
        // running it against an existing table is a no-op instead of an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns follow the Properties ordinals; INTEGER PRIMARY KEY AUTOINCREMENT lets SQLite
        // choose the id when slot 1 is left NULL, and SQLite does not reuse ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"HostAuth\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USERNAME\" TEXT," + // 1: username
                "\"PASSWORD\" TEXT," + // 2: password
                "\"RECV_ADDRESS\" TEXT," + // 3: recvAddress
                "\"SEND_ADDRESS\" TEXT," + // 4: sendAddress
                "\"RECV_PORT\" INTEGER," + // 5: recvPort
                "\"SEND_PORT\" INTEGER," + // 6: sendPort
                "\"CERT_ALIAS\" TEXT," + // 7: certAlias
                "\"PROTOCOL\" TEXT," + // 8: protocol
                "\"FLAGS\" INTEGER," + // 9: flags
                "\"ACCESS_TOKEN\" TEXT," + // 10: accessToken
                "\"REFRESH_TOKEN\" TEXT," + // 11: refreshToken
                "\"TOKEN_TYPE\" TEXT," + // 12: tokenType
                "\"SEND_USERNAME\" TEXT," + // 13: sendUsername
                "\"SEND_PASSWORD\" TEXT);"); // 14: sendPassword
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists true this yields DROP TABLE IF EXISTS "HostAuth", so dropping a table that
        // is not there does not throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HostAuth\"";
        db.execSQL(sql);
    }

    /**
     * Fills a greenDAO statement for an insert or update. Slots are 1-based, one above each
     * ordinal: for example sendPort, ordinal 6, goes to slot 7.
     */
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, HostAuthMeta entity) {
        // Clearing first matters because a statement can be reused: a null field is simply
        // skipped, and without the reset the slot would keep the previous entity's value instead
        // of being NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 NULL, so the AUTOINCREMENT column assigns a new key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(2, username);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(3, password);
        }
 
        String recvAddress = entity.getRecvAddress();
        if (recvAddress != null) {
            stmt.bindString(4, recvAddress);
        }
 
        String sendAddress = entity.getSendAddress();
        if (sendAddress != null) {
            stmt.bindString(5, sendAddress);
        }
 
        Integer recvPort = entity.getRecvPort();
        if (recvPort != null) {
            // The Integer is widened to long because the statement only offers bindLong for
            // integers; readEntity reads it back with getInt.
            stmt.bindLong(6, recvPort);
        }
 
        Integer sendPort = entity.getSendPort();
        if (sendPort != null) {
            stmt.bindLong(7, sendPort);
        }
 
        String certAlias = entity.getCertAlias();
        if (certAlias != null) {
            stmt.bindString(8, certAlias);
        }
 
        String protocol = entity.getProtocol();
        if (protocol != null) {
            stmt.bindString(9, protocol);
        }
 
        Integer flags = entity.getFlags();
        if (flags != null) {
            stmt.bindLong(10, flags);
        }
 
        String accessToken = entity.getAccessToken();
        if (accessToken != null) {
            stmt.bindString(11, accessToken);
        }
 
        String refreshToken = entity.getRefreshToken();
        if (refreshToken != null) {
            stmt.bindString(12, refreshToken);
        }
 
        String tokenType = entity.getTokenType();
        if (tokenType != null) {
            stmt.bindString(13, tokenType);
        }
 
        String sendUsername = entity.getSendUsername();
        if (sendUsername != null) {
            stmt.bindString(14, sendUsername);
        }
 
        String sendPassword = entity.getSendPassword();
        if (sendPassword != null) {
            stmt.bindString(15, sendPassword);
        }
    }

    /**
     * Binds exactly as the method above, but onto a raw Android SQLiteStatement; the two must stay
     * identical slot for slot.
     */
    protected final void bindValues(SQLiteStatement stmt, HostAuthMeta entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(2, username);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(3, password);
        }
 
        String recvAddress = entity.getRecvAddress();
        if (recvAddress != null) {
            stmt.bindString(4, recvAddress);
        }
 
        String sendAddress = entity.getSendAddress();
        if (sendAddress != null) {
            stmt.bindString(5, sendAddress);
        }
 
        Integer recvPort = entity.getRecvPort();
        if (recvPort != null) {
            stmt.bindLong(6, recvPort);
        }
 
        Integer sendPort = entity.getSendPort();
        if (sendPort != null) {
            stmt.bindLong(7, sendPort);
        }
 
        String certAlias = entity.getCertAlias();
        if (certAlias != null) {
            stmt.bindString(8, certAlias);
        }
 
        String protocol = entity.getProtocol();
        if (protocol != null) {
            stmt.bindString(9, protocol);
        }
 
        Integer flags = entity.getFlags();
        if (flags != null) {
            stmt.bindLong(10, flags);
        }
 
        String accessToken = entity.getAccessToken();
        if (accessToken != null) {
            stmt.bindString(11, accessToken);
        }
 
        String refreshToken = entity.getRefreshToken();
        if (refreshToken != null) {
            stmt.bindString(12, refreshToken);
        }
 
        String tokenType = entity.getTokenType();
        if (tokenType != null) {
            stmt.bindString(13, tokenType);
        }
 
        String sendUsername = entity.getSendUsername();
        if (sendUsername != null) {
            stmt.bindString(14, sendUsername);
        }
 
        String sendPassword = entity.getSendPassword();
        if (sendPassword != null) {
            stmt.bindString(15, sendPassword);
        }
    }

    /**
     * Reads only the key from column offset+0; checking isNull first keeps a NULL _id as null
     * instead of relying on how getLong handles NULL.
     */
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new entity from one row. offset is where this table's 15 columns start in the
     * cursor, so it is 0 for a plain query and larger when other columns come first; with offset
     * 3, for example, recvPort is read from column 8.
     */
    public HostAuthMeta readEntity(Cursor cursor, int offset) {
        // Arguments are passed in ordinal order, so this depends on HostAuthMeta's all-fields
        // constructor taking them in exactly that order.
        HostAuthMeta entity = new HostAuthMeta(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // username
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // password
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // recvAddress
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // sendAddress
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // recvPort
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // sendPort
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // certAlias
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // protocol
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // flags
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // accessToken
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // refreshToken
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // tokenType
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // sendUsername
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // sendPassword
        );
        return entity;
    }
    
    /**
     * Receives the row id SQLite assigned on insert; storing it on the entity lets later updates
     * and deletes find the row, and the same value is returned as the key.
     */
    protected final Long updateKeyAfterInsert(HostAuthMeta entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * A null entity gives null instead of throwing; otherwise the result is whatever id the entity
     * holds, which is null before its first insert.
     */
    public Long getKey(HostAuthMeta entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public void readEntity(Cursor cursor, HostAuthMeta entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUsername(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRecvAddress(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSendAddress(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRecvPort(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setSendPort(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setCertAlias(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setProtocol(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFlags(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setAccessToken(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setRefreshToken(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setTokenType(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setSendUsername(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSendPassword(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
    }

    @Override
    public boolean hasKey(HostAuthMeta entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}

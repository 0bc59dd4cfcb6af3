/*
 * Maps ten metadata entity types to SQLite through greenDAO, all at schema version 39. The static
 * createAllTables and dropAllTables helpers pass one flag through to each DAO's own table
 * statement, in a fixed order. The open helpers hook those helpers into the database lifecycle:
 * CreateOpenHelper builds the tables on first creation, and DropAllOpenHelper also wipes and
 * rebuilds them on a version change. A MetaSchema instance registers every DAO class, and
 * newSession hands the shared database and config map to each MetaDaoSession it creates.
 */
package com.eldaren.email.model.meta;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.database.StandardDatabase;

public class MetaSchema extends org.greenrobot.greendao.AbstractDaoMaster {
    /** Creates underlying database table using DAOs. */
    public static void createAllTables(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // Every DAO receives the same ifNotExists flag; TaskMetaDao's createTable shows the flag
        // turning into an IF NOT EXISTS clause on the table and on both of its indexes.
        AccountMetaDao.createTable(db, ifNotExists);
        AttachmentMetaDao.createTable(db, ifNotExists);
        BodyMetaDao.createTable(db, ifNotExists);
        ContactMetaDao.createTable(db, ifNotExists);
        HostAuthMetaDao.createTable(db, ifNotExists);
        MailboxMetaDao.createTable(db, ifNotExists);
        MessageMetaDao.createTable(db, ifNotExists);
        OperationMetaDao.createTable(db, ifNotExists);
        PolicyMetaDao.createTable(db, ifNotExists);
        TaskMetaDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Drops run in the same order as the creates above, and each one is told whether a missing
        // table is tolerated or makes the statement fail.
        AccountMetaDao.dropTable(db, ifExists);
        AttachmentMetaDao.dropTable(db, ifExists);
        BodyMetaDao.dropTable(db, ifExists);
        ContactMetaDao.dropTable(db, ifExists);
        HostAuthMetaDao.dropTable(db, ifExists);
        MailboxMetaDao.dropTable(db, ifExists);
        MessageMetaDao.dropTable(db, ifExists);
        OperationMetaDao.dropTable(db, ifExists);
        PolicyMetaDao.dropTable(db, ifExists);
        TaskMetaDao.dropTable(db, ifExists);
    }
    
    /** Drops all tables on upgrade and creates them again. */
    public static class DropAllOpenHelper extends CreateOpenHelper {
        /**
         * Only forwards its arguments, so the version stays at 39 and onCreate is the one
         * inherited from CreateOpenHelper.
         */
        public DropAllOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        /**
         * Any version change drops every table and recreates it empty, so all stored data is lost.
         * IF EXISTS keeps an absent table from aborting the upgrade. onCreate(db) then runs
         * CreateOpenHelper's create method with ifNotExists false, which succeeds because the
         * drops just emptied the schema.
         */
        @Override
        public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }
    
    /**
     * Fixes the version and the create step but leaves onUpgrade abstract, so a concrete subclass
     * such as DropAllOpenHelper must decide what a version change does.
     */
    public static abstract class CreateOpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {
        public CreateOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // This 39 must agree with the version passed at 76 and with the log text at 66;
            // raising it here is what makes the open helper call onUpgrade on existing databases.
            super(context, name, factory, 39);
        }

        @Override
        public void onCreate(org.greenrobot.greendao.database.Database db) {
            Log.i("greenDAO", "Creating tables for schema version 39");
            // With false, a table or index that already exists makes its CREATE statement throw
            // instead of being skipped.
            createAllTables(db, false);
        }
    }
    
    public MetaSchema(SQLiteDatabase db) {
        // Wraps the raw Android database in greenDAO's StandardDatabase adapter and delegates to
        // the Database constructor below.
        this(new StandardDatabase(db));
    }

    public MetaSchema(org.greenrobot.greendao.database.Database db) {
        // Each registerDaoClass call adds a config for that DAO to daoConfigMap, and newSession
        // later reads that map.
        super(db, 39);
        registerDaoClass(AccountMetaDao.class);
        registerDaoClass(AttachmentMetaDao.class);
        registerDaoClass(BodyMetaDao.class);
        registerDaoClass(ContactMetaDao.class);
        registerDaoClass(HostAuthMetaDao.class);
        registerDaoClass(MailboxMetaDao.class);
        registerDaoClass(MessageMetaDao.class);
        registerDaoClass(OperationMetaDao.class);
        registerDaoClass(PolicyMetaDao.class);
        registerDaoClass(TaskMetaDao.class);
    }
    
    public MetaDaoSession newSession() {
        // With the Session identity scope, entities loaded through one session are cached by key,
        // so reading the same row twice in that session yields the same object.
        return newSession(org.greenrobot.greendao.identityscope.IdentityScopeType.Session);
    }

    public MetaDaoSession newSession(org.greenrobot.greendao.identityscope.IdentityScopeType type) {
        // Every session shares this master's database and DAO config map, but each new session
        // gets its own identity scope.
        return new MetaDaoSession(db, type, daoConfigMap);
    }
    
}

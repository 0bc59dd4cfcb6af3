/*
 * Ties the nine metadata DAOs to one SQLite schema. Static helpers create or drop every table, and
 * the open helpers call them when Android creates or upgrades the database file. The master builds
 * one config per DAO class, and each new DaoSession copies these configs. A database is opened
 * through an OpenHelper subclass, then wrapped in a DaoMaster, and sessions are then taken from
 * it.
 */
package com.eldaren.email.model.meta;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
	/**
	 * Passed to SQLiteOpenHelper, so raising it makes an existing database run onUpgrade, which in
	 * DevOpenHelper wipes every table.
	 */
	public static final int SCHEMA_VERSION = 20;

	/**
	 * With ifNotExists false the statements are plain CREATE TABLE, which SQLite rejects for a
	 * table that already exists; onCreate relies on a fresh file.
	 */
	public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
		AccountMetaDao.createTable(db, ifNotExists);
		AttachmentMetaDao.createTable(db, ifNotExists);
		BodyMetaDao.createTable(db, ifNotExists);
		ContactMetaDao.createTable(db, ifNotExists);
		HostAuthMetaDao.createTable(db, ifNotExists);
		MailboxMetaDao.createTable(db, ifNotExists);
		MessageMetaDao.createTable(db, ifNotExists);
		PolicyMetaDao.createTable(db, ifNotExists);
        OperationMetaDao.createTable(db, ifNotExists);
	}

	public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
		AccountMetaDao.dropTable(db, ifExists);
		AttachmentMetaDao.dropTable(db, ifExists);
		BodyMetaDao.dropTable(db, ifExists);
		ContactMetaDao.dropTable(db, ifExists);
		HostAuthMetaDao.dropTable(db, ifExists);
		MailboxMetaDao.dropTable(db, ifExists);
		MessageMetaDao.dropTable(db, ifExists);
		PolicyMetaDao.dropTable(db, ifExists);
        OperationMetaDao.dropTable(db, ifExists);
	}

	/**
	 * Abstract because onUpgrade is not implemented here, so a subclass decides how to move
	 * between schema versions.
	 */
	public static abstract class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context, String name, CursorFactory factory) {
			super(context, name, factory, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
			createAllTables(db, false);
		}
	}

	public static class DevOpenHelper extends OpenHelper {
		public DevOpenHelper(Context context, String name, CursorFactory factory) {
			super(context, name, factory);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every stored row is lost: all tables are dropped, then onCreate rebuilds them empty
			// at the new version.
			Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
			dropAllTables(db, true);
			onCreate(db);
		}
	}

	public DaoMaster(SQLiteDatabase db) {
		// Each registered class gets a DaoConfig in daoConfigMap; a DAO left out here has no
		// config for DaoSession to copy.
		super(db, SCHEMA_VERSION);
		registerDaoClass(AccountMetaDao.class);
		registerDaoClass(AttachmentMetaDao.class);
		registerDaoClass(BodyMetaDao.class);
		registerDaoClass(ContactMetaDao.class);
		registerDaoClass(HostAuthMetaDao.class);
		registerDaoClass(MailboxMetaDao.class);
		registerDaoClass(MessageMetaDao.class);
		registerDaoClass(PolicyMetaDao.class);
		registerDaoClass(OperationMetaDao.class);
	}

	@Override
	public DaoSession newSession() {
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	public DaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}

}

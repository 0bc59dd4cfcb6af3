/*
 * Opens the application database through greenDAO's generated DevOpenHelper and migrates older
 * schemas in place. onUpgrade walks forward from the stored version one step at a time. Each block
 * applies the ALTER TABLE or CREATE INDEX statements for its step and then sets oldVersion to the
 * next version, so the following block also runs. A database at version 3 therefore receives every
 * step from 3→4 through 12→13 in order. Adding a version means adding a constant, a block after
 * the last one and a helper method.
 */
package com.eldaren.email.model.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.eldaren.email.model.meta.DaoMaster;

class OnlineSQLiteOpenHelper extends DaoMaster.DevOpenHelper {
    /**
     * Each constant equals its own number; they are used only to match oldVersion in onUpgrade.
     */
    private static final int DB_VERSION_1 = 1;
    private static final int DB_VERSION_2 = 2;
    private static final int DB_VERSION_3 = 3;
    private static final int DB_VERSION_4 = 4;
    private static final int DB_VERSION_5 = 5;
    private static final int DB_VERSION_6 = 6;
    private static final int DB_VERSION_7 = 7;
    private static final int DB_VERSION_8 = 8;
    private static final int DB_VERSION_9 = 9;
    private static final int DB_VERSION_10 = 10;
    private static final int DB_VERSION_11 = 11;
    private static final int DB_VERSION_12 = 12;
    private static final int DB_VERSION_13 = 13;

    public OnlineSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    // Applies each schema step in turn; anything left over goes to the parent helper.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: with oldVersion 11 and newVersion 13, the blocks up to version 10 are skipped.
        // The version 11 block adds VICE_LOCATION and sets 12, the version 12 block adds
        // SOFT_DELETE_ENABLED and sets 13, and since 13 equals newVersion the parent is not
        // called.
        if (OnlineSQLiteOpenHelper.DB_VERSION_1 == oldVersion) {
            addScheduleTimeColumn(db);
            // Reassigning oldVersion is what lets the next block match, so the blocks must stay in
            // ascending order. Android runs onUpgrade inside a transaction, so a failing statement
            // rolls back every step and leaves the stored version unchanged.
            oldVersion = OnlineSQLiteOpenHelper.DB_VERSION_2;
        }

        if (OnlineSQLiteOpenHelper.DB_VERSION_2 == oldVersion) {
            addProgressColumn(db);
            oldVersion = OnlineSQLiteOpenHelper.DB_VERSION_3;
        }

        if (OnlineSQLiteOpenHelper.DB_VERSION_3 == oldVersion) {
            addOAuthTokenColumns(db);
            oldVersion = OnlineSQLiteOpenHelper.DB_VERSION_4;
        }

        if (OnlineSQLiteOpenHelper.DB_VERSION_4 == oldVersion) {
            addSmimeColumns(db);
            oldVersion = OnlineSQLiteOpenHelper.DB_VERSION_5;
        }

        if (OnlineSQLiteOpenHelper.DB_VERSION_5 == oldVersion) {
            createServerTimeStampIndex(db);
            oldVersion = OnlineSQLiteOpenHelper.DB_VERSION_6;
        }

        if (OnlineSQLiteOpenHelper.DB_VERSION_6 == oldVersion) {
            addSignColumns(db);
            oldVersion = OnlineSQLiteOpenHelper.DB_VERSION_7;
        }

        if (OnlineSQLiteOpenHelper.DB_VERSION_7 == oldVersion) {
            addSignValidColumn(db);
            oldVersion = OnlineSQLiteOpenHelper.DB_VERSION_8;
        }

        if (OnlineSQLiteOpenHelper.DB_VERSION_8 == oldVersion) {
            addCertChainColumn(db);
            oldVersion = OnlineSQLiteOpenHelper.DB_VERSION_9;
        }

        if (OnlineSQLiteOpenHelper.DB_VERSION_9 == oldVersion) {
            addMessageTimeStamps(db);
            oldVersion = OnlineSQLiteOpenHelper.DB_VERSION_10;
        }

        if (OnlineSQLiteOpenHelper.DB_VERSION_10 == oldVersion) {
            addQuoteStartColumn(db);
            oldVersion = OnlineSQLiteOpenHelper.DB_VERSION_11;
        }

        if (OnlineSQLiteOpenHelper.DB_VERSION_11 == oldVersion) {
            addViceLocationColumn(db);
            oldVersion = OnlineSQLiteOpenHelper.DB_VERSION_12;
        }

        if (OnlineSQLiteOpenHelper.DB_VERSION_12 == oldVersion) {
            addSoftDeleteColumn(db);
            oldVersion = OnlineSQLiteOpenHelper.DB_VERSION_13;
        }

        // The parent is reached only when the walk stops short of newVersion. That happens when
        // the stored version matched no block, or when the target is above 13; the parent receives
        // the version the walk reached.
        if (oldVersion != newVersion) {
            super.onUpgrade(db, oldVersion, newVersion);
        }
    }

    private void addSoftDeleteColumn(SQLiteDatabase db) {
        // ADD COLUMN leaves the new column NULL in rows that already exist.
        db.execSQL("ALTER TABLE Account ADD COLUMN 'SOFT_DELETE_ENABLED' BOOLEAN;");
    }

    private void addViceLocationColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Attachment ADD COLUMN 'VICE_LOCATION' INTEGER;");
    }

    private void addQuoteStartColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Body ADD COLUMN 'QUOTE_START' INTEGER");
    }

    private void addMessageTimeStamps(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Message ADD COLUMN 'APP_RECEIVE_TIME_STAMP' INTEGER;");
        db.execSQL("ALTER TABLE Message ADD COLUMN 'MARK_READ_TIME_STAMP' INTEGER;");
    }

    private void addCertChainColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Message ADD COLUMN 'CERT_CHAIN_DATA' TEXT;");
    }

    private void addSignValidColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Message ADD COLUMN 'SIGN_VALID' BOOLEAN;");
    }

    private void addSignColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Message ADD COLUMN 'SIGN_ALGORITHM' TEXT;");
        db.execSQL("ALTER TABLE Message ADD COLUMN 'SIGN_DATA' BLOB;");
    }

    private void createServerTimeStampIndex(SQLiteDatabase db) {
        // Runs only on the 5→6 step, and the statement assumes the index does not exist yet.
        db.execSQL("CREATE INDEX IDX_Message_SERVER_TIME_STAMP ON Message (SERVER_TIME_STAMP);");
    }

    private void addSmimeColumns(SQLiteDatabase db) {
        // This step changes two tables: one column on Attachment and five on Account.
        db.execSQL("ALTER TABLE Attachment ADD COLUMN 'SMIME_TYPE' TEXT;");
        db.execSQL("ALTER TABLE Account ADD COLUMN 'SMIME_ENABLED' INTEGER");
        db.execSQL("ALTER TABLE Account ADD COLUMN 'ENCRYPTION_ENABLED' INTEGER");
        db.execSQL("ALTER TABLE Account ADD COLUMN 'SIGNATURE_ENABLED' INTEGER");
        db.execSQL("ALTER TABLE Account ADD COLUMN 'PRIVATE_KEY_ALIAS' TEXT");
        db.execSQL("ALTER TABLE Account ADD COLUMN 'PRIVATE_CERT_ALIAS' TEXT");
    }

    private void addOAuthTokenColumns(SQLiteDatabase db) {
        // The table name is quoted here, while the other steps leave it bare; SQLite accepts both
        // forms.
        db.execSQL("ALTER TABLE 'HostAuth' ADD COLUMN 'ACCESS_TOKEN' TEXT");
        db.execSQL("ALTER TABLE 'HostAuth' ADD COLUMN 'REFRESH_TOKEN' TEXT");
        db.execSQL("ALTER TABLE 'HostAuth' ADD COLUMN 'TOKEN_TYPE' TEXT");
    }

    private void addProgressColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Attachment ADD COLUMN 'PROGRESS' INTEGER;");
        // Must follow the ALTER above. Existing attachments get PROGRESS equal to SIZE instead of
        // NULL.
        db.execSQL("UPDATE Attachment SET PROGRESS = SIZE;");
    }

    private void addScheduleTimeColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Message ADD COLUMN 'SCHEDULE_TIME' INTEGER;");
        // The first step touches two tables, adding SCHEDULE_TIME to Message and FLAGS to Body.
        db.execSQL("ALTER TABLE Body ADD COLUMN 'FLAGS' BOOLEAN;");
    }
}

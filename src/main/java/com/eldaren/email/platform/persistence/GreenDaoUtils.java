/*
 * Holds the app's single greenDAO session and supplies helpers around it: reflection-based copies
 * of entities with their String fields passed through AES encryption or decryption, a stepwise
 * schema upgrade path, and paged queries. The enum constant owns the DaoMaster and DaoSession;
 * initialize, or the first getSession call, opens the writable database, and that is when the
 * nested helper's onUpgrade runs its migration steps. The encrypt and decrypt helpers share two
 * class-keyed caches of no-arg constructors and declared fields. Both caches are filled on first
 * use under one lock and cleared on any copy failure. queryAll and queryAllBatched walk a table in
 * 1000-row pages through queryRange, which halves its page size when a list query throws
 * IllegalStateException.
 */
package com.eldaren.email.platform.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.meta.DaoMaster;
import com.eldaren.email.model.meta.DaoSession;
import com.eldaren.email.security.AESUtilities;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum GreenDaoUtils{
    /**
     * Single constant that holds the DAO master and session declared below.
     */
    INSTANCE;

    /**
     * Public no-arg constructor per entity class, filled lazily by encryptEntity and decryptEntity
     * and emptied when a copy fails.
     */
    private final static Map<Class, Constructor> constructorCache = new ConcurrentHashMap<>();

    /**
     * Declared fields per entity class, taken from getDeclaredFields; filled under the same lock
     * as constructorCache and cleared together with it.
     */
    private final static Map<Class, Field[]> fieldCache = new ConcurrentHashMap<>();

    /**
     * Returns a new instance of the entity's class in which String fields hold encrypted copies
     * and other non-null fields are copied as they are; the argument is not modified. The entity
     * must be non-null and its class needs a public no-arg constructor, otherwise
     * NoSuchMethodException is logged and an AssertionError is thrown.
     */
    public static <T> T encryptEntity(final T entity){
        try{
            final Class clazz = entity.getClass();
            Constructor constructor;
            Field[] fields;
            // Both lookups run under the constructorCache monitor, so a class's constructor and
            // field array are cached together; a miss costs one reflection call per class.
            synchronized(constructorCache){
                constructor = constructorCache.get(clazz);
                if(constructor == null){
                    constructor = clazz.getConstructor();
                    constructorCache.put(clazz, constructor);
                }
                fields = fieldCache.get(clazz);
                if(fields == null){
                    fields = clazz.getDeclaredFields();
                    fieldCache.put(clazz, fields);
                }
            }
            return (T) encryptFields(entity, constructor, fields);
        } catch(NoSuchMethodException ex){
            LogUtils.logError(LogUtils.LogCategory.ENTITY, ex, "No such method");
            throw new AssertionError();
        }
    }

    /**
     * Copies field by field from entity into a freshly built instance. Null values are skipped, so
     * for those fields the result keeps whatever its constructor assigned.
     */
    private static <T> T encryptFields(final T entity, final Constructor<T> constructor, final Field[] fields){
        try{
            final T result = constructor.newInstance();
            for(final Field field : fields){
                // Lifts access checks so private entity fields can be read and written.
                field.setAccessible(true);

                Object value = field.get(entity);
                if(value != null){
                    if(field.getType().equals(String.class)){
                        String s = (String) value;
                        // Strings longer than 1,000,000 characters are cut to their first
                        // 1,000,000 before encryption, so a 1,200,000-character body is stored as
                        // only its first 1,000,000 characters.
                        if(s.length() > 1000000){
                            field.set(result, encryptString(s.substring(0, 1000000)));
                        } else{
                            field.set(result, encryptString(s));
                        }
                    } else{
                        field.set(result, value);
                    }
                }
            }

            return result;
        } catch(InvocationTargetException | InstantiationException | IllegalAccessException | IllegalArgumentException ex){
            LogUtils.logError(LogUtils.LogCategory.ENTITY, ex, "encrypt error ");
            // Any reflection failure is logged, then both caches are emptied so the next call
            // looks the class up again, and the method ends in an AssertionError instead of a
            // checked exception.
            constructorCache.clear();
            fieldCache.clear();
            throw new AssertionError();
        }
    }

    /**
     * Encrypts only while LogUtils.encryptionEnabled is true; otherwise the string comes back
     * unchanged, so the flag must hold the same value when the text is later read back through
     * decryptString.
     */
    private static String encryptString(final String str){
        return LogUtils.encryptionEnabled ? AESUtilities.getInstance().encrypt(str) : str;
    }

    /**
     * Mirror of encryptEntity: builds a new instance in which every String field is decrypted and
     * other non-null fields are copied, using the same caches and the same failure handling.
     */
    public static <T> T decryptEntity(final T encryptedEmail){
        try{
            final Class clazz = encryptedEmail.getClass();
            Constructor constructor;
            Field[] fields;
            synchronized(constructorCache){
                constructor = constructorCache.get(clazz);
                if(constructor == null){
                    constructor = clazz.getConstructor();
                    constructorCache.put(clazz, constructor);
                }
                fields = fieldCache.get(clazz);
                if(fields == null){
                    fields = clazz.getDeclaredFields();
                    fieldCache.put(clazz, fields);
                }
            }
            return (T) decryptFields(encryptedEmail, constructor, fields);
        } catch(NoSuchMethodException ex){
            LogUtils.logError(LogUtils.LogCategory.ENTITY, ex, "No such method");
            throw new AssertionError();
        }
    }

    /**
     * Unlike encryptFields, strings are passed through whole, with no length cut.
     */
    private static <T> T decryptFields(final T entity, final Constructor<T> constructor, final Field[] fields){
        try{
            final T result = constructor.newInstance();
            for(final Field field : fields){
                field.setAccessible(true);
                Object value = field.get(entity);
                if(value != null){
                    if(field.getType().equals(String.class)){
                        field.set(result, decryptString((String) value));
                    } else{
                        field.set(result, value);
                    }
                }
            }
            return result;
        } catch(InvocationTargetException | InstantiationException | IllegalAccessException | IllegalArgumentException ex){
            LogUtils.logError(LogUtils.LogCategory.ENTITY, ex, "decrypt error");
            constructorCache.clear();
            fieldCache.clear();
            throw new AssertionError();
        }
    }

    /**
     * Decrypts only while LogUtils.encryptionEnabled is true, matching encryptString; with the
     * flag off the stored text is returned as is.
     */
    private static String decryptString(final String str){
        return LogUtils.encryptionEnabled ? AESUtilities.getInstance().decrypt(str) : str;
    }

    /**
     * Set once by initDaoSession; a non-null value marks the database as already opened.
     */
    private DaoMaster daoMaster;
    /**
     * Created with IdentityScopeType.None, so the session keeps no identity cache and each load
     * builds new entity objects.
     */
    private DaoSession daoSession;

    /**
     * Opens the database with the given context; calls after the first have no effect.
     */
    public static void initialize(Context context){
        INSTANCE.initDaoSession(context);
    }

    /**
     * Returns the shared session, opening the database first with UIEnvironmentUtils.getContext()
     * if initialize was never called.
     */
    public static DaoSession getSession(){
        return INSTANCE.getDaoSession();
    }

    /**
     * Synchronized and guarded by the daoMaster check, so concurrent first calls open the database
     * only once.
     */
    private synchronized void initDaoSession(final Context context){
        if(daoMaster == null){
            final SQLiteOpenHelper helper = createHelper(context);
            // getWritableDatabase creates or upgrades the schema during this call, which runs
            // OnlineSQLiteOpenHelper.onUpgrade when the stored version is older than the current
            // one.
            daoMaster = new DaoMaster(helper.getWritableDatabase());
            daoSession = daoMaster.newSession(IdentityScopeType.None);
        }
    }

    private SQLiteOpenHelper createHelper(Context context){
        // Database file eldaren.db, opened with the default cursor factory.
        return new OnlineSQLiteOpenHelper(context, "eldaren.db", null);
    }

    public DaoSession getDaoSession(){
        if(daoSession == null){
            initDaoSession(UIEnvironmentUtils.getContext());
        }
        return daoSession;
    }

    /**
     * Open helper that runs its own stepwise schema migrations before falling back to the
     * DevOpenHelper upgrade it extends.
     */
    private static class OnlineSQLiteOpenHelper extends DaoMaster.DevOpenHelper{

        public OnlineSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory){
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            if(1 == oldVersion){
                addMessageSchedule(db);
                ++oldVersion;
            }
            if(2 == oldVersion){
                addAttachmentProgress(db);
                ++oldVersion;
            }
            if(3 == oldVersion){
                addHostAuthTokens(db);
                ++oldVersion;
            }
            if(4 == oldVersion){
                addSmimeColumns(db);
                ++oldVersion;
            }
            if(5 == oldVersion){
                createServerTimeIndex(db);
                ++oldVersion;
            }
            if(6 == oldVersion){
                addMessageSignColumns(db);
                ++oldVersion;
            }
            if(7 == oldVersion){
                addMessageSignValid(db);
                ++oldVersion;
            }
            if(8 == oldVersion){
                addMessageCertChain(db);
                ++oldVersion;
            }
            if(9 == oldVersion){
                addMessageTimestamps(db);
                ++oldVersion;
            }
            if(10 == oldVersion){
                addBodyQuoteStart(db);
                ++oldVersion;
            }
            if(11 == oldVersion){
                addAttachmentViceLocation(db);
                ++oldVersion;
            }
            if(12 == oldVersion){
                addAccountSoftDelete(db);
                ++oldVersion;
            }
            if(13 == oldVersion){
                addAccountMaxSendSize(db);
                ++oldVersion;
            }
            if(14 == oldVersion){
                fillMaxSendSize(db);
                ++oldVersion;
            }
            if(15 == oldVersion){
                addOperationUidColumns(db);
                ++oldVersion;
            }
            if(16 == oldVersion){
                addExtendedHeaderFields(db);
                ++oldVersion;
            }
            if(17 == oldVersion){
                addMessageCertAliases(db);
                ++oldVersion;
            }
            if(18 == oldVersion){
                addMessageImportance(db);
                ++oldVersion;
            }
            if(19 == oldVersion){
                addPolicyColumns(db);
                ++oldVersion;
            }

            // When the chain does not reach newVersion, for example when it starts below 1 or the
            // target is above 20, the remaining range is handed to the parent helper's onUpgrade.
            if(oldVersion != newVersion){
                super.onUpgrade(db, oldVersion, newVersion);
            }
        }

        /**
         * Version 19 to 20: adds the device policy columns to Policy and a provisioning status to
         * Account; existing rows get NULL in each new column.
         */
        private void addPolicyColumns(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'DEVICE_PASSWORD_ENABLED' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_BLUETOOTH' INTEGER;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_BROWSER' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_CONSUMER_EMAIL' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_DESKTOP_SYNC' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_INTERNET_SHARING' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_IR_DA' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_POP_IMAP_EMAIL' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_REMOTE_DESKTOP' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_SIMPLE_DEVICE_PASSWORD' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_SMIME_ALGORITHM_NEGOTIATION' INTEGER;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_SMIME_SOFT_CERTS' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_STORAGE_CARD' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_TEXT_MESSAGE' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_UNSIGNED_APPLICATIONS' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_UNSIGNED_INSTALLATION_PACKAGES' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALLOW_WIFI' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'ALPHANUMERIC_PASSWORD' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'APPROVED_APPLICATION_LIST' TEXT;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'REQUIRE_ENCRYPTED_SMIME_MESSAGES' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'REQUIRE_ENCRYPTION_SMIME_ALGORITHM' INTEGER;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'REQUIRE_SIGNED_SMIME_ALGORITHM' INTEGER;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'REQUIRE_SIGNED_SMIME_MESSAGES' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'REQUIRE_STORAGE_CARD_ENCRYPTION' BOOLEAN;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'UNAPPROVED_IN_ROM_APPLICATION_LIST' TEXT;");
            db.execSQL("ALTER TABLE Policy ADD COLUMN 'CODEWORD_FREQUENCY' INTEGER;");

            db.execSQL("ALTER TABLE Account ADD COLUMN 'PROVISION_STATUS' INTEGER;");
        }

        private void addMessageImportance(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Message ADD COLUMN 'IMPORTANCE' INTEGER;");
        }

        private void addMessageCertAliases(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Message ADD COLUMN 'ENCRYPT_CERT_ALIAS' TEXT;");
            db.execSQL("ALTER TABLE Message ADD COLUMN 'SIGNATURE_CERT_ALIAS' TEXT;");
        }

        private void addExtendedHeaderFields(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Message ADD COLUMN 'EXTENDED_HEADER_FIELDS' TEXT;");
        }

        private void addOperationUidColumns(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Operation ADD COLUMN 'FAILURE_COUNT' INTEGER;");
            db.execSQL("ALTER TABLE Operation ADD COLUMN 'UID_NEXT' INTEGER;");

            db.execSQL("ALTER TABLE Message ADD COLUMN 'MAILBOX_SERVER_UID' TEXT;");
            // First fill: each message takes MAILBOX_SERVER_ID from an Operation row with OPERATOR
            // = 4 that points at it; messages with no such row are set to NULL because the
            // subquery returns nothing.
            db.execSQL("UPDATE Message SET MAILBOX_SERVER_UID = " +
                    "(SELECT MAILBOX_SERVER_ID FROM Operation WHERE OPERATOR = 4 AND MESSAGE_ROW_ID = Message._ID);");
            // Second fill: messages that are still NULL take the SERVER_ID of their own mailbox,
            // found through MAILBOX_KEY.
            db.execSQL("UPDATE Message SET MAILBOX_SERVER_UID = " +
                    "(SELECT SERVER_ID FROM Mailbox WHERE Mailbox._ID = MAILBOX_KEY) WHERE MAILBOX_SERVER_UID IS NULL;");
        }

        private void fillMaxSendSize(SQLiteDatabase db){
            // Accounts get -1 in place of the NULL left by the previous step; rows that already
            // have a value are left unchanged.
            db.execSQL("UPDATE Account SET MAX_SEND_SIZE = -1 WHERE MAX_SEND_SIZE IS NULL;");
        }

        private void addAccountMaxSendSize(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Account ADD COLUMN 'MAX_SEND_SIZE' INTEGER;");
        }

        private void addAccountSoftDelete(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Account ADD COLUMN 'SOFT_DELETE_ENABLED' BOOLEAN;");
        }

        private void addAttachmentViceLocation(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Attachment ADD COLUMN 'VICE_LOCATION' INTEGER;");
        }

        private void addBodyQuoteStart(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Body ADD COLUMN 'QUOTE_START' INTEGER");
        }

        private void addMessageTimestamps(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Message ADD COLUMN 'APP_RECEIVE_TIME_STAMP' INTEGER;");
            db.execSQL("ALTER TABLE Message ADD COLUMN 'MARK_READ_TIME_STAMP' INTEGER;");
        }

        private void addMessageCertChain(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Message ADD COLUMN 'CERT_CHAIN_DATA' TEXT;");
        }

        private void addMessageSignValid(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Message ADD COLUMN 'SIGN_VALID' BOOLEAN;");
        }

        private void addMessageSignColumns(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Message ADD COLUMN 'SIGN_ALGORITHM' TEXT;");
            db.execSQL("ALTER TABLE Message ADD COLUMN 'SIGN_DATA' BLOB;");
        }

        private void createServerTimeIndex(SQLiteDatabase db){
            db.execSQL("CREATE INDEX IDX_Message_SERVER_TIME_STAMP ON Message (SERVER_TIME_STAMP);");
        }

        private void addSmimeColumns(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Attachment ADD COLUMN 'SMIME_TYPE' TEXT;");
            db.execSQL("ALTER TABLE Account ADD COLUMN 'SMIME_ENABLED' INTEGER");
            db.execSQL("ALTER TABLE Account ADD COLUMN 'ENCRYPTION_ENABLED' INTEGER");
            db.execSQL("ALTER TABLE Account ADD COLUMN 'SIGNATURE_ENABLED' INTEGER");
            db.execSQL("ALTER TABLE Account ADD COLUMN 'PRIVATE_KEY_ALIAS' TEXT");
            db.execSQL("ALTER TABLE Account ADD COLUMN 'PRIVATE_CERT_ALIAS' TEXT");
        }

        private void addHostAuthTokens(SQLiteDatabase db){
            db.execSQL("ALTER TABLE 'HostAuth' ADD COLUMN 'ACCESS_TOKEN' TEXT");
            db.execSQL("ALTER TABLE 'HostAuth' ADD COLUMN 'REFRESH_TOKEN' TEXT");
            db.execSQL("ALTER TABLE 'HostAuth' ADD COLUMN 'TOKEN_TYPE' TEXT");
        }

        private void addAttachmentProgress(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Attachment ADD COLUMN 'PROGRESS' INTEGER;");
            // Attachments stored before this step are marked complete by setting their progress
            // equal to their size.
            db.execSQL("UPDATE Attachment SET PROGRESS = SIZE;");
        }

        private void addMessageSchedule(SQLiteDatabase db){
            db.execSQL("ALTER TABLE Message ADD COLUMN 'SCHEDULE_TIME' INTEGER;");
            db.execSQL("ALTER TABLE Body ADD COLUMN 'FLAGS' BOOLEAN;");
        }
    }

    /**
     * Loads every row in 1000-row pages without an ORDER BY, so the rows come back in the
     * database's own order.
     */
    public static <T> List<T> queryAll(final AbstractDao<T, Long> dao){
        return queryAllBatched(dao, null, false);
    }

    /**
     * Loads one page of up to batch rows starting at offset, with an optional filter and sort
     * order. offset must lie in [0, count()), checked against the unfiltered row count, otherwise
     * IllegalStateException is thrown.
     */
    public static <T> List<T> queryRange(final AbstractDao<T, Long> dao, final Property batchingOrderBy, final boolean ascending, final int batch, final int offset, final WhereCondition wc){
        if(offset < 0 || offset >= dao.count()){
            throw new IllegalStateException("offset is less than 0 or more than total amount");
        }

        // Page size is capped at 1000, so a requested batch of 5000 becomes 1000.
        final int b = batch > 1000 ? 1000 : batch;
        List<T> page;

        // A size below 1, including one reached by halving, logs a stack trace and yields an
        // immutable empty list.
        if(b < 1){
            LogUtils.logError("GreenDaoUtils", new Exception("invoke stack"), "queryAllLarge() return empty list");
            page = Collections.emptyList();
        } else{
            final QueryBuilder<T> queryBuilder = dao.queryBuilder();
            queryBuilder.limit(b);
            queryBuilder.offset(offset);
            if(wc != null){
                queryBuilder.where(wc);
            }

            if(batchingOrderBy != null){
                if(ascending){
                    queryBuilder.orderAsc(batchingOrderBy);
                } else{
                    queryBuilder.orderDesc(batchingOrderBy);
                }
            }
            try{
                // On IllegalStateException the same page is requested again at half the size:
                // 1000, 500, 250, 125, 62, 31, 15, 7, 3, 1, then 0, which returns the empty list.
                // Each retry also repeats the offset check.
                page = queryBuilder.list();
            } catch(IllegalStateException ex){
                // retry with half the batch size
                page = queryRange(dao, batchingOrderBy, ascending, b / 2, offset, wc);
            }
        }


        return page;
    }

    /**
     * Fetches the whole table in pages of at most 1000 rows. The pages are appended in order until
     * the number of rows fetched reaches count() or a page comes back empty. An empty table returns
     * an empty list without querying.
     */
    public static <T> List<T> queryAllBatched(final AbstractDao<T, Long> dao, final Property batchingPkOrderBy, final boolean ascending){
        final long total = dao.count();
        // Presizes the list to the row count, cast to int.
        final List<T> result = new ArrayList<>((int) total);
        int fetched = 0;

        List<T> page;
        while(fetched < total){
            page = queryRange(dao, batchingPkOrderBy, ascending, 1000, fetched, null);
            // A page that shrank to size 0 through repeated retries comes back empty, so the rows
            // gathered so far are returned as a partial result.
            if(page.isEmpty()){
                break;
            }

            result.addAll(page);

            // Advancing by the actual page size keeps offsets contiguous when a retry returned a
            // smaller page; pages of 1000 and then 500 rows put the next offset at 1500.
            fetched += page.size();
        }

        return result;
    }


}

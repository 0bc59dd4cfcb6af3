/*
 * Makes copies of entity objects through reflection, running every non-null String field through
 * AES encryption or decryption and copying other fields as they are. Each entity class's
 * constructor and declared fields are looked up once and kept in two shared caches. The enum's
 * single constant holds the one greenDAO DaoMaster and DaoSession, which are opened lazily over
 * "eldaren.db" through OnlineSQLiteOpenHelper. queryPage and queryAll read tables in pages of at
 * most 1000 rows and shrink the page when a read fails.
 */
package com.eldaren.email.model.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.meta.DaoMaster;
import com.eldaren.email.model.meta.DaoSession;
import com.eldaren.email.model.meta.MessageMeta;
import com.eldaren.email.security.AESUtilities;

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

public enum GreenDaoUtils {

    INSTANCE;
    /**
     * Keyed by entity class. Both caches are read and filled together under the lock on
     * constructorCache, so a class gets its constructor and its fields in the same step.
     */
    private static final Map<Class, Constructor> constructorCache = new ConcurrentHashMap<Class, Constructor>();
    private static final Map<Class, Field[]> fieldsCache = new ConcurrentHashMap<Class, Field[]>();
    private DaoMaster daoMaster;
    private DaoSession daoSession;

    /**
     * Returns a new instance and leaves the argument unchanged. The class needs a public
     * no-argument constructor; without one the lookup fails and an AssertionError is thrown. A
     * null entity fails at getClass.
     */
    public static <T> T encryptEntity(T entity) {
        try {
            Class<T> entityClass = (Class<T>) entity.getClass();
            Constructor<T> constructor;
            Field[] fields;
            synchronized (constructorCache) {
                constructor = (Constructor<T>) constructorCache.get(entityClass);
                if (constructor == null) {
                    constructor = entityClass.getConstructor();
                    constructorCache.put(entityClass, constructor);
                }

                fields = fieldsCache.get(entityClass);
                if (fields == null) {
                    // getDeclaredFields returns only the fields declared on this class, so
                    // inherited fields are not copied and keep whatever the constructor sets.
                    fields = entityClass.getDeclaredFields();
                    fieldsCache.put(entityClass, fields);
                }
            }

            return encryptFields(entity, constructor, fields);
        } catch (NoSuchMethodException e) {
            LogUtils.log(LogCategory.ENTITY, e, "No such method");
            throw new AssertionError();
        }
    }

    private static <T> T encryptFields(final T entity, final Constructor<T> constructor, final Field[] fields) {
        try {
            T newEntity = constructor.newInstance();
            for (Field field : fields) {
                field.setAccessible(true);
                Object value = field.get(entity);
                // Null fields are skipped, so in the copy they keep the value the constructor gave
                // them.
                if (null != value) {
                    if (field.getType().equals(String.class)) {
                        String valueStr = (String) value;
                        // Strings longer than 1,000,000 characters are cut before encryption. For
                        // example, a 1,200,000-character body is stored as the encryption of its
                        // first 1,000,000 characters, and the rest is lost.
                        if (valueStr.length() > 1000000) {
                            field.set(newEntity, encryptString(valueStr.substring(0, 1000000)));
                        } else {
                            field.set(newEntity, encryptString(valueStr));
                        }
                    } else {
                        // Non-String values are copied by reference, so mutable objects such as
                        // arrays are shared between the original and the copy.
                        field.set(newEntity, value);
                    }
                }
            }
            return newEntity;
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException e) {
            if (null != e) {
                LogUtils.log(LogCategory.ENTITY, e, "encrypt error ");
            }

            // Both caches are cleared so that the next call looks the constructor and fields up
            // again. The AssertionError is an Error, so catch blocks for Exception do not stop it.
            constructorCache.clear();
            fieldsCache.clear();
            throw new AssertionError();
        }
    }

    private static String encryptString(String data) {
        return AESUtilities.encrypt(data);
    }

    /**
     * Passes the accessors to the MessageMeta constructor by position, so this argument order must
     * follow that constructor's parameter order. Only the values wrapped in decryptString are
     * decrypted; the others are passed through unchanged.
     */
    public static MessageMeta decryptMeta(final MessageMeta messageMeta) {
        MessageMeta newMeta = new MessageMeta(messageMeta.a(), decryptString(messageMeta.b()),
                messageMeta.c(), decryptString(messageMeta.d()), decryptString(messageMeta.e()),
                messageMeta.f(), decryptString(messageMeta.g()), messageMeta.h(), messageMeta.i(),
                messageMeta.j(), messageMeta.k(), messageMeta.l(), messageMeta.m(),
                decryptString(messageMeta.n()), decryptString(messageMeta.o()), decryptString(messageMeta.p()),
                decryptString(messageMeta.q()), decryptString(messageMeta.r()), decryptString(messageMeta.s()),
                decryptString(messageMeta.t()), decryptString(messageMeta.u()), decryptString(messageMeta.v()),
                decryptString(messageMeta.w()), decryptString(messageMeta.x()), decryptString(messageMeta.y()),
                decryptString(messageMeta.z()), decryptString(messageMeta.A()), decryptString(messageMeta.B()),
                messageMeta.C(), messageMeta.D(), messageMeta.E(), decryptString(messageMeta.F()), messageMeta.G(),
                messageMeta.H(), messageMeta.I(), messageMeta.J(), messageMeta.K(), messageMeta.L(),
                decryptString(messageMeta.M()), messageMeta.N(), messageMeta.O());
        return newMeta;
    }

    /**
     * Mirrors encryptEntity, using the same caches and the same constructor rules, but reverses
     * the encryption.
     */
    public static <T> T decryptEntity(T entity) {
        try {

            Class<T> entityClass = (Class<T>) entity.getClass();
            Constructor<T> constructor;
            Field[] fields;
            synchronized (constructorCache) {
                constructor = (Constructor<T>) constructorCache.get(entityClass);
                if (constructor == null) {
                    constructor = entityClass.getConstructor();
                    constructorCache.put(entityClass, constructor);
                }

                fields = fieldsCache.get(entityClass);
                if (fields == null) {
                    fields = entityClass.getDeclaredFields();
                    fieldsCache.put(entityClass, fields);
                }
            }
            return decryptFields(entity, constructor, fields);
        } catch (NoSuchMethodException e) {
            LogUtils.log(LogCategory.ENTITY, e, "No such method");
            throw new AssertionError();
        }
    }

    private static <T> T decryptFields(final T original, final Constructor<T> constructor, final Field[] fields) {
        try {
            T newEntity = constructor.newInstance();
            for (Field field : fields) {
                field.setAccessible(true);
                Object value = field.get(original);
                if (null != value) {
                    if (field.getType().equals(String.class)) {
                        // No length cap applies here; the whole stored string is decrypted.
                        field.set(newEntity, decryptString((String) value));
                    } else {
                        field.set(newEntity, value);
                    }
                }
            }

            return newEntity;
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException e) {
            if (null != e) {
                LogUtils.log(LogCategory.ENTITY, e, "decrypt error");
            }

            constructorCache.clear();
            fieldsCache.clear();
            throw new AssertionError();
        }
    }

    private static String decryptString(String data) {
        return AESUtilities.decrypt(data);
    }

    /**
     * Calls after the first do nothing, because initDatabase checks daoMaster under its lock.
     */
    public static void init(final Context context) {
        INSTANCE.initDatabase(context);
    }

    public static DaoSession getSession() {
        return INSTANCE.getDaoSession();
    }

    /**
     * getWritableDatabase opens or creates the file, and on a version change it runs
     * OnlineSQLiteOpenHelper.onUpgrade before the session exists. IdentityScopeType.None turns off
     * greenDAO's per-key entity cache, so each load returns a fresh object.
     */
    private synchronized void initDatabase(final Context context) {
        if (daoMaster == null) {
            SQLiteOpenHelper helper = createHelper(context);
            daoMaster = new DaoMaster(helper.getWritableDatabase());
            daoSession = daoMaster.newSession(IdentityScopeType.None);
        }
    }

    private SQLiteOpenHelper createHelper(Context context) {
        return new OnlineSQLiteOpenHelper(context, "eldaren.db", null);
    }

    public DaoSession getDaoSession() {
        // If init was never called, the session is opened with the context from EnvironmentUtils.
        // initDatabase repeats the check under its lock.
        if (daoSession == null) {
            initDatabase(EnvironmentUtils.getContext());
        }
        return daoSession;
    }

    public static <T> List<T> listAll(AbstractDao<T, Long> dao) {
        return queryAll(dao, null, false);
    }

    public static <T> List<T> queryPage(AbstractDao<T, Long> dao, Property property, boolean inExceptNot, int pageSize,
            int offset, final WhereCondition whereCondition) {
        // Counts rows on every call. An offset outside 0 to count minus 1 throws, which means any
        // call on an empty table throws; queryAll avoids this because its loop does not run when
        // the count is 0.
        long max = dao.count();
        if (offset < 0 || offset >= max) {
            throw new IllegalStateException("offset is less than 0 or more than total amount");
        }

        if (pageSize > 1000) {
            pageSize = 1000;
        }

        List<T> result;
        // A pageSize below 1 returns an immutable empty list instead of querying.
        if (pageSize < 1) {
            LogUtils.log("GreenDaoUtils", new Exception("invoke stack"), "queryAllLarge() return empty list");
            result = Collections.emptyList();
        } else {
            QueryBuilder<T> queryBuilder = dao.queryBuilder();
            queryBuilder.limit(pageSize);
            queryBuilder.offset(offset);
            if (null != whereCondition) {
                queryBuilder.where(whereCondition);
            }

            // A null property adds no ordering. Otherwise inExceptNot set to true sorts ascending
            // and false sorts descending.
            if (property != null) {
                if (inExceptNot) {
                    queryBuilder.orderAsc(property);
                } else {
                    queryBuilder.orderDesc(property);
                }
            }

            // A failed read retries the same offset with half the page size: 1000, 500, 250, 125,
            // 62, 31, 15, 7, 3, 1; if the read still fails at 1, the exception is thrown.
            try {
                result = queryBuilder.list();
            } catch (IllegalStateException e) {
                // the page could not be read; retry with half the page size
                if (pageSize / 2 < 1) {
                    throw e;
                }
                // The retry counts and checks the offset again and returns only the smaller page.
                // The caller can therefore get fewer rows than it asked for and must advance by
                // the size actually returned.
                result = queryPage(dao, property, inExceptNot, pageSize / 2, offset, whereCondition);
            }
        }
        return result;
    }

    public static <T> List<T> queryAll(AbstractDao<T, Long> dao, Property property, boolean inExceptNot) {
        long total = dao.count();
        // The initial capacity comes from the row count cast to int.
        final List<T> result = new ArrayList<T>((int) total);
        for (int i = 0; i < total; ) {
            List<T> data = queryPage(dao, property, inExceptNot, 1000, i, null);
            result.addAll(data);
            // The loop advances by the rows actually returned, not by 1000. For a table of 2,300
            // rows the offsets are 0, 1000 and 2000, reading 1000, 1000 and 300 rows. If the first
            // read falls back to 500 rows, the next offset is 500.
            i += data.size();
        }
        return result;
    }
}

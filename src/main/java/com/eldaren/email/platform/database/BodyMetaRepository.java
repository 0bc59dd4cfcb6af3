/*
 * Persists message body metas through a greenDAO DAO. Entities pass through
 * DatabaseManager.encrypt on save, update and saveAll, and loaded rows pass through
 * DatabaseManager.decrypt in findById, loadAll and findByIds. It also lists the bodies of given
 * messages and removes bodies whose message row no longer exists, finding them with raw SQL and
 * deleting them through deleteByIds.
 */
package com.eldaren.email.platform.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.meta.BodyMeta;
import com.eldaren.email.model.meta.BodyMetaDao;
import com.eldaren.email.model.meta.IBodyMeta;
import com.eldaren.email.model.meta.MetaDaoSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Any IBodyMeta given to a write must be a BodyMeta; other implementations fail the cast with
 * ClassCastException.
 */
class BodyMetaRepository implements BodyRepository {

    protected MetaDaoSession session;
    protected org.greenrobot.greendao.AbstractDao<BodyMeta, Long> dao;

    BodyMetaRepository(MetaDaoSession metaDaoSession, org.greenrobot.greendao.AbstractDao<BodyMeta, Long> accountMetaDao) {
        this.session = metaDaoSession;
        this.dao = accountMetaDao;
    }

    @Override
    public void save(IBodyMeta entity) {
        BodyMeta bodyMeta = DatabaseManager.encrypt((BodyMeta) entity);
        // Inserts a new row or overwrites the one with the same key.
        dao.insertOrReplace(bodyMeta);
    }

    @Override
    public void update(IBodyMeta entity) {
        BodyMeta bodyMeta = DatabaseManager.encrypt((BodyMeta) entity);
        dao.update(bodyMeta);
    }

    @Override
    public void delete(IBodyMeta entity) {
        dao.delete((BodyMeta) entity);
    }

    @Override
    public IBodyMeta findById(long id) {
        BodyMeta bodyMeta = dao.load(id);
        if (bodyMeta != null) {
            bodyMeta = DatabaseManager.decrypt(bodyMeta);
        }
        return bodyMeta;
    }

    @Override
    public List<IBodyMeta> loadAll() {
        List<BodyMeta> metas = DatabaseManager.queryAll(dao);
        if (null == metas || metas.isEmpty()) {
            // Immutable empty list on no rows, so callers must not add to it.
            return Collections.emptyList();
        }
        List<IBodyMeta> iMetas = new ArrayList<>(metas.size());
        for (BodyMeta meta : metas) {
            iMetas.add(DatabaseManager.decrypt(meta));
        }
        return iMetas;
    }

    @Override
    public void saveAll(Iterable<IBodyMeta> iterable) {
        List<BodyMeta> metas = new ArrayList<>();
        for (IBodyMeta meta : iterable) {
            metas.add(DatabaseManager.encrypt((BodyMeta) meta));
        }
        // One transaction covers the batch; a failing row leaves none of it stored.
        dao.insertOrReplaceInTx(metas);
    }

    public void deleteByIds(Iterable<Long> ids) {
        // Deletes by key in one transaction; ids without a row match nothing.
        dao.deleteByKeyInTx(ids);
    }

    @Override
    public void clear() {
        // Detaches cached entities only; stored bodies stay in the table.
        dao.detachAll();
    }

    @Override
    public List<IBodyMeta> findByIds(List<Long> messageKeys) {
        // Matches the message key column, so the result is the bodies of those messages, not
        // bodies with those ids.
        List<BodyMeta> metas =
                session.getBodyMetaDao()
                        .queryBuilder()
                        .where(BodyMetaDao.Properties.MessageKey.in(messageKeys))
                        .list();
        if (null == metas || metas.isEmpty()) {
            return Collections.emptyList();
        }
        List<IBodyMeta> iMetas = new ArrayList<>(metas.size());
        for (BodyMeta meta : metas) {
            iMetas.add(DatabaseManager.decrypt(meta));
        }
        return iMetas;
    }

    @Override
    public List<Long> findOrphanIds() {
        Cursor cursor = null;
        try {
            // Bodies with no matching message, including those with a null message_key, come out
            // of the left join with b._id null. Example: bodies 4 and 5 with keys 20 and 21, and
            // only message 20 stored, yield [5].
            String sql = "select distinct a._id from Body a left join Message b on a.message_key = b._id where b._id is null";
            org.greenrobot.greendao.database.Database database = session.getDatabase();
            cursor = database.rawQuery(sql, null);
            List<Long> orphanIds = new ArrayList<Long>();
            int count = 0;
            // An empty result leaves the cursor after the last row at once, so no ids are
            // collected and no delete runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                orphanIds.add(cursor.getLong(0));
                count++;
                cursor.moveToNext();
            }
            if (!orphanIds.isEmpty()) {
                // Deletion happens here, so the list returned is the bodies just removed.
                deleteByIds(orphanIds);
            }

            if (count > 0) {
                Logger2.info("BodyDAO", "delete invalid bodies count : " + count);
            }

            return orphanIds;
        } catch (SQLiteException e) {
            Logger2.error("BodyDAO", e, "Error occurred when try to delete invalid bodies" + e.getMessage());
            return Collections.emptyList();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}

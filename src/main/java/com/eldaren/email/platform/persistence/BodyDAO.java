/*
 * Body storage on top of EntityDAO, built the same way as the attachment DAO. It adds a lookup of
 * bodies by owning message, with each row decrypted through GreenDaoUtils. It also adds a cleanup
 * pass that removes body rows whose message row no longer exists and returns their ids.
 */
package com.eldaren.email.platform.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.meta.BodyMeta;
import com.eldaren.email.model.meta.BodyMetaDao;
import com.eldaren.email.model.meta.DaoSession;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BodyDAO extends EntityDAO<BodyMeta> implements IBodyDAO {
    private static final String TAG = BodyDAO.class.getSimpleName();

    public BodyDAO(DaoSession daoSession,
            AbstractDao<BodyMeta, Long> dao) {
        super(daoSession, dao);
    }

    @Override
    public List<BodyMeta> loadByIds(List<Long> keys) {
        // Filters on MessageKey, so the keys are message ids and the result holds the bodies of
        // those messages. A null or empty list is passed back as is; otherwise each row is
        // decrypted into a new list.
        List<BodyMeta> metas = daoSession.getBodyMetaDao().queryBuilder().where(BodyMetaDao.Properties.MessageKey
                .in(keys), new WhereCondition[0]).list();
        if (metas != null && !metas.isEmpty()) {
            List<BodyMeta> results = new ArrayList<BodyMeta>(metas.size());
            for (BodyMeta meta : metas) {
                results.add(GreenDaoUtils.decryptEntity(meta));
            }
            metas = results;
        }
        return metas;
    }

    @Override
    public List<Long> listIds() {
        Cursor cursor = null;
        try {
            // A body whose message_key finds no Message row gets a NULL b._id from the left join.
            // Those ids are gathered, deleted together and returned. On an SQLite error the error
            // is logged and the empty list is returned instead.
            String sql = "select distinct a._id from Body a left join Message b on " +
                    "a.message_key = b._id where b._id is null";
            cursor = daoSession.getDatabase().rawQuery(sql, null);

            int deleteCount = 0;
            List<Long> idList = new ArrayList<Long>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                idList.add(cursor.getLong(0));

                deleteCount++;
                cursor.moveToNext();
            }

            if (!idList.isEmpty()) {
                deleteByKeys(idList);
            }
            if (deleteCount > 0) {
                LogUtils.e(TAG, "delete invalid bodies count : " + deleteCount);
            }
            return idList;
        } catch(SQLiteException e) {
            LogUtils.b(TAG, e, "Error occurred when try to delete invalid bodies"
                    + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return Collections.emptyList();
    }
}

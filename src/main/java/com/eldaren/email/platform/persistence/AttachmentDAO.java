/*
 * Attachment storage on top of EntityDAO. It adds a lookup of attachments by owning message,
 * decrypting each row through GreenDaoUtils. It also adds a cleanup pass that finds attachment
 * rows whose message row is gone, deletes them and reports their ids.
 */
package com.eldaren.email.platform.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.meta.AttachmentMeta;
import com.eldaren.email.model.meta.AttachmentMetaDao;
import com.eldaren.email.model.meta.DaoSession;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttachmentDAO extends EntityDAO<AttachmentMeta> implements IAttachmentDAO{
    private static final String TAG = AttachmentDAO.class.getSimpleName();

    public AttachmentDAO(DaoSession daoSession,
            AbstractDao<AttachmentMeta, Long> dao) {
        super(daoSession, dao);
    }

    @Override
    public List<AttachmentMeta> loadByIds(List<Long> keys) {
        // The keys are matched against MessageKey, not the attachment id, so the result holds
        // every attachment of the listed messages. A null or empty result is returned unchanged;
        // otherwise each row is decrypted into a new list.
        List<AttachmentMeta> metas = daoSession.getAttachmentMetaDao().queryBuilder().where(AttachmentMetaDao.Properties.MessageKey
                .in(keys), new WhereCondition[0]).list();
        if (metas != null && !metas.isEmpty()) {
            List<AttachmentMeta> results = new ArrayList<AttachmentMeta>(metas.size());
            for (AttachmentMeta meta : metas) {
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
            // The left join leaves b._id NULL only when the attachment's message_key points at no
            // message. Those ids are collected, deleted in one batch through deleteByKeys and
            // returned. If SQLite fails, the error is logged and an empty list comes back.
            String sql = "select distinct a._id from Attachment a left join Message b on " +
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
                LogUtils.e(TAG, "delete invalid attachments count : " + deleteCount);
            }
            return idList;
        } catch(SQLiteException e) {
            LogUtils.b(TAG, e, "Error occurred when try to delete invalid attachments"
                    + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return Collections.emptyList();
    }
}

/*
 * Persists attachment metas through a greenDAO DAO. DatabaseManager.encrypt is applied on save,
 * update and saveAll, and DatabaseManager.decrypt is applied to rows from findById, loadAll and
 * findByIds. It also fetches the attachments of given messages and sweeps out attachments whose
 * message row is gone, finding them by raw SQL and removing them through deleteByIds.
 */
package com.eldaren.email.platform.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.meta.AttachmentMeta;
import com.eldaren.email.model.meta.AttachmentMetaDao;
import com.eldaren.email.model.meta.IAttachmentMeta;
import com.eldaren.email.model.meta.MetaDaoSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every IAttachmentMeta passed to a write must be an AttachmentMeta, or the cast throws
 * ClassCastException.
 */
class AttachmentMetaRepository implements AttachmentRepository {

    protected MetaDaoSession session;
    protected org.greenrobot.greendao.AbstractDao<AttachmentMeta, Long> dao;

    AttachmentMetaRepository(MetaDaoSession metaDaoSession, org.greenrobot.greendao.AbstractDao<AttachmentMeta, Long> accountMetaDao) {
        this.session = metaDaoSession;
        this.dao = accountMetaDao;
    }


    @Override
    public void save(IAttachmentMeta entity) {
        AttachmentMeta attachmentMeta = DatabaseManager.encrypt((AttachmentMeta) entity);
        dao.insertOrReplace(attachmentMeta);
    }

    @Override
    public void update(IAttachmentMeta entity) {
        AttachmentMeta attachmentMeta = DatabaseManager.encrypt((AttachmentMeta) entity);
        dao.update(attachmentMeta);
    }

    @Override
    public void delete(IAttachmentMeta entity) {
        dao.delete((AttachmentMeta) entity);
    }

    @Override
    public IAttachmentMeta findById(long id) {
        AttachmentMeta attachmentMeta = dao.load(id);
        if (attachmentMeta != null) {
            attachmentMeta = DatabaseManager.decrypt(attachmentMeta);
        }
        return attachmentMeta;
    }

    @Override
    public List<IAttachmentMeta> loadAll() {
        List<AttachmentMeta> metas = DatabaseManager.queryAll(dao);
        if (null == metas || metas.isEmpty()) {
            // The empty case returns an immutable list; only non-empty results come back as a
            // fresh ArrayList.
            return Collections.emptyList();
        }
        List<IAttachmentMeta> iMetas = new ArrayList<IAttachmentMeta>(metas.size());
        for (AttachmentMeta meta : metas) {
            iMetas.add(DatabaseManager.decrypt(meta));
        }
        return iMetas;
    }

    @Override
    public void saveAll(Iterable<IAttachmentMeta> iterable) {
        List<AttachmentMeta> metas = new ArrayList<>();
        for (IAttachmentMeta meta : iterable) {
            metas.add(DatabaseManager.encrypt((AttachmentMeta) meta));
        }
        // Written in one transaction, so a failure partway keeps none of the batch.
        dao.insertOrReplaceInTx(metas);
    }

    public void deleteByIds(Iterable<Long> ids) {
        // Deletes by primary key in one transaction; an id with no row simply matches nothing.
        dao.deleteByKeyInTx(ids);
    }

    @Override
    public void clear() {
        // Drops cached entities from the identity scope only; the table keeps its rows.
        dao.detachAll();
    }

    @Override
    public List<IAttachmentMeta> findByIds(List<Long> messageKeys) {
        // Filters on the message key column, so the result holds the attachments of the given
        // messages, not attachments with those ids.
        List<AttachmentMeta> metas =
                session.getAttachmentMetaDao()
                        .queryBuilder()
                        .where(AttachmentMetaDao.Properties.MessageKey.in(messageKeys))
                        .list();
        if (null == metas || metas.isEmpty()) {
            return Collections.emptyList();
        }
        List<IAttachmentMeta> iMetas = new ArrayList<>(metas.size());
        for (AttachmentMeta meta : metas) {
            iMetas.add(DatabaseManager.decrypt(meta));
        }
        return iMetas;
    }

    @Override
    public List<Long> findOrphanIds() {
        Cursor cursor = null;
        try {
            // The left join keeps every attachment, and b._id is null when no message matches,
            // including when message_key is null. Example: attachments 1, 2 and 3 with keys 10, 10
            // and 99, and only message 10 stored, yield [3].
            String sql = "select distinct a._id from Attachment a left join Message b on a.message_key = b._id where b._id is null";
            org.greenrobot.greendao.database.Database database = session.getDatabase();
            cursor = database.rawQuery(sql, null);
            List<Long> orphanIds = new ArrayList<Long>();
            int count = 0;
            // With no rows, the cursor already counts as after the last row, so the loop is
            // skipped and nothing is deleted.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                orphanIds.add(cursor.getLong(0));
                count++;
                cursor.moveToNext();
            }
            if (!orphanIds.isEmpty()) {
                // The orphans are deleted here as well as found, so the returned ids are the rows
                // just removed.
                deleteByIds(orphanIds);
            }

            if (count > 0) {
                Logger2.info("AttachmentDAO", "delete invalid attachments count : " + count);
            }

            return orphanIds;
        } catch (SQLiteException e) {
            Logger2.error("AttachmentDAO", e, "Error occurred when try to delete invalid attachments" + e.getMessage());
            return Collections.emptyList();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}

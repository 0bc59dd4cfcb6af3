/*
 * Stores and queries MessageMeta rows through a greenDAO DAO. Objects are encrypted through
 * DatabaseManager before each write, and every row handed back as IMessageMeta is decrypted first.
 * Beyond save, update, delete and load, the class offers counts over time windows, a read-time
 * range query, paged lookups and orphan cleanup. Paged lookups go through queryPage, which bounds
 * the offset and page size and retries with smaller pages when the query throws
 * IllegalStateException. deleteOrphans runs raw SQL on the session's database, so it depends on
 * the Message and Mailbox table and column names used in that query.
 */
package com.eldaren.email.platform.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.meta.IMessageMeta;
import com.eldaren.email.model.meta.MessageMeta;
import com.eldaren.email.model.meta.MessageMetaDao;
import com.eldaren.email.model.meta.MetaDaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class MessageMetaRepository implements MessageRepository {
    protected MetaDaoSession session;
    protected AbstractDao<MessageMeta, Long> dao;
    MessageMetaRepository(MetaDaoSession session, AbstractDao<MessageMeta, Long> dao) {
        this.session = session;
        this.dao = dao;
    }

    @Override
    public void save(final IMessageMeta meta) {
        // The cast throws ClassCastException for any IMessageMeta that is not a MessageMeta.
        // insertOrReplace writes a new row or overwrites the row with the same key.
        MessageMeta encryptedMessageMeta = DatabaseManager.encrypt((MessageMeta) meta);
        dao.insertOrReplace(encryptedMessageMeta);
    }

    @Override
    public void update(final IMessageMeta meta) {
        MessageMeta encryptedMessageMeta = DatabaseManager.encrypt((MessageMeta) meta);
        // Unlike save, update only changes an existing row matched by key and never inserts.
        dao.update(encryptedMessageMeta);
    }

    @Override
    public void delete(final IMessageMeta meta) {
        // Deletion goes by the entity's key, so the object is passed as is, without encryption.
        MessageMeta messageMeta = (MessageMeta) meta;
        dao.delete(messageMeta);
    }

    @Override
    public IMessageMeta findById(final long id) {
        MessageMeta message = dao.load(id);
        return message != null ? DatabaseManager.decrypt(message) : null;
    }

    @Override
    public List<IMessageMeta> loadAll() {
        // A null or empty result gives Collections.emptyList(), which callers cannot add to.
        final List<MessageMeta> messages = DatabaseManager.queryAll(dao);
        if (messages == null || messages.isEmpty()) {
            return  Collections.emptyList();
        } else {
            final List<IMessageMeta> messageMetaList = new ArrayList<IMessageMeta>(messages.size());
            for (MessageMeta meta: messages) {
                messageMetaList.add(DatabaseManager.decrypt(meta));
            }
            return messageMetaList;
        }    }

    @Override
    public void saveAll(final Iterable<IMessageMeta> messages) {
        final List<MessageMeta> insertMessages = new ArrayList<MessageMeta>();
        // All rows are encrypted first and then written in one insertOrReplaceInTx transaction. An
        // empty iterable writes nothing.
        for (IMessageMeta message : messages) {
            insertMessages.add(DatabaseManager.encrypt((MessageMeta) message));
        }
        dao.insertOrReplaceInTx(insertMessages);
    }

    /**
     * Deletes all the given keys in one transaction. deleteOrphans relies on this method.
     */
    public void deleteByIds(final Iterable<Long> ids) {
        dao.deleteByKeyInTx(ids);
    }

    @Override
    public void clear() {
        // detachAll only empties the DAO's identity scope cache; stored rows stay in the table.
        dao.detachAll();
    }

    /**
     * Returns one page of messages matching condition, sorted on order when one is given. An
     * offset outside 0 up to dao.count() returns an empty list without running the page query.
     */
    private List<MessageMeta> queryPage(final Property order, final boolean ascending, int limit, final int offset, final WhereCondition condition) {
        // dao.count() counts every message in the table, not only those matching condition, so the
        // offset is checked against the whole table. The log line adds the filtered count for
        // comparison.
        if (offset < 0 || offset >= dao.count()) {
            Logger2.d("MessageDAO", "offset is less than 0 or more than total amount, offset:" + offset + ", total:" + dao.count() + ", currentAccountMsg:" + dao.queryBuilder().where(condition).count());
            return Collections.emptyList();
        }
        // Pages are capped at 1000 rows, so a request for 5000 becomes 1000.
        if (limit > 1000) {
            limit = 1000;
        }
        // Reached when the caller passes a count of zero or less, and also at the end of the
        // halving retries below. The logged Exception only records the call stack.
        if (limit < 1) {
            Logger2.a("GreenDaoUtils", new Exception("invoke stack"), "queryAllLarge() return empty list");
            return Collections.emptyList();
        }
        final QueryBuilder<MessageMeta> queryBuilder = dao.queryBuilder();
        queryBuilder.limit(limit);
        queryBuilder.offset(offset);
        // A null condition pages over all messages, and a null order leaves row order to SQLite.
        if (null != condition) queryBuilder.where(condition);
        if (null != order) {
            if (ascending) {
                queryBuilder.orderAsc(order);
            } else {
                queryBuilder.orderDesc(order);
            }
        }
        try {
            return queryBuilder.list();
        } catch (IllegalStateException e) {
            // Each IllegalStateException retries the same offset with half the page size, using
            // integer division. For example, 1000 becomes 500, 250, 125, 62, 31, 15, 7, 3, 1 and
            // then 0. At 0 the limit check returns an empty list instead of retrying again.
            return queryPage(order, ascending, limit / 2, offset, condition);
        }
    }

    @Override
    public long getMinId(final long after, final long before) {
        // Returns a row count, not an id. It counts messages whose appReceiveTimeStamp is set and
        // lies strictly between after and before, with both bounds excluded.
        return dao.queryBuilder().where(MessageMetaDao.Properties.appReceiveTimeStamp.isNotNull(), MessageMetaDao.Properties.appReceiveTimeStamp.gt(after), MessageMetaDao.Properties.appReceiveTimeStamp.lt(before)).count();
    }

    @Override
    public long getMaxId(final long after, final long before) {
        // Uses the same window and count as getMinId, further restricted to rows with
        // flagAttachment true.
        return dao.queryBuilder().where(MessageMetaDao.Properties.appReceiveTimeStamp.isNotNull(), MessageMetaDao.Properties.appReceiveTimeStamp.gt(after), MessageMetaDao.Properties.appReceiveTimeStamp.lt(before), MessageMetaDao.Properties.flagAttachment.eq(true)).count();
    }

    @Override
    public List<IMessageMeta> getMessageMetas(final long between, final long and) {
        // Both bounds are exclusive, and rows with no markReadTimeStamp never match. No ordering
        // is set, so results come back in no particular order.
        final List<MessageMeta> messages = dao.queryBuilder().where(MessageMetaDao.Properties.markReadTimeStamp.isNotNull(),
                MessageMetaDao.Properties.markReadTimeStamp.gt(between),
                MessageMetaDao.Properties.markReadTimeStamp.lt(and)).list();
        if (messages == null || messages.isEmpty()) {
            return Collections.emptyList();
        } else {
            final List<IMessageMeta> messageMetaList = new ArrayList<IMessageMeta>(messages.size());
            for (MessageMeta meta: messages) {
                messageMetaList.add(DatabaseManager.decrypt(meta));
            }
            return messageMetaList;
        }
    }

    @Override
    public long countByAccount(final long id) {
        return dao.queryBuilder().where(MessageMetaDao.Properties.accountKey.eq(id)).count();
    }

    @Override
    public List<IMessageMeta> findByMailbox(final long mailboxKey, final int count, final int offset, final boolean asc) {
        // Results are sorted by serverTimeStamp, ascending or descending according to asc. count
        // and offset pass through queryPage: an out-of-range offset or a count below 1 yields an
        // empty list, and counts above 1000 are cut to 1000.
        List<MessageMeta> metas = queryPage(MessageMetaDao.Properties.serverTimeStamp, asc, count, offset, MessageMetaDao.Properties.accountKey.eq(mailboxKey));
        if (metas == null || metas.isEmpty()) {
            return Collections.emptyList();
        } else {
            final List<IMessageMeta> messageMetaList = new ArrayList<IMessageMeta>(metas.size());
            for (MessageMeta meta: metas) {
                messageMetaList.add(DatabaseManager.decrypt(meta));
            }
            return messageMetaList;
        }
    }

    @Override
    public List<Long> deleteOrphans() {
        Cursor cursor = null;
        List<Long> ids = null;
        try {
            // The left join keeps messages whose mailbox_key matches no Mailbox _id. distinct
            // stops the same id from being collected twice.
            cursor = session.getDatabase()
                    .rawQuery("select distinct a._id from Message a left join Mailbox b on a.mailbox_key = b._id where b._id is null", null);
            ids = new ArrayList<Long>();
            int count = 0;
            // count ends equal to ids.size() and only feeds the log message.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext(), count++) {
                ids.add(cursor.getLong(0));
            }
            // The delete transaction runs only when at least one orphan was found.
            if (!ids.isEmpty()) {
                deleteByIds(ids);
            }
            if (count > 0) {
                Logger2.d("MessageDAO", "delete invalid messages count : " + count);
            }
        } catch (SQLiteException e) {
            Logger2.b("MessageDAO", e, "Error occurred when try to delete invalid messages" + e.getMessage());
            // Any SQLiteException, whether from the query or the delete, makes the method return
            // an empty list.
            ids = Collections.emptyList();
        } finally {
            // The cursor is closed on every path, including failures. It stays null only when
            // rawQuery itself threw.
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }
}

/*
 * Reads and maintains message rows in a greenDAO-backed SQLite store. Paged reads go through the
 * static queryPagedMessages, which caps the page size, adds the optional where and order clauses
 * and halves the page when the query throws; loadPage uses it for one account and passes each row
 * through GreenDaoUtils.decryptEntity. The count methods return row counts from query builders on
 * the message properties. listIds runs raw SQL over the Message and Mailbox tables to find
 * messages whose mailbox is gone, deletes them and returns their ids.
 */
package com.eldaren.email.platform.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.meta.DaoSession;
import com.eldaren.email.model.meta.MessageMeta;
import com.eldaren.email.model.meta.MessageMetaDao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The dao and daoSession fields used below are inherited from EntityDAO; the range queries go
 * through dao, while count and loadPage reach the message table through
 * daoSession.getMessageMetaDao().
 */
public class MessageDAO extends EntityDAO<MessageMeta> implements IMessageDAO {
    private static final String LOG_TAG = MessageDAO.class.getSimpleName();

    public MessageDAO(DaoSession daoSession, AbstractDao<MessageMeta, Long> abstractDao) {
        super(daoSession, abstractDao);
    }

    /**
     * Loads one page of up to 1000 rows matching whereCondition, ordered by orderProperty when
     * that isn't null. Throws IllegalStateException if offset is negative, or above 0 and not below
     * the row count.
     */
    public static List<MessageMeta> queryPagedMessages(AbstractDao<MessageMeta, Long> dao, Property orderProperty, boolean orderByAsc, int limit, int offset, WhereCondition whereCondition) {
        // The bound is the total row count of the table, not the count matching whereCondition:
        // an offset past the matching rows gives an empty page. Offset 0 is always allowed.
        if (offset < 0 || (offset > 0 && offset >= dao.count())) {
            throw new IllegalStateException("offset is less than 0 or more than total amount, offset:"
                    + offset + ", total:" + dao.count());
        }

        // Caps a page at 1000 rows, which also sets the starting size of the halving retry below.
        if (limit > 1000) {
            limit = 1000;
        }

        List<MessageMeta> result;
        // A zero or negative limit, which is also where the halving chain ends, gives an empty
        // list and a logged stack trace without running a query.
        if (limit < 1) {
            LogUtils.logStackTrace("GreenDaoUtils", new Exception("invoke stack"), "queryAllLarge() return empty list");
            result = Collections.emptyList();
        } else {
            QueryBuilder<MessageMeta> queryBuilder = dao.queryBuilder();
            queryBuilder.limit(limit);
            queryBuilder.offset(offset);

            if (whereCondition != null) {
                queryBuilder.where(whereCondition);
            }

            if (orderProperty != null) {
                if (orderByAsc) {
                    queryBuilder.orderAsc(orderProperty);
                } else {
                    queryBuilder.orderDesc(orderProperty);
                }
            }

            // On IllegalStateException the same offset is retried with half the limit: from 1000
            // the calls run 500, 250, 125, 62, 31, 15, 7, 3, 1 and then 0, so repeated failure
            // ends in an empty list, and a retry that succeeds returns fewer rows than were asked
            // for.
            try {
                result = queryBuilder.list();
            } catch (IllegalStateException e) {
                // Retry with half the page size
                result = queryPagedMessages(dao, orderProperty, orderByAsc, limit / 2, offset, whereCondition);
            }
        }
        return result;
    }

    @Override
    public long findMessageId(long accountId, long remoteMessageId) {
        return dao.queryBuilder()
                .where(MessageMetaDao.Properties.RangeKey.isNotNull(),
                        MessageMetaDao.Properties.RangeKey.gt(accountId),
                        MessageMetaDao.Properties.RangeKey.lt(remoteMessageId))
                .count();
    }

    @Override
    public long countInMailbox(long mailboxId, long accountId) {
        return dao.queryBuilder()
                .where(MessageMetaDao.Properties.RangeKey.isNotNull(),
                        MessageMetaDao.Properties.RangeKey.gt(mailboxId),
                        MessageMetaDao.Properties.RangeKey.lt(accountId),
                        MessageMetaDao.Properties.CountFlag.eq(true))
                .count();
    }

    @Override
    public List<MessageMeta> loadByMailbox(long mailboxId, long accountId) {
        return dao.queryBuilder().where(MessageMetaDao.Properties.ListRangeKey.isNotNull(),
                MessageMetaDao.Properties.ListRangeKey.gt(mailboxId),
                MessageMetaDao.Properties.ListRangeKey.lt(accountId)).list();
    }

    @Override
    public long count(long accountId) {
        return daoSession.getMessageMetaDao()
                .queryBuilder()
                .where(MessageMetaDao.Properties.AccountKey.eq(accountId))
                .count();
    }

    @Override
    public List<MessageMeta> loadPage(long accountId, int limit, int offset, boolean orderByAsc) {
        List<MessageMeta> results = queryPagedMessages(daoSession.getMessageMetaDao(), MessageMetaDao.Properties.OrderKey, orderByAsc,
                limit, offset, MessageMetaDao.Properties.AccountKey.eq(accountId));
        // An empty page is returned without copying; a non-empty one is replaced by a new list
        // holding decryptEntity's result for each row, in the same order.
        if (results == null || results.isEmpty()) {
            return results;
        }

        List<MessageMeta> decryptedResults = new ArrayList<MessageMeta>(results.size());
        for (MessageMeta meta : results) {
            decryptedResults.add(GreenDaoUtils.decryptEntity(meta));
        }
        return decryptedResults;
    }

    /**
     * Deletes the messages whose mailbox no longer exists and returns their ids.
     */
    @Override
    public List<Long> listIds() {
        Cursor cursor = null;
        List<Long> ids;
        try {
            int count = 0;
            // The left join pairs each message with the mailbox its mailbox_key names; b._id is
            // null only when no mailbox matched, so just orphaned messages remain, and distinct
            // keeps each id once.
            cursor = daoSession.getDatabase()
                    .rawQuery("select distinct a._id from Message a left join Mailbox b on a.mailbox_key = b._id where b._id is null",
                            null);
            ids = new ArrayList<Long>();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                count++;
            }

            // deleteByKeys is only called with a non-empty id list.
            if (!ids.isEmpty()) {
                deleteByKeys(ids);
            }

            if (count > 0) {
                LogUtils.e(LOG_TAG, "delete invalid messages count : " + count);
            }
        } catch (SQLiteException e) {
            LogUtils.logError(LOG_TAG, e, "Error occurred when try to delete invalid messages" + e.getMessage());
            ids = Collections.emptyList();
        } finally {
            // Closes the cursor on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }
}

/*
 * Stores TaskMeta rows through a greenDAO DAO behind the TaskMetaRepository interface. Objects are
 * encrypted through DatabaseManager before writes, and each row is decrypted after reads. Besides
 * the shared repository calls, the class answers findTasksByAccount, a filtered query on
 * AccountKey. Callers must pass TaskMeta instances, since every write and delete casts to that
 * class.
 */
package com.eldaren.email.platform.database;

import com.eldaren.email.model.meta.ITaskMeta;
import com.eldaren.email.model.meta.MetaDaoSession;
import com.eldaren.email.model.meta.TaskMeta;
import com.eldaren.email.model.meta.TaskMetaDao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class TaskMetaRepositoryImpl implements TaskMetaRepository {
    protected MetaDaoSession session;
    protected AbstractDao<TaskMeta, Long> dao;
    TaskMetaRepositoryImpl(MetaDaoSession session, AbstractDao<TaskMeta, Long> dao) {
        this.session = session;
        this.dao = dao;
    }

    @Override
    public void save(final ITaskMeta iTaskMeta) {
        // insertOrReplace overwrites any row with the same key, so saving an existing task updates
        // it.
        final TaskMeta encryptedTaskMeta = DatabaseManager.encrypt((TaskMeta) iTaskMeta);
        dao.insertOrReplace(encryptedTaskMeta);
    }

    @Override
    public void update(final ITaskMeta iTaskMeta) {
        final TaskMeta encryptedTaskMeta = DatabaseManager.encrypt((TaskMeta) iTaskMeta);
        // update only touches an existing row; a task that was never saved is not inserted.
        dao.update(encryptedTaskMeta);
    }

    @Override
    public void delete(final ITaskMeta iTaskMeta) {
        final TaskMeta taskMeta = (TaskMeta) iTaskMeta;
        // Deletion is by key, so the object is not encrypted first.
        dao.delete(taskMeta);
    }

    @Override
    public ITaskMeta findById(final long id) {
        final TaskMeta taskMeta = dao.load(id);
        // Returns null when no task has this id.
        return taskMeta != null ? DatabaseManager.decrypt(taskMeta) : null;
    }

    @Override
    public List<ITaskMeta> loadAll() {
        final List<TaskMeta> taskMetas = DatabaseManager.queryAll(dao);
        // Null or empty results return an unmodifiable empty list.
        if (taskMetas == null || taskMetas.isEmpty()) {
            return  Collections.emptyList();
        } else {
            final List<ITaskMeta> taskMetaList = new ArrayList<ITaskMeta>(taskMetas.size());
            for (TaskMeta meta: taskMetas) {
                taskMetaList.add(DatabaseManager.decrypt(meta));
            }
            return taskMetaList;
        }
    }

    @Override
    public void saveAll(final Iterable<ITaskMeta> iterable) {
        final List<TaskMeta> taskMetas = new ArrayList<TaskMeta>();
        // The Iterable is typed, so only the cast to TaskMeta can fail here. That cast happens
        // before the one-transaction write, which leaves the table unchanged on failure.
        for (ITaskMeta object : iterable) {
            taskMetas.add(DatabaseManager.encrypt((TaskMeta) object));
        }
        dao.insertOrReplaceInTx(taskMetas);
    }

    @Override
    public void clear() {
        // Clears only the DAO's identity scope cache; tasks remain stored.
        dao.detachAll();
    }

    @Override
    public List<ITaskMeta> findTasksByAccount(final long accountId) {
        final QueryBuilder<TaskMeta> queryBuilder = dao.queryBuilder();
        // Matches AccountKey exactly, and the query is built fresh on every call. No ordering is
        // set, so tasks come back in SQLite's order.
        final List<TaskMeta> taskMetas = queryBuilder.where(TaskMetaDao.Properties.AccountKey.eq(accountId)).build().list();
        // No match gives an unmodifiable empty list. Otherwise each match is decrypted into a new
        // list.
        if (taskMetas != null && taskMetas.size() > 0) {
            final List<ITaskMeta> result = new ArrayList<ITaskMeta>(taskMetas.size());
            for (TaskMeta meta: taskMetas) {
                result.add(DatabaseManager.decrypt(meta));
            }
            return result;
        } else {
            return Collections.emptyList();
        }
    }
}

/*
 * A generic greenDAO wrapper keyed by Long ids. Every write first passes the entity through
 * GreenDaoUtils.encryptEntity and stores the result, and every read passes loaded rows through
 * decryptEntity. Subclasses use the shared session for their own queries and reuse deleteByKeys
 * for batch removal.
 */
package com.eldaren.email.platform.persistence;

import com.eldaren.email.model.meta.DaoSession;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.List;

public class EntityDAO<T> implements IEntityDAO<T> {
    protected DaoSession daoSession;
    protected AbstractDao<T, Long> dao;

    public EntityDAO(DaoSession session, AbstractDao<T, Long> dao) {
        this.daoSession = session;
        this.dao = dao;
    }

    @Override
    public void save(T entity) {
        entity = GreenDaoUtils.encryptEntity(entity);
        // insertOrReplace makes save an upsert: an entity whose key already exists overwrites that
        // row.
        dao.insertOrReplace(entity);
    }

    @Override
    public void delete(T entity) {
        entity = GreenDaoUtils.encryptEntity(entity);
        dao.delete(entity);
    }

    @Override
    public void update(T entity) {
        entity = GreenDaoUtils.encryptEntity(entity);
        dao.update(entity);
    }

    @Override
    public T load(long key) {
        // A missing key yields null, which is returned without decrypting.
        T entity = dao.load(key);
        if (entity != null) {
            entity = GreenDaoUtils.decryptEntity(entity);
        }
        return entity;
    }

    @Override
    public List<T> loadAll() {
        // A null or empty result is returned as is; otherwise each entity is decrypted into a new
        // list.
        List<T> entities = GreenDaoUtils.queryAll(dao);
        if (entities != null && !entities.isEmpty()) {
            List<T> results = new ArrayList<>(entities.size());
            for (T entity : entities) {
                entity = GreenDaoUtils.decryptEntity(entity);
                results.add(entity);
            }

            entities = results;
        }

        return entities;
    }

    @Override
    public void saveAll(Iterable<T> entities) {
        // Every entity is encrypted first, and the whole batch is then written in one greenDAO
        // transaction.
        List<T> encrypted = new ArrayList<>();
        for (T entity : entities) {
            encrypted.add(GreenDaoUtils.encryptEntity(entity));
        }
        dao.insertOrReplaceInTx(encrypted);
    }

    public void deleteByKeys(Iterable<Long> keys) {
        // Removes rows by primary key in one transaction; no entity is loaded or encrypted.
        dao.deleteByKeyInTx(keys);
    }

    @Override
    public void clear() {
        // Removes every row of this DAO's table.
        dao.deleteAll();
    }
}

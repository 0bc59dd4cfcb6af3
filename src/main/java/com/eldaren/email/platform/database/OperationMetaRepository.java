/*
 * Persists OperationMeta rows through one greenDAO DAO while callers work with the IOperationMeta
 * interface. Writes cast to OperationMeta and pass the result of DatabaseManager.encrypt to the
 * DAO, and reads pass every loaded row through DatabaseManager.decrypt. Deletes use the object as
 * given.
 */
package com.eldaren.email.platform.database;

import com.eldaren.email.model.meta.IOperationMeta;
import com.eldaren.email.model.meta.MetaDaoSession;
import com.eldaren.email.model.meta.OperationMeta;

import org.greenrobot.greendao.AbstractDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class OperationMetaRepository implements Repository<IOperationMeta> {
    protected MetaDaoSession session;
    protected AbstractDao<OperationMeta, Long> dao;
    OperationMetaRepository(MetaDaoSession session, AbstractDao<OperationMeta, Long> dao) {
        this.session = session;
        this.dao = dao;
    }

    @Override
    public void save(final IOperationMeta iOperationMeta) {
        // Throws ClassCastException for any other IOperationMeta implementation. insertOrReplace
        // adds a row or overwrites the one with the same key.
        final OperationMeta encryptedAccountMeta = DatabaseManager.encrypt((OperationMeta) iOperationMeta);
        dao.insertOrReplace(encryptedAccountMeta);
    }

    @Override
    public void update(final IOperationMeta iOperationMeta) {
        final OperationMeta encryptedAccountMeta = DatabaseManager.encrypt((OperationMeta) iOperationMeta);
        // update changes only an existing row with the entity's key and never inserts.
        dao.update(encryptedAccountMeta);
    }

    @Override
    public void delete(final IOperationMeta iOperationMeta) {
        final OperationMeta operationMeta = (OperationMeta) iOperationMeta;
        dao.delete(operationMeta);
    }

    @Override
    public IOperationMeta findById(final long id) {
        final OperationMeta metaEntity = dao.load(id);
        // Returns null when no row has this id, without calling decrypt.
        return metaEntity != null ? DatabaseManager.decrypt(metaEntity) : null;
    }

    @Override
    public List<IOperationMeta> loadAll() {
        final List<OperationMeta> operationMetas = DatabaseManager.queryAll(dao);
        // A null or empty query result becomes Collections.emptyList(), which cannot be modified.
        if (operationMetas == null || operationMetas.isEmpty()) {
            return  Collections.emptyList();
        } else {
            final List<IOperationMeta> operationMetaList = new ArrayList<IOperationMeta>(operationMetas.size());
            for (OperationMeta meta: operationMetas) {
                operationMetaList.add(DatabaseManager.decrypt(meta));
            }
            return operationMetaList;
        }
    }

    @Override
    public void saveAll(final Iterable iterable) {
        final List<OperationMeta> operationMetas = new ArrayList<OperationMeta>();
        // The raw Iterable is cast element by element, so a non-OperationMeta element throws
        // before anything is written. The write itself is one transaction.
        for (Object object : iterable) {
            operationMetas.add(DatabaseManager.encrypt((OperationMeta) object));
        }
        dao.insertOrReplaceInTx(operationMetas);
    }

    @Override
    public void clear() {
        // Only detaches cached entities from the DAO's identity scope; no rows are deleted.
        dao.detachAll();
    }
}

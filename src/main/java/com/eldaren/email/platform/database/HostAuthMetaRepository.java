/*
 * Persists host auth metas through a greenDAO DAO. save, update and saveAll pass entities through
 * DatabaseManager.encrypt before writing, and findById and loadAll pass stored rows through
 * DatabaseManager.decrypt before returning them. delete and clear go to the DAO unconverted.
 */
package com.eldaren.email.platform.database;

import com.eldaren.email.model.meta.HostAuthMeta;
import com.eldaren.email.model.meta.IHostAuthMeta;
import com.eldaren.email.model.meta.MetaDaoSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every IHostAuthMeta given to a write must be a HostAuthMeta; any other implementation throws
 * ClassCastException at the cast.
 */
class HostAuthMetaRepository implements Repository<IHostAuthMeta> {

    protected MetaDaoSession session;
    protected org.greenrobot.greendao.AbstractDao<HostAuthMeta, Long> dao;

    HostAuthMetaRepository(MetaDaoSession metaDaoSession, org.greenrobot.greendao.AbstractDao<HostAuthMeta, Long> dao) {
        this.session = metaDaoSession;
        this.dao = dao;
    }

    @Override
    public void save(IHostAuthMeta entity) {
        HostAuthMeta hostAuthMeta = DatabaseManager.encrypt((HostAuthMeta) entity);
        // Upsert keyed on the entity's primary key.
        dao.insertOrReplace(hostAuthMeta);
    }

    @Override
    public void update(IHostAuthMeta entity) {
        HostAuthMeta hostAuthMeta = DatabaseManager.encrypt((HostAuthMeta) entity);
        // Rewrites only the row with the entity's key; save suits an entity that may not be stored
        // yet.
        dao.update(hostAuthMeta);
    }

    @Override
    public void delete(IHostAuthMeta entity) {
        dao.delete((HostAuthMeta) entity);
    }

    @Override
    public IHostAuthMeta findById(long id) {
        HostAuthMeta hostAuthMeta = dao.load(id);
        // Decrypts only when a row exists; a missing id returns null.
        if (hostAuthMeta != null) {
            hostAuthMeta = DatabaseManager.decrypt(hostAuthMeta);
        }
        return hostAuthMeta;
    }

    @Override
    public List<IHostAuthMeta> loadAll() {
        List<HostAuthMeta> metas = DatabaseManager.queryAll(dao);
        if (null == metas || metas.isEmpty()) {
            // Immutable empty list, so callers must not add to it.
            return Collections.emptyList();
        }
        List<IHostAuthMeta> iMetas = new ArrayList<>(metas.size());
        for (HostAuthMeta meta : metas) {
            iMetas.add(DatabaseManager.decrypt(meta));
        }
        return iMetas;
    }

    @Override
    public void saveAll(Iterable<IHostAuthMeta> iterable) {
        List<HostAuthMeta> metas = new ArrayList<>();
        for (IHostAuthMeta meta : iterable) {
            metas.add(DatabaseManager.encrypt((HostAuthMeta) meta));
        }
        // The batch is written in a single transaction; a failing row leaves none of it stored.
        dao.insertOrReplaceInTx(metas);
    }

    @Override
    public void clear() {
        // Detaches cached entities only; the host auth rows stay.
        dao.detachAll();
    }

}

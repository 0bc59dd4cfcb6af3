/*
 * Persists contact metas through a greenDAO DAO. Writes by save, update and saveAll pass each
 * entity through DatabaseManager.encrypt, and reads by findById and loadAll pass rows through
 * DatabaseManager.decrypt. delete and clear use the DAO directly.
 */
package com.eldaren.email.platform.database;

import com.eldaren.email.model.meta.ContactMeta;
import com.eldaren.email.model.meta.IContactMeta;
import com.eldaren.email.model.meta.MetaDaoSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each IContactMeta handed to a write must be a ContactMeta, or the cast throws
 * ClassCastException.
 */
class ContactMetaRepository implements Repository<IContactMeta> {

    protected MetaDaoSession session;
    protected org.greenrobot.greendao.AbstractDao<ContactMeta, Long> dao;

    ContactMetaRepository(MetaDaoSession metaDaoSession, org.greenrobot.greendao.AbstractDao<ContactMeta, Long> dao) {
        this.session = metaDaoSession;
        this.dao = dao;
    }

    @Override
    public void save(IContactMeta entity) {
        ContactMeta accountMeta = DatabaseManager.encrypt((ContactMeta) entity);
        // Inserts the row, or replaces the one with the same key.
        dao.insertOrReplace(accountMeta);
    }

    @Override
    public void update(IContactMeta entity) {
        ContactMeta accountMeta = DatabaseManager.encrypt((ContactMeta) entity);
        dao.update(accountMeta);
    }

    @Override
    public void delete(IContactMeta entity) {
        // greenDAO deletes by the entity's key, so no conversion is needed first.
        dao.delete((ContactMeta) entity);
    }

    @Override
    public IContactMeta findById(long id) {
        ContactMeta accountMeta = dao.load(id);
        // An unknown id leaves load's null, which is returned as is.
        if (accountMeta != null) {
            accountMeta = DatabaseManager.decrypt(accountMeta);
        }
        return accountMeta;
    }

    @Override
    public List<IContactMeta> loadAll() {
        List<ContactMeta> metas = DatabaseManager.queryAll(dao);
        if (null == metas || metas.isEmpty()) {
            // The empty result is immutable; non-empty results are a new ArrayList.
            return Collections.emptyList();
        }
        List<IContactMeta> iMetas = new ArrayList<>(metas.size());
        for (ContactMeta meta : metas) {
            iMetas.add(DatabaseManager.decrypt(meta));
        }
        return iMetas;
    }

    @Override
    public void saveAll(Iterable<IContactMeta> iterable) {
        List<ContactMeta> metas = new ArrayList<>();
        for (IContactMeta meta : iterable) {
            metas.add(DatabaseManager.encrypt((ContactMeta) meta));
        }
        // One transaction for the whole batch, so a failing row keeps none of them.
        dao.insertOrReplaceInTx(metas);
    }

    @Override
    public void clear() {
        // Only clears the DAO's identity scope; no contact rows are deleted.
        dao.detachAll();
    }

}

/*
 * Persists account metas through a greenDAO DAO. save, update and saveAll pass each entity through
 * DatabaseManager.encrypt before writing, and findById and loadAll pass each loaded row through
 * DatabaseManager.decrypt. delete and clear reach the DAO with no conversion.
 */
package com.eldaren.email.platform.database;

import com.eldaren.email.model.meta.AccountMeta;
import com.eldaren.email.model.meta.IAccountMeta;
import com.eldaren.email.model.meta.MetaDaoSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each IAccountMeta handed to a write must be an AccountMeta, because every write casts it; any
 * other implementation throws ClassCastException.
 */
class AccountMetaRepository implements Repository<IAccountMeta> {

    protected MetaDaoSession session;
    protected org.greenrobot.greendao.AbstractDao<AccountMeta, Long> dao;

    AccountMetaRepository(MetaDaoSession metaDaoSession, org.greenrobot.greendao.AbstractDao<AccountMeta, Long> accountMetaDao) {
        this.session = metaDaoSession;
        this.dao = accountMetaDao;
    }

    @Override
    public void save(IAccountMeta entity) {
        AccountMeta accountMeta = DatabaseManager.encrypt((AccountMeta) entity);
        // Upsert: inserts a new row, or replaces the row that has the same key.
        dao.insertOrReplace(accountMeta);
    }

    @Override
    public void update(IAccountMeta entity) {
        AccountMeta accountMeta = DatabaseManager.encrypt((AccountMeta) entity);
        dao.update(accountMeta);
    }

    @Override
    public void delete(IAccountMeta entity) {
        dao.delete((AccountMeta) entity);
    }

    @Override
    public IAccountMeta findById(long id) {
        AccountMeta accountMeta = dao.load(id);
        // load gives null for an unknown id, and that null is returned unchanged.
        if (accountMeta != null) {
            accountMeta = DatabaseManager.decrypt(accountMeta);
        }
        return accountMeta;
    }

    @Override
    public List<IAccountMeta> loadAll() {
        List<AccountMeta> metas = DatabaseManager.queryAll(dao);
        if (null == metas || metas.isEmpty()) {
            // Collections.emptyList() is immutable, so callers must not add to an empty result.
            return Collections.emptyList();
        }
        List<IAccountMeta> iMetas = new ArrayList<>(metas.size());
        for (AccountMeta meta : metas) {
            iMetas.add(DatabaseManager.decrypt(meta));
        }
        return iMetas;
    }

    @Override
    public void saveAll(Iterable<IAccountMeta> iterable) {
        List<AccountMeta> metas = new ArrayList<>();
        for (IAccountMeta meta : iterable) {
            metas.add(DatabaseManager.encrypt((AccountMeta) meta));
        }
        // The whole batch goes in one transaction, so if one row fails none of them is kept.
        dao.insertOrReplaceInTx(metas);
    }

    @Override
    public void clear() {
        // Only detaches cached entities from the DAO's identity scope; no rows are deleted.
        dao.detachAll();
    }
}

/*
 * Reads and writes PolicyMeta rows through one greenDAO DAO and exposes them as IPolicyMeta. Each
 * write casts to PolicyMeta and stores what DatabaseManager.encrypt returns. Each loaded row goes
 * through DatabaseManager.decrypt before it is returned, while delete passes the object unchanged.
 */
package com.eldaren.email.platform.database;

import com.eldaren.email.model.meta.IPolicyMeta;
import com.eldaren.email.model.meta.MetaDaoSession;
import com.eldaren.email.model.meta.PolicyMeta;

import org.greenrobot.greendao.AbstractDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PolicyMetaRepository implements Repository<IPolicyMeta> {
    protected MetaDaoSession session;
    protected AbstractDao<PolicyMeta, Long> dao;
    PolicyMetaRepository(MetaDaoSession session, AbstractDao<PolicyMeta, Long> dao) {
        this.session = session;
        this.dao = dao;
    }

    @Override
    public void save(final IPolicyMeta iPolicyMeta) {
        // insertOrReplace keys on the primary key: a new key inserts a row, and an existing key
        // overwrites that row.
        final PolicyMeta encryptedPolicyMeta = DatabaseManager.encrypt((PolicyMeta) iPolicyMeta);
        dao.insertOrReplace(encryptedPolicyMeta);
    }

    @Override
    public void update(final IPolicyMeta iPolicyMeta) {
        final PolicyMeta encryptedPolicyMeta = DatabaseManager.encrypt((PolicyMeta) iPolicyMeta);
        // Unlike save, this never creates a row.
        dao.update(encryptedPolicyMeta);
    }

    @Override
    public void delete(final IPolicyMeta iPolicyMeta) {
        final PolicyMeta policyMeta = (PolicyMeta) iPolicyMeta;
        dao.delete(policyMeta);
    }

    /**
     * Returns null when no row exists for id; decrypt only runs on a loaded row.
     */
    public IPolicyMeta findById(final long id) {
        final PolicyMeta metaEntity = dao.load(id);
        return metaEntity != null ? DatabaseManager.decrypt(metaEntity) : null;
    }

    @Override
    public List<IPolicyMeta> loadAll() {
        final List<PolicyMeta> operationMetas = DatabaseManager.queryAll(dao);
        // Null or empty results give an unmodifiable empty list.
        if (operationMetas == null || operationMetas.isEmpty()) {
            return Collections.emptyList();
        } else {
            final List<IPolicyMeta> policyMetaList = new ArrayList<IPolicyMeta>(operationMetas.size());
            for (PolicyMeta meta: operationMetas) {
                policyMetaList.add(DatabaseManager.decrypt(meta));
            }
            return policyMetaList;
        }
    }

    @Override
    public void saveAll(final Iterable iterable) {
        final List<PolicyMeta> policyMetas = new ArrayList<PolicyMeta>();
        // Every element is cast and encrypted before the single insertOrReplaceInTx transaction,
        // so a wrong element type aborts the batch with nothing written.
        for (Object object : iterable) {
            policyMetas.add(DatabaseManager.encrypt((PolicyMeta) object));
        }
        dao.insertOrReplaceInTx(policyMetas);
    }

    @Override
    public void clear() {
        // detachAll drops entities cached in the DAO's identity scope; the table keeps its rows.
        dao.detachAll();
    }
}

/*
 * Maps IMailboxMeta objects to MailboxMeta rows in one greenDAO DAO. Single writes, batch writes,
 * id lookups and full loads each convert through DatabaseManager around the DAO call, while delete
 * hands the object to the DAO unchanged.
 */
package com.eldaren.email.platform.database;

import com.eldaren.email.model.meta.IMailboxMeta;
import com.eldaren.email.model.meta.MailboxMeta;
import com.eldaren.email.model.meta.MetaDaoSession;

import org.greenrobot.greendao.AbstractDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mailbox repository. Writes go through DatabaseManager.encrypt and reads through
 * decrypt, so callers only handle plain values.
 */
class MailboxMetaRepository implements Repository<IMailboxMeta>{
    protected MetaDaoSession session;
    protected AbstractDao<MailboxMeta, Long> dao;
    /**
     * The repository keeps the session and DAO it is given.
     */
    MailboxMetaRepository(MetaDaoSession session, AbstractDao<MailboxMeta, Long> dao) {
        this.session = session;
        this.dao = dao;
    }

    @Override
    public void save(final IMailboxMeta meta) {
        // The cast throws ClassCastException for an IMailboxMeta that is not a MailboxMeta.
        // insertOrReplace writes a new row or overwrites the row with the same key.
        final MailboxMeta encryptedMailboxMeta = DatabaseManager.encrypt((MailboxMeta) meta);
        dao.insertOrReplace(encryptedMailboxMeta);
    }

    @Override
    public void update(final IMailboxMeta meta) {
        final MailboxMeta encryptedMailboxMeta = DatabaseManager.encrypt((MailboxMeta) meta);
        // update only rewrites a row that already has this key and never inserts.
        dao.update(encryptedMailboxMeta);
    }

    @Override
    public void delete(final IMailboxMeta meta) {
        final MailboxMeta mailboxMeta = (MailboxMeta) meta;
        // The row is removed by the key of the object as passed, without going through encrypt.
        dao.delete(mailboxMeta);
    }

    @Override
    public IMailboxMeta findById(final long id) {
        final MailboxMeta mail = dao.load(id);
        // Returns null when no mailbox has this id, so decrypt never receives null.
        return mail != null ? DatabaseManager.decrypt(mail) : null;
    }

    @Override
    public List<IMailboxMeta> loadAll() {
        final List<MailboxMeta> mailboxMetas = DatabaseManager.queryAll(dao);
        // A null or empty result gives Collections.emptyList(), which rejects additions.
        if (mailboxMetas == null || mailboxMetas.isEmpty()) {
            return(Collections.<IMailboxMeta>emptyList());
        } else {
            final List<IMailboxMeta> mailboxMetaList = new ArrayList<IMailboxMeta>(mailboxMetas.size());
            for (MailboxMeta meta: mailboxMetas) {
                mailboxMetaList.add(DatabaseManager.decrypt(meta));
            }
            return mailboxMetaList;
        }
    }

    @Override
    public void saveAll(final Iterable iterable) {
        final List<MailboxMeta> mailboxMetas = new ArrayList<MailboxMeta>();
        // Elements of the raw Iterable are cast one by one, so a wrong element type throws before
        // anything reaches the DAO. All rows are then written in one transaction.
        for (Object object : iterable) {
            mailboxMetas.add(DatabaseManager.encrypt((MailboxMeta) object));
        }
        dao.insertOrReplaceInTx(mailboxMetas);
    }

    @Override
    public void clear() {
        // detachAll empties the DAO's identity scope cache and leaves stored mailboxes in place.
        dao.detachAll();
    }
}

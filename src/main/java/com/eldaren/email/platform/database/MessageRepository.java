package com.eldaren.email.platform.database;

import com.eldaren.email.model.meta.IMessageMeta;

import java.util.List;

public interface MessageRepository extends Repository<IMessageMeta> {
    long countByAccount(long accountId);

    long countUnread(long accountId, long mailboxId);

    /**
     * limit comes before offset, the reverse of the searcher's offset, size order.
     */
    List<IMessageMeta> findByMailbox(long mailboxId, int limit, int offset, boolean ascending);

    long countUnreadFlagged(long accountId, long mailboxId);

    /**
     * Unlike the findOrphanIds methods, the name says outright that rows are deleted.
     */
    List<Long> deleteOrphans();

    List<IMessageMeta> findByRange(long accountId, long mailboxId);
}

package com.eldaren.email.platform.database;

import com.eldaren.email.model.meta.IMessageMeta;

import java.util.List;

public interface MessageRepository extends Repository<IMessageMeta> {
    long countByAccount(long accountId);

    /**
     * getChangeSets' three per-day queries: messages received in the range (by app receive time),
     * those of them with attachments, and the metas marked read in the range.
     */
    long getMinId(long after, long before);

    /**
     * limit comes before offset, the reverse of the searcher's offset, size order.
     */
    List<IMessageMeta> findByMailbox(long mailboxId, int limit, int offset, boolean ascending);

    long getMaxId(long after, long before);

    /**
     * Unlike the findOrphanIds methods, the name says outright that rows are deleted.
     */
    List<Long> deleteOrphans();

    List<IMessageMeta> getMessageMetas(long after, long before);
}

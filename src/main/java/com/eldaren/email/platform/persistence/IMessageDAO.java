/*
 * Message storage: the generic entity operations plus lookup of a message id by mailbox and server
 * uid, id listing, and per-mailbox paging, counting and loading.
 */
package com.eldaren.email.platform.persistence;

import com.eldaren.email.model.meta.MessageMeta;

import java.util.List;

public interface IMessageDAO extends IEntityDAO<MessageMeta>{
    long findMessageId(long mailboxId, long serverUid);
    List<Long> listIds();
    List<MessageMeta> loadPage(long mailboxId, int sortField, int offset, boolean asc);

    long count(long mailboxId);

    long countInMailbox(long mailboxId, long sortField);

    List<MessageMeta> loadByMailbox(long mailboxId, long sortField);
}

/*
 * Message DAO that stores nothing: the id lookup and both counts return 0, and the list loads
 * return empty lists. Unlike MessageDAO, loadPage checks no offset and so never throws, and
 * listIds deletes nothing and returns null.
 */
package com.eldaren.email.platform.persistence.impl;

import com.eldaren.email.model.meta.MessageMeta;
import com.eldaren.email.platform.persistence.IMessageDAO;

import java.util.Collections;
import java.util.List;

public class DummyMessageDAO extends DummyEntityDAO<MessageMeta> implements IMessageDAO {

    @Override
    public long findMessageId(long accountId, long messageId) {
        return 0;
    }

    @Override
    public long countInMailbox(long mailboxId, long accountId) {
        return 0;
    }

    @Override
    public List<MessageMeta> loadByMailbox(long mailboxId, long accountId) {
        return Collections.emptyList();
    }

    @Override
    public long count(long accountId) {
        return 0;
    }

    @Override
    public List<MessageMeta> loadPage(long accountId, int limit, int offset, boolean orderByAsc) {
        return Collections.emptyList();
    }

    @Override
    public List<Long> listIds() {
        return null;
    }
}

/*
 * Message repository with no data: counts and id bounds come back as zero and list queries as the
 * immutable empty list, whatever the arguments.
 */
package com.eldaren.email.platform.store.stub;

import com.eldaren.email.model.meta.IMessageMeta;
import com.eldaren.email.platform.database.MessageRepository;

import java.util.Collections;
import java.util.List;

public class EmptyMessageStore extends EmptyMetaStore<IMessageMeta> implements MessageRepository {

	@Override
	public long getMaxId(final long mailboxId, final long accountId) {
		return 0;
	}

	@Override
	public long getMinId(final long mailboxId, final long accountId) {
		return 0;
	}

	@Override
	public List<IMessageMeta> getMessageMetas(final long accountId, final long mailboxId) {
		return Collections.emptyList();
	}

	@Override
	public long countByAccount(final long mailboxId) {
		return 0;
	}

	@Override
	public List<IMessageMeta> findByMailbox(final long mailboxId, final int offset, final int limit, final boolean filterOnlyUnread) {
		return Collections.emptyList();
	}

	/**
	 * Returns null rather than an empty list, so callers must check for null before iterating.
	 */
	@Override
	public List<Long> deleteOrphans() {
		return null;
	}
}

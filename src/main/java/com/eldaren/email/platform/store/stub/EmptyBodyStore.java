package com.eldaren.email.platform.store.stub;

import com.eldaren.email.model.meta.IBodyMeta;
import com.eldaren.email.platform.database.BodyRepository;

import java.util.Collections;
import java.util.List;

/**
 * Body store with no data; findByIds ignores the message ids it is given.
 */
public class EmptyBodyStore extends EmptyMetaStore<IBodyMeta> implements BodyRepository {
	@Override
	public List<IBodyMeta> findByIds(final List<Long> messageIds) {
		return Collections.emptyList();
	}

	@Override
	public List<Long> findOrphanIds() {
		// Returns null rather than an empty list, so callers must check for null.
		return null;
	}
}

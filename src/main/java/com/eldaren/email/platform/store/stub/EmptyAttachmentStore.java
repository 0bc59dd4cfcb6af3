package com.eldaren.email.platform.store.stub;

import com.eldaren.email.model.meta.IAttachmentMeta;
import com.eldaren.email.platform.database.AttachmentRepository;

import java.util.Collections;
import java.util.List;

/**
 * Attachment store with no data; the message ids passed to findByIds are ignored.
 */
public class EmptyAttachmentStore extends EmptyMetaStore<IAttachmentMeta> implements AttachmentRepository {
	@Override
	public List<IAttachmentMeta> findByIds(final List<Long> messageIds) {
		return Collections.emptyList();
	}

	@Override
	public List<Long> findOrphanIds() {
		// Returns null rather than an empty list, so callers must check for null.
		return null;
	}
}

/*
 * Attachment repository contract that adds a lookup by message keys and an orphan-id sweep.
 */
package com.eldaren.email.platform.database;

import com.eldaren.email.model.meta.IAttachmentMeta;

import java.util.List;

public interface AttachmentRepository extends Repository<IAttachmentMeta> {
    List<IAttachmentMeta> findByIds(List<Long> messageKeys);

    List<Long> findOrphanIds();
}

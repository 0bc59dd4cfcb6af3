/*
 * Attachment storage: the generic entity operations plus id listing and loading by ids.
 */
package com.eldaren.email.platform.persistence;

import com.eldaren.email.model.meta.AttachmentMeta;

import java.util.List;

public interface IAttachmentDAO extends IEntityDAO<AttachmentMeta>{
    List<Long> listIds();

    List<AttachmentMeta> loadByIds(List<Long> ids);

}

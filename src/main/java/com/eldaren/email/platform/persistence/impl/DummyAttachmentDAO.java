/*
 * Attachment DAO that stores nothing: loadByIds returns an empty list for any input, and listIds
 * returns null, not an empty list.
 */
package com.eldaren.email.platform.persistence.impl;

import com.eldaren.email.model.meta.AttachmentMeta;
import com.eldaren.email.platform.persistence.IAttachmentDAO;

import java.util.Collections;
import java.util.List;

public class DummyAttachmentDAO extends DummyEntityDAO<AttachmentMeta> implements IAttachmentDAO {

    @Override
    public List<AttachmentMeta> loadByIds(List<Long> ids) {
        return Collections.emptyList();
    }

    @Override
    public List<Long> listIds() {
        return null;
    }
}

/*
 * Body storage: the generic entity operations plus id listing and loading by ids.
 */
package com.eldaren.email.platform.persistence;

import com.eldaren.email.model.meta.BodyMeta;

import java.util.List;

public interface IBodyDAO extends IEntityDAO<BodyMeta>{
    List<Long> listIds();

    List<BodyMeta> loadByIds(List<Long> ids);
}

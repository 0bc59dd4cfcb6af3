/*
 * Body repository contract adding a lookup by message keys and an orphan-id sweep.
 */
package com.eldaren.email.platform.database;

import com.eldaren.email.model.meta.IBodyMeta;

import java.util.List;

public interface BodyRepository extends Repository<IBodyMeta> {
    List<IBodyMeta> findByIds(List<Long> messageKeys);

    List<Long> findOrphanIds();
}

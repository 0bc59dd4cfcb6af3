/*
 * Adds a lookup of all tasks belonging to one account to the generic repository.
 */
package com.eldaren.email.platform.database;

import com.eldaren.email.model.meta.ITaskMeta;

import java.util.List;

public interface TaskMetaRepository extends Repository<ITaskMeta> {
    List<ITaskMeta> findTasksByAccount(long accountId);
}

/*
 * Task repository with no data; findTasksByAccount gives the immutable empty list for any account
 * id, and inherited writes are ignored.
 */
package com.eldaren.email.platform.store.stub;

import com.eldaren.email.model.meta.ITaskMeta;
import com.eldaren.email.platform.database.TaskMetaRepository;

import java.util.Collections;
import java.util.List;

public class EmptyTaskStore extends EmptyMetaStore<ITaskMeta> implements TaskMetaRepository {
	@Override
	public List<ITaskMeta> findTasksByAccount(final long accountId) {
		return Collections.emptyList();
	}

}

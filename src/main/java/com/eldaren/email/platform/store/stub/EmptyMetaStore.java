package com.eldaren.email.platform.store.stub;

import com.eldaren.email.platform.database.Repository;

import java.util.Collections;
import java.util.List;

/**
 * Repository that stores nothing: writes are ignored, findById returns null, and loadAll returns the
 * immutable empty list.
 */
public class EmptyMetaStore<T> implements Repository<T> {

	@Override
	public void clear() {
	}

	@Override
	public void delete(final T item) {
	}

	@Override
	public void update(final T item) {
	}

	@Override
	public void save(final T item) {
	}

	@Override
	public void saveAll(final Iterable<T> items) {
	}

	@Override
	public T findById(final long itemId) {
		return null;
	}

	@Override
	public List<T> loadAll() {
		return Collections.emptyList();
	}
}

package com.eldaren.email.platform.store.stub;

import com.eldaren.email.platform.database.Repository;

import java.util.Collections;
import java.util.List;

/**
 * Repository that stores nothing: writes are ignored, getById returns null, and getAll returns the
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
	public void insert(final T item) {
	}

	@Override
	public void insertAll(final Iterable<T> items) {
	}

	@Override
	public T getById(final long itemId) {
		return null;
	}

	@Override
	public List<T> getAll() {
		return Collections.emptyList();
	}
}

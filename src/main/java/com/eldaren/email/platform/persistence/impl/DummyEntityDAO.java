/*
 * Generic no-op DAO that the other dummy DAOs extend: save, update, delete, saveAll and clear do
 * nothing, load returns null for any id, and loadAll returns an empty list.
 */
package com.eldaren.email.platform.persistence.impl;

import com.eldaren.email.platform.persistence.IEntityDAO;

import java.util.Collections;
import java.util.List;

public class DummyEntityDAO<T> implements IEntityDAO<T> {
    @Override
    public void save(T entity) {
    }

    @Override
    public void update(T entity) {
    }

    @Override
    public void delete(T entity) {
    }

    @Override
    public T load(long id) {
        return null;
    }

    @Override
    public List<T> loadAll() {
        return Collections.emptyList();
    }

    @Override
    public void saveAll(Iterable<T> entities) {
    }

    @Override
    public void clear() {
    }
}

/*
 * Generic contract each meta repository fulfils for one entity type; findById takes a primitive
 * long row id, and saveAll accepts any Iterable.
 */
package com.eldaren.email.platform.database;

import java.util.List;

/**
 * Repository that supports CRUD operation.
 */
public interface Repository<T> {
    public List<T> loadAll();

    public void saveAll(Iterable<T> iterable);

    public void delete(T entity);

    public T findById(long id);

    public void clear();

    public void update(T entity);

    public void save(T entity);
}

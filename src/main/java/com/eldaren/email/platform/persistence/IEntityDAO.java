/*
 * Generic single-entity storage contract, extended by the attachment, body and message DAO
 * interfaces.
 */
package com.eldaren.email.platform.persistence;

import java.util.List;

public interface IEntityDAO<T>{
    T load(long id);

    void saveAll(Iterable<T> entities);

    void save(T entity);

    List<T> loadAll();

    void delete(T entity);

    void clear();

    void update(T entity);
}

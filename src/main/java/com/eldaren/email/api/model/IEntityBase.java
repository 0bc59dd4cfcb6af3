package com.eldaren.email.api.model;

/**
 * A stored model object with an id and observers of type T.
 */
public interface IEntityBase<T extends EntityObserver> extends IId {
    void addObserver(T observer);

    void removeObserver(T observer);
}

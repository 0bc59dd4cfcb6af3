package com.eldaren.email.model;

/**
 * Base of the entity observers: it keeps the entity it was made for (may be null).
 */
public abstract class BaseObserver<T> {
    protected final T entity;

    public BaseObserver(T entity) {
        this.entity = entity;
    }
}

package com.eldaren.email.sync.model;

/**
 * load returns nothing, so any result has to arrive through the callback.
 */
public interface Loadable<T> {
    void load(Result<T> callback);
}

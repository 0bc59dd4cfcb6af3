package com.eldaren.email.sync.model;

/**
 * onResult returns nothing; the outcome arrives as the Result argument.
 */
public interface Loadable<T> {
    void onResult(Result<T> result);
}

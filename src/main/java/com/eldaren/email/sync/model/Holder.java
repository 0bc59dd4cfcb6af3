/*
 * Wraps one value of type T, fixed at construction since there is no setter.
 */
package com.eldaren.email.sync.model;

public class Holder<T> {
    private T value;

    public Holder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}

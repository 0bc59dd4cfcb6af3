package com.eldaren.email.sync.model;

/**
 * Observer pattern
 * 
 * @param <T>
 *            listener type
 */
public interface Observable2<T extends EntityListener> extends Entity2 {

    /**
     * Every observable is also an Entity2, so it carries an id usable as an ItemCache key.
     */
    public void onAdded(T t);

    public void onRemoved(T t);

}

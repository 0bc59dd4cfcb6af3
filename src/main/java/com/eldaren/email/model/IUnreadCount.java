/*
 * Exposes an unread count and registers a Runnable to run when it changes.
 */
package com.eldaren.email.model;

public interface IUnreadCount {
    int getUnreadCount();

    void registerChangeListener(Runnable runnable);
}

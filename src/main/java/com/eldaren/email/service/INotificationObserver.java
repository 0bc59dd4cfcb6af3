package com.eldaren.email.service;

/**
 * Observer registered with NotificationManager. accept returns true when the observer handles the
 * notice itself, so no system notification is shown for it.
 */
public interface INotificationObserver<T> {
    boolean accept(T item);
}

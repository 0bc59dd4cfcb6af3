/*
 * A TaskHolder that can be cancelled and given a ContainerCallback.
 */
package com.eldaren.email.sync.model;

public interface Cancellable extends TaskHolder {
    void cancel();
    void setCallback(Container.ContainerCallback callback);
}

package com.eldaren.email.sync.event;

/**
 * Start, stop and pause controls with an isRunning query; nothing here enforces their order.
 */
public interface Lifecycle {
    void start();

    void stop();

    void pause();

    boolean isRunning();
}

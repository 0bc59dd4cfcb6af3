package com.eldaren.email.sync.event;

/**
 * Start, cancel and resume controls with an isFinished query; nothing here enforces their order.
 */
public interface Lifecycle {
    void start();

    void cancel();

    void resume();

    boolean isFinished();
}
